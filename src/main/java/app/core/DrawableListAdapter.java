/*
 * Renders each menu row with ArrayAdapter's default text view, then puts the icon from the
 * parallel icon array at the same position to the left of the text. The text is set to the small
 * platform style, with an 8 dp gap between icon and text.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.settings.AppData;
import app.util.Utility;

import com.syrolix.lib_classicboy.GameActivity;

public class DrawableListAdapter extends ArrayAdapter<MenuBuilder.ImageEntry> {
    public final MenuBuilder.ImageEntry[] iconItems;
    public final GameActivity activity;

    public DrawableListAdapter(Context ctx, int res, int txtRes, MenuBuilder.ImageEntry[] items, MenuBuilder.ImageEntry[] icons, GameActivity act) {
        super(ctx, res, txtRes, items);
        this.iconItems = icons;
        this.activity = act;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = super.getView(pos, convertView, parent);
        TextView tv = view.findViewById(android.R.id.text1);
        // iconItems is indexed by the same position as items, so it must have at least as many
        // entries; setCompoundDrawables uses the drawable's existing bounds.
        tv.setCompoundDrawables(iconItems[pos].icon, null, null, null);

        // The one-argument setTextAppearance exists only from API 23; older releases need the
        // Context overload.
        if (AppData.isMarshmallowOrLater)
            tv.setTextAppearance(android.R.style.TextAppearance_Small);
        else
            tv.setTextAppearance(MenuBuilder.context, android.R.style.TextAppearance_Small);

        tv.setCompoundDrawablePadding(Utility.dpToPx(activity, 8));
        return view;
    }
}

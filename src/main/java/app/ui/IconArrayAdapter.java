/*
 * Array adapter for labeled drawables that shows an icon beside each row's text. The base adapter
 * builds the row from items. getView then finds the text1 view and puts the icon from itemsList at
 * the same position on its left. It also applies the small text appearance and an 8 dp gap between
 * the icon and the text.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.settings.AppData;
import app.util.Utility;

import com.syrolix.lib_classicboy.EmuMenuActivity;

public class IconArrayAdapter extends ArrayAdapter<Utility.LabeledDrawable>
{
    public final EmuMenuActivity activity;
    public final Utility.LabeledDrawable[] itemsList;
    
    public IconArrayAdapter(EmuMenuActivity activity, Context context, int resource,
            int textViewId, Utility.LabeledDrawable[] items, Utility.LabeledDrawable[] itemTypes)
    {
        super(context, resource, textViewId, items);
        this.activity = activity;
        // itemsList is indexed by row position, so it needs at least as many entries as items.
        itemsList = itemTypes;
    }
    
    @Override
    public View getView(int index, View convertView, ViewGroup parent)
    {
        final View v = super.getView(index, convertView, parent);
        // The row layout given as resource must contain android.R.id.text1, or tv is null.
        final TextView tv = v.findViewById(android.R.id.text1);
        
        // setCompoundDrawables uses the drawable's existing bounds, so each icon must have its
        // bounds set or it draws with zero size.
        tv.setCompoundDrawables(itemsList[index].icon, null, null, null);
        
        // The one-argument setTextAppearance overload exists only from API 23. The other branch
        // uses the older overload that takes a context.
        if (AppData.isMarshmallowOrLater)
        {
            tv.setTextAppearance(android.R.style.TextAppearance_Small);
        }
        else
        {
            tv.setTextAppearance(activity, android.R.style.TextAppearance_Small);
        }
        tv.setCompoundDrawablePadding(Utility.dpToPx(activity, 8));
    
        return v;
    }
}

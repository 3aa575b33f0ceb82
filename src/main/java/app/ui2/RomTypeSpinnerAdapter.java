/*
 * Spinner adapter over a string array plus a parallel array of drawable resource ids. getView lets
 * ArrayAdapter bind the text into the platform select_dialog_item row. It then gives text1 the
 * medium text appearance and puts the icon at the same position to its left, 12dp from the text.
 */
package app.ui2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.settings.AppData;

import java.util.Arrays;
import java.util.List;

// Spinner adapter that shows an icon before each item's text
public class RomTypeSpinnerAdapter extends ArrayAdapter<String> {
    public Context context;
    public List<Integer> iconIds;

    public RomTypeSpinnerAdapter(Context context, String[] array, Integer[] ids) {

        super(context, android.R.layout.select_dialog_item, array);
        // ids must match array in length and order; a position past the end of ids throws.
        // Arrays.asList gives a fixed-size list backed by the ids array.
        this.iconIds = Arrays.asList(ids);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // perform the default adapter operations
        View view = super.getView(position, convertView, parent);
        // customize the TextView and sizing and add an icon before the text
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The single-argument setTextAppearance exists only from API 23; older versions need the
        // Context overload.
        if (AppData.isMarshmallowOrLater) {
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
        } else {
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        }
        // Zeros leave the top, right and bottom without drawables.
        textView.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);

        // 12dp is converted to pixels with the display density, for example 36 pixels at density
        // 3.0.
        int dp_12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f,
                getContext().getResources().getDisplayMetrics());

        textView.setCompoundDrawablePadding(dp_12);
        return view;
    }
}

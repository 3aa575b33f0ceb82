/*
 * Adapter whose rows come from layoutId and are filled by a supplied binder rather than by
 * ArrayAdapter's default text binding. For each position, it finds text1, text2 and icon and
 * passes them with the item to the binder's viewBinder.
 */
package app.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ItemLists;

import com.syrolix.classicboypro.R;

import java.util.List;

public class ItemListAdapter<T> extends ArrayAdapter<T>
{
	public final int layoutId;
	public final ViewBinder<T> binder;

	public ItemListAdapter(Context context, int resource, int textViewResourceId, List<T> objects,
		int viewId, ViewBinder<T> binder)
	{
		super(context, resource, textViewResourceId, objects);
		layoutId =  viewId;
		this.binder = binder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when no recycled view is offered, so a binder must reset every
		// view it may change.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
		}

		if (position < getCount())
		{
			T item = getItem(position);
			// The binder given must be an ItemLists.Binder, or this cast throws on the first row.
			ItemLists.Binder<T> itemBinder = (ItemLists.Binder<T>) binder;
			TextView mainText = (TextView) convertView.findViewById(R.id.text1);
			TextView subText = (TextView) convertView.findViewById(R.id.text2);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			itemBinder.viewBinder.bind(item, position, mainText, subText, icon);
		}

		return convertView;
	}
}

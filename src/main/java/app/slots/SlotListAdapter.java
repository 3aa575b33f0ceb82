package app.slots;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The slot list rows: a SimpleAdapter over the row maps that also binds the rating (a RatingBar)
 * and the screenshot drawable, and reports a tap on the row's selection mark (the first "to" view)
 * to the listener.
 */
public class SlotListAdapter extends SimpleAdapter {
	public interface Listener {
		boolean selectSlot(int index);
	}

	public Listener listener;
	public final List<SlotItem> slots;
	public final int selectedViewId;

	public SlotListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, List<SlotItem> slots) {
		super(context, data, resource, from, to);
		this.slots = slots;
		this.selectedViewId = to[0];
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object value, String text) {
				if (view instanceof RatingBar) {
					((RatingBar) view).setRating(value instanceof Integer ? (Integer) value : 0);
					return true;
				}
				if (view instanceof ImageView && (value == null || value instanceof Drawable)) {
					((ImageView) view).setImageDrawable((Drawable) value);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		View selectedView = view.findViewById(selectedViewId);
		if (selectedView != null) {
			selectedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null && listener.selectSlot(position)) {
						notifyDataSetChanged();
					}
				}
			});
		}
		return view;
	}
}

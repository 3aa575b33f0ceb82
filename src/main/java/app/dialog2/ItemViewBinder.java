package app.dialog2;

import android.widget.ImageView;
import android.widget.TextView;

/** Interface for binding data to a list view item */
public interface ItemViewBinder<T>
{
	/**
	 * Views come from findViewById, so each is null if the row layout lacks it.
	 */
	void bind(T data, int position, TextView mainText, TextView subText, ImageView imageView);
}

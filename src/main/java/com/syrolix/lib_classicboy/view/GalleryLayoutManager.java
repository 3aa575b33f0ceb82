/*
 * When the default focus search finds no view, this grid layout manager picks the neighbour by
 * adapter-position arithmetic. At the edge of a row or of the item list, it keeps focus on the
 * current item.
 */
package com.syrolix.lib_classicboy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryLayoutManager extends GridLayoutManager
{

	public GalleryLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public GalleryLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler,
						  RecyclerView.State state) {
		View v = super.onFocusSearchFailed(focused, direction, recycler, state);
		// If the superclass finds no candidate either, no view is returned.
		if (v == null)
		{
			return null;
		}
		
		boolean shouldConsume = false;
		
		// A step along a span moves the position by 1, and a step across spans moves it by span.
		// Which directions map to which step depends on orientation.
		int s = getPosition(focused);
		int span = getSpanCount();
		int offsetH = 0, offsetV = 0;
		
		if (getOrientation() == VERTICAL)
		{
			switch (direction)
			{
				case View.FOCUS_UP:
					offsetV = -span;
					break;
				case View.FOCUS_LEFT:
					offsetH = -1;
					break;
				case View.FOCUS_RIGHT:
					offsetH = 1;
					break;
				case View.FOCUS_DOWN:
					offsetV = span;
					break;
			}
		}
		else if (getOrientation() == HORIZONTAL)
		{
			switch (direction)
			{
				case View.FOCUS_UP:
					offsetH = -1;
					break;
				case View.FOCUS_LEFT:
					offsetV = -span;
					break;
				case View.FOCUS_RIGHT:
					offsetV = span;
					break;
				case View.FOCUS_DOWN:
					offsetH = 1;
					break;
			}
		}
		
		// Any direction not listed, such as forward, leaves both offsets 0 and lands back on the
		// focused item.
		int offset = offsetH + offsetV;
		if ( offsetH != 0 )
		{
			// Example with span 4: from position 7, moving right gives 7%4+1=4, which is at least
			// span, so focus stays on 7.
			int x = s % span + offset;
			if ( x < 0 || x >= span )
			{
				// reached boundary, end of row.
				shouldConsume = true;
			}
		}
		else
		{
			// Example with span 4: from position 2, moving up gives 2-4=-2, which is below 0, so
			// focus stays on 2.
			int y = s + offset;
			if ( y < 0 || y >= getItemCount() )
			{
				// reached boundary, end of column.
				shouldConsume = true;
			}
		}
		
		if (shouldConsume)
		{
			s += 0;
		}
		else
		{
			s += offsetH + offsetV;
		}
		
		// findViewByPosition returns null when the target position is not currently laid out.
		return findViewByPosition(s);
	}

}

package app;

import app.dialog2.ItemViewBinder;
import app.dialog2.ViewBinder;

/**
 * Binders for the rows of app.dialog2.ItemListAdapter.
 */
public final class ItemLists
{
	/** Passes each row to viewBinder. */
	public static class Binder<T> implements ViewBinder<T>
	{
		public final ItemViewBinder<T> viewBinder;

		public Binder(ItemViewBinder<T> viewBinder)
		{
			this.viewBinder = viewBinder;
		}
	}
}

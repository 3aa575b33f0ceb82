/*
 * Shows a RecyclerView list of InventoryItem rows. Each row is either a header or a store item.
 * getItemViewType returns the row's type, and onCreateViewHolder uses it to pick the layout: type
 * 0 inflates the header binding, and any other value inflates the item binding. onBindViewHolder
 * then fills whichever binding the holder has. Header rows get their text, clickable links and the
 * fragment callback. Item rows treat their text as a SKU id and build their state from the view
 * model's billing data.
 */
package app.ui2;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.store.sku.BaseItemBinding;
import app.store.sku.BaseTextBinding;
import app.ui.PurchaseFragment;
import app.ui.PurchaseViewModel;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BR;

import java.util.List;

/**
 * Adapter for handling header or inventory entries
 *
 */
public class InventoryAdapter extends RecyclerView.Adapter {

	/**
	 * Exactly one of header or item is non-null, matching the view type the holder was created
	 * for.
	 */
	public static class InventoryViewHolder extends RecyclerView
			.ViewHolder {
		public final BaseItemBinding item;
		public final BaseTextBinding header;
		public InventoryViewHolder(View view, BaseTextBinding header, BaseItemBinding item){
			super(view);
			this.header = header;
			this.item = item;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create a new view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = null;
		BaseItemBinding item = null;
		BaseTextBinding header = null;
		// Only 0 selects the header layout; every other type value falls through to an item row.
		switch (viewType){
			case 0: // header
				header = DataBindingUtil.inflate(inflater, R.layout.inventory_header, parent, false);
				view = header.getRoot();
				break;
			default: // item
				item = DataBindingUtil.inflate(inflater, R.layout.inventory_item, parent, false);
				view = item.getRoot();
		}
		return new InventoryViewHolder(view, header, item);
	}

	public final List<InventoryItem> items;
	public final PurchaseViewModel textListener;
	public final PurchaseFragment callback;

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class InventoryItem {
		public final CharSequence text;
		/**
		 * 0 marks a header row; any other value marks a SKU item row.
		 */
		public final int type;

		public InventoryItem(CharSequence text, int type) {
			this.text = text;
			this.type = type;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		InventoryViewHolder viewHolder = (InventoryViewHolder) vh;
		InventoryItem item = items.get(position);
		PurchaseViewModel listener = textListener;
		PurchaseFragment callback = this.callback;
		// For non-header rows the text is the SKU id itself (null for a SKU the native library
		// doesn't hold).
		if (item.type != 0) {
			// Item rows must hold a String or null as text, because of this cast.
			viewHolder.item.setText((String) item.text);
			BaseItemBinding binding = viewHolder.item;
			String sku = (String) item.text;
			// Every entry reads the view model's billing source, so rows reflect the same purchase
			// state.
			binding.setState(new PurchaseViewModel.SkuItem(sku, listener.billing));
			String linkSku = (String) item.text;
			// Entries containing links need a clickable description
			if (listener.billing.knownSubscriptionSkus.contains(linkSku)) {
				viewHolder.item.titleView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			viewHolder.item.setItem(callback);
			viewHolder.item.setItem(callback);
			// Applies the new bindings now rather than on the next frame, so a recycled row is
			// measured with its new data.
			viewHolder.item.executePendingBindings();
		} else {
			viewHolder.header.titleView.setText(item.text);
			// Header text always gets link handling, so any links in it can be clicked.
			viewHolder.header.titleView.setMovementMethod(LinkMovementMethod.getInstance());
			viewHolder.header.setVariable(BR.item, callback);
			viewHolder.header.executePendingBindings();
		}
	}

	@Override
	public int getItemViewType(int position) {
		InventoryItem item = items.get(position);
		// The type stored in the row decides both the layout and the bind branch.
		return item.type;
	}

	public InventoryAdapter(List<InventoryItem> items, PurchaseViewModel textListener,
			PurchaseFragment callback) {
		// The list is kept by reference, so changes made by the caller show up after the adapter
		// is notified.
		this.items = items;
		this.textListener = textListener;
		this.callback = callback;
	}
}

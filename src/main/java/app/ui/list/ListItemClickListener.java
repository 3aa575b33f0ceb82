/*
 * Handles a click on a purchasable item. It treats its owner as a SkuItemBinding, takes the bound
 * SkuItem and PurchaseFragment, and starts a purchase through the fragment's view model billing
 * object. Nothing happens unless both are set.
 */
package app.ui.list;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.store.sku.BaseItemBinding;
import app.store.sku.SkuItemBinding;
import app.ui.PurchaseFragment;
import app.ui.PurchaseViewModel;

import java.util.List;

public final class ListItemClickListener implements View.OnClickListener {
    public final Host owner;

    public interface Host {
    }

    public ListItemClickListener(Host host, int i) {
        this.owner = host;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        Host host = this.owner;
        // The owner must actually be a SkuItemBinding; any other Host implementation throws
        // ClassCastException here.
        BaseItemBinding binding = (SkuItemBinding) host;
        PurchaseViewModel.SkuItem item = binding.state;
        PurchaseFragment purchaseFragment = binding.item;
        if ((purchaseFragment != null) & (item != null)) {
            String sku = item.sku;
            PurchaseViewModel viewModel = purchaseFragment.viewModel;
            FragmentActivity activity = purchaseFragment.getActivity();
            List<String> list = viewModel.billing.knownSubscriptionSkus;
            // When the clicked SKU is one of the first two, pass the other one along with it
            String str = null;
            // With knownSubscriptionSkus [a, b, c], clicking a calls launchPurchase(activity, a,
            // b) and clicking b calls it with (b, a), while clicking c uses the single-SKU
            // overload. Lists shorter than two skip the lookup, so get(1) is never out of range.
            if (list.size() > 1) {
                if (TextUtils.equals(sku, list.get(0))) {
                    str = list.get(1);
                } else if (TextUtils.equals(sku, list.get(1))) {
                    str = list.get(0);
                }
            }
            if (str != null) {
                viewModel.billing.launchPurchase(activity, sku, str);
            } else {
                viewModel.billing.launchPurchase(activity, sku);
            }
        }
    }
}

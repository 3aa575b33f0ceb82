/*
 * Turns a list of newly purchased SKUs into purchase status updates. A SKU among the known in-app
 * SKUs posts the full-version message. A SKU among the known subscriptions first refreshes
 * purchases, then posts the same message. Unknown SKUs are ignored, and the status is set once for
 * each matching SKU in the list.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.syrolix.classicboypro.R;

import java.util.List;

public final class SkuPurchaseObserver2 implements Observer
{
    public final PurchaseViewModel viewModel;
    
    public SkuPurchaseObserver2(PurchaseViewModel viewModel)
    {
        this.viewModel = viewModel;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public final void onChanged(Object value)
    {
        PurchaseViewModel viewModel = this.viewModel;
        // The posted list must be non-null, because the loop iterates it without a check.
        List<String> purchasedSkus = (List<String>) value;
            List<String> premiumSkus = viewModel.billing.knownInAppSkus;
            List<String> subscriptionSkus =  viewModel.billing.knownSubscriptionSkus;
            for (String sku : purchasedSkus) {
                if (premiumSkus.contains(sku)) {
                    viewModel.purchaseStatus.setValue(R.string.toast_fullVersion);
                } else if (subscriptionSkus.contains(sku)) {
                    viewModel.billing.refreshPurchases();
                    viewModel.purchaseStatus.setValue(R.string.toast_fullVersion);
                }
            }
    }
}

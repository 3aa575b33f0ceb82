/*
 * Handles the answer to a purchases query. On an OK result it searches each purchase's SKUs for
 * the wanted one and passes the first matching purchase to the billing source to consume. A failed
 * query or a missing SKU is only logged.
 */
package app.ui.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

import java.util.List;

/**
 * Consumes the owned purchase of one in-app SKU, found among the queried purchases.
 */
public final class PurchaseQueryListener implements PurchasesResponseListener {
    public final BillingDataSource billing;
    public final String sku;

    public PurchaseQueryListener(final BillingDataSource billing, final String sku) {
        this.billing = billing;
        this.sku = sku;
    }

    @Override
    public final void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {
        // Any code other than OK stops here, and the purchases list is not read.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingDataSource", "Problem getting purchases: " + billingResult.getDebugMessage());
            return;
        }
        // The return stops the search at the first match, so later purchases that list the same
        // SKU are left alone.
        for (Purchase purchase : purchases) {
            for (String purchaseSku : purchase.getSkus()) {
                if (purchaseSku.equals(sku)) {
                    billing.consumePurchase(purchase);
                    return;
                }
            }
        }
        // This is reached only when no purchase lists the SKU, which includes an empty list.
        Log.e("BillingDataSource", "Unable to consume SKU: " + sku + " SKU not found.");
    }
}

/*
 * On the positive button, asks the billing client asynchronously for in-app purchases, using a
 * PurchaseQueryListener bound to the billing source and the first premium SKU. Any other button
 * does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import app.ui.billing.PurchaseQueryListener;
import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.PurchaseActivity;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

public class PurchaseConfirmListener implements DialogUtils.ButtonCallback
{
    public final PurchaseActivity activity;
    
    public PurchaseConfirmListener(PurchaseActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onButtonClicked(int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            PurchaseViewModel viewModel = activity.purchaseViewModel;
            // premiumSkus must contain at least one entry, or this index throws.
            String sku = activity.premiumSkus[0];
            BillingDataSource billing = viewModel.billing;
            billing.billingClient.queryPurchasesAsync("inapp", new PurchaseQueryListener(billing, sku));
        }
    }
}

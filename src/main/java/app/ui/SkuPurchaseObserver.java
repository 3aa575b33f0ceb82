/*
 * On a purchase-state update for one sku, true enables gesture actions and false changes nothing;
 * unlike the other two purchase observers, this one does not touch save states.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.PurchaseActivity;

public final class SkuPurchaseObserver implements Observer {
    public final PurchaseActivity activity;
    public final String sku;

    public SkuPurchaseObserver(final PurchaseActivity activity, final String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void onChanged(final Object value) {
        final Boolean purchased = (Boolean) value;
        String message = "[BillingDataSource] observe " + sku + ", purchased state = " + purchased;
        // A null value throws NullPointerException when unboxed.
        if (purchased) {
            activity.inputState.setGestureActionEnabled(true);
        }
    }
}

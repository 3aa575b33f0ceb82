/*
 * On a purchase-state update, true enables gesture actions and calls syncSaveStates(false, true);
 * false leaves both untouched.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.PurchaseActivity;

public final class PurchaseStateObserver implements Observer {
    public final PurchaseActivity activity;

    public PurchaseStateObserver(final PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        final Boolean purchased = (Boolean) value;
        // premiumSkus[0] requires a non-empty array, and a null value throws when unboxed at the
        // if.
        String message = "[BillingDataSource] observe " + activity.premiumSkus[0] + ", purchased state = " + purchased;
        if (purchased) {
            activity.inputState.setGestureActionEnabled(true);
            activity.inputState.syncSaveStates(false, true);
        }
    }
}

/*
 * Watches a Boolean purchase state for one SKU and turns on gesture actions in the activity's
 * emulator manager when the state is true; false leaves them unchanged.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.MainMenuActivity;

public final class MainMenuPurchaseObserver implements Observer {
    public final MainMenuActivity activity;
    public final String sku;

    public MainMenuPurchaseObserver(final MainMenuActivity activity, final String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void onChanged(final Object value) {
        final Boolean purchased = (Boolean) value;
        String message = "[BillingDataSource] observe " + sku + ", purchased state = " + purchased;
        // The Boolean is unboxed here, so a null emission would throw a NullPointerException.
        if (purchased) {
            activity.emuManager.setGestureActionEnabled(true);
        }
    }
}

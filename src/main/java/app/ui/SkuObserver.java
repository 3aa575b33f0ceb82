/*
 * Reacts to a purchase-state LiveData for one SKU: when the observed value is true, gesture
 * actions are switched on through the activity's prefs, and a false value changes nothing.
 */
package app.ui;

import androidx.lifecycle.Observer;


import com.syrolix.lib_classicboy.BaseMainActivity;

public final class SkuObserver implements Observer {

    public final BaseMainActivity activity;
    public final String sku;

    public SkuObserver(BaseMainActivity activity, String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void onChanged(Object obj) {
        BaseMainActivity activity = this.activity;
        String sku = this.sku;
        Boolean purchased = (Boolean) obj;
        // The message is built but not logged
        String message = "[BillingDataSource] observe " + sku + ", purchased state = " + purchased;
        // Unboxing here needs each emitted value to be a non-null Boolean.
        if (purchased) {
            activity.prefs.setGestureActionEnabled(true);
        }
    }
}

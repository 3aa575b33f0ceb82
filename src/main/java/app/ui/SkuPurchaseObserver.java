package app.ui;

import app.util.Logger;

import com.syrolix.lib_classicboy.BaseMainActivity;

public final class SkuPurchaseObserver implements b.r.r {

    public final BaseMainActivity activity;
    public final String sku;

    public SkuPurchaseObserver(BaseMainActivity activity, String sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public final void c(Object obj) {
        BaseMainActivity activity = this.activity;
        String sku = this.sku;
        Boolean purchased = (Boolean) obj;
        // The message is built but not logged
        String message = "[BillingDataSource] observe " + sku + ", purchased state = " + purchased;
        Object logLock = Logger.lock;
        // Only ads are turned off. The lite version is left untouched, and a false state changes
        // nothing.
        if (purchased) {
            activity.settings.setAdsEnabled(false);
        }
    }
}

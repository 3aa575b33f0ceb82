/*
 * Reacts to a purchase-state update. True enables gesture actions, and save-state syncing is
 * always called with the inverse of the state; for example, false gives syncSaveStates(true,
 * true).
 */
package app.ui;

import androidx.lifecycle.Observer;


import com.syrolix.lib_classicboy.BaseMainActivity;

public final class PurchaseListObserver implements Observer {

    public final BaseMainActivity activity;
    public final String[] skuList;

    public PurchaseListObserver(BaseMainActivity activity, String[] skuList) {
        this.activity = activity;
        this.skuList = skuList;
    }

    @Override
    public final void onChanged(Object obj) {
        BaseMainActivity activity = this.activity;
        String[] skuList = this.skuList;
        // A null value throws when unboxed at the if, and skuList must hold at least one entry for
        // skuList[0].
        Boolean purchased = (Boolean) obj;
        // The message is built but not logged
        String message = "[BillingDataSource] observe " + skuList[0] + ", purchased state = " + purchased;
        if (purchased) {
            activity.prefs.setGestureActionEnabled(true);
        }
        activity.prefs.syncSaveStates(!purchased, true);
    }
}

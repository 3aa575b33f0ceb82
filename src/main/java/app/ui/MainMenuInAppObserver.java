/*
 * Reacts to a purchase-state LiveData for the main menu: each true value enables gesture actions
 * on the activity's emuManager and then runs its save-state sync, while a false value leaves both
 * untouched.
 */
package app.ui;

import androidx.lifecycle.Observer;


import com.syrolix.lib_classicboy.MainMenuActivity;

public final class MainMenuInAppObserver implements Observer {
    public final MainMenuActivity activity;
    public final String[] skus;

    /**
     * skus needs at least one entry, because onChanged reads skus[0] for its message.
     */
    public MainMenuInAppObserver(MainMenuActivity mainMenuActivity, String[] skus) {
        this.activity = mainMenuActivity;
       this.skus = skus;
    }

    @Override
    public final void onChanged(Object obj) {
        MainMenuActivity activity = this.activity;
        String[] skus = this.skus;
        Boolean purchased = (Boolean) obj;
        // The message is built but not logged
        String message = "[BillingDataSource] observe " + skus[0] + ", purchased state = " + purchased;
        if (purchased) {
            activity.emuManager.setGestureActionEnabled(true);
            activity.emuManager.syncSaveStates(false, true);
        }
    }
}

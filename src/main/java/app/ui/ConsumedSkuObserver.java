/*
 * Reacts to a LiveData list of consumed SKUs. When the list contains the activity's first premium
 * SKU, it turns gesture actions off, syncs save states and makes a native call while
 * EmuFunctionJni.msgActivity points at the activity.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.PurchaseActivity;

import java.util.List;

public final class ConsumedSkuObserver implements Observer {
    public final PurchaseActivity activity;

    public ConsumedSkuObserver(final PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        // The cast has no null check, so a null emission would throw at contains.
        final List list = (List) value;
        String message = "[BillingDataSource] observe consumed sku = " + list;
        if (list.contains(activity.premiumSkus[0])) {
            activity.inputState.setGestureActionEnabled(false);
            activity.inputState.syncSaveStates(true, true);
            EmuFunctionJni.msgActivity = activity;
            EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(5);
            // Cleared right after the native call, so the static field holds the activity only for
            // that call.
            EmuFunctionJni.msgActivity = null;
        }
    }
}

/*
 * Shows each emitted Integer as a snackbar on the purchase screen's root view, treating the value
 * as a string resource ID.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;
import com.syrolix.lib_classicboy.PurchaseActivity;

public final class PurchaseSnackbarObserver implements Observer {
    public final PurchaseActivity activity;

    public PurchaseSnackbarObserver(final PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        final Integer n = (Integer) value;
        // -1 is Snackbar.LENGTH_SHORT, and a null value would throw at intValue.
        Snackbar.make(activity.binding.getRoot(), activity.getString(n.intValue()), -1).show();
    }
}

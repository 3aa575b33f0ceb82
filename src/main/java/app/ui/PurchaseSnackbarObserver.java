package app.ui;

import b.r.r;

import com.google.android.material.snackbar.Snackbar;
import com.syrolix.lib_classicboy.PurchaseActivity;

/**
 * Shows a short message on the purchase screen.
 */
public final class PurchaseSnackbarObserver implements r {
    public final PurchaseActivity activity;

    public PurchaseSnackbarObserver(final PurchaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void c(final Object value) {
        // The value must be a non-null string resource ID; unboxing null throws.
        final Integer n = (Integer) value;
        Snackbar.j(activity.binding.root, activity.getString(n.intValue()), -1).l();
    }
}

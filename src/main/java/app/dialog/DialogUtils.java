/*
 * Holds one static hook that takes a bindable, a dialog and an activity.
 */
package app.dialog;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

public final class DialogUtils {
    public static void bindDialog(BaseActivity.DialogBindable bindable, Dialog dialog, FragmentActivity manager) {
        // Intentionally does nothing.
    }

}

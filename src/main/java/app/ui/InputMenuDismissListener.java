/*
 * Clears the input menu activity's dialog field when the dialog is dismissed, so the field no
 * longer refers to a closed dialog.
 */
package app.ui;

import android.content.DialogInterface;


import com.syrolix.lib_classicboy.InputMenuActivity;

public class InputMenuDismissListener implements DialogInterface.OnDismissListener {
    public final InputMenuActivity activity;

    public InputMenuDismissListener(final InputMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.dialog = null;
    }
}

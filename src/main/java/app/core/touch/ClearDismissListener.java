/*
 * Sets the activity's infoDialog to null when the dialog it is attached to is dismissed, so the
 * activity stops referring to the closed dialog.
 */
package app.core.touch;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.controllers.InputMapActivity;

public class ClearDismissListener implements DialogInterface.OnDismissListener {
    public final InputMapActivity activity;

    public ClearDismissListener(InputMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.infoDialog = null;
    }
}

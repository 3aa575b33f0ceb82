/*
 * Clears the activity's dialog field whenever the dialog this listener is attached to is
 * dismissed, so the activity stops holding that dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.InputMenuActivity;


public class DismissListener implements DialogInterface.OnDismissListener {
    public final InputMenuActivity activity;

    public DismissListener(InputMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.activity.dialog = null;
    }
}

package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.InputMenuActivity;

import app.util.Logger;

public class DismissListener implements DialogInterface.OnDismissListener {
    public final InputMenuActivity activity;

    public DismissListener(InputMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Object str = Logger.TAG;
        // The activity's dialog field is cleared once the dialog is dismissed, so no reference to
        // it remains.
        this.activity.dialog = null;
    }
}

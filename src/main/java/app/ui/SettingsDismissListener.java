/*
 * Clears the settings activity's dialog field when the dialog is dismissed, so the field does not
 * keep referring to a closed dialog.
 */
package app.ui;

import android.content.DialogInterface;


import com.syrolix.lib_classicboy.SettingsActivity;

public class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final SettingsActivity activity;

    public SettingsDismissListener(final SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.dialog = null;
    }
}

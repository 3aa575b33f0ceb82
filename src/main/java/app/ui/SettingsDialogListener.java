package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.util.AssetCopier;

import com.syrolix.lib_classicboy.SettingsActivity;

public class SettingsDialogListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;
    public final String title;
    public final String message;

    public SettingsDialogListener(SettingsActivity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The neutral button opens a confirmation and the positive button shows the change log. Any
        // other button does nothing.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            DialogUtils.showMessage(activity,
                    title,
                    message,
                    true,
                    new DialogUtils.ActionCallback() {
                        @Override
                        public void onConfirm() {
                        }
                    }
            );
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            final AssetCopier assetCopier = new AssetCopier(activity.getAssets());
            // Shows the change log from version 0 to the current versionCode.
            assetCopier.copy(activity, 0, activity.appEnvironment.versionCode);
        }
    }
}

/*
 * Click handler that, for any button, shows a non-cancelable error dialog with a permissions
 * failure message whose only OK button finishes the splash activity. The new dialog is stored in
 * activity.dialog.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseSplashActivity;

public class PermissionErrorListener implements DialogInterface.OnClickListener {
    public final BaseSplashActivity activity;

    public PermissionErrorListener(final BaseSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.error_title));
        builder.setMessage(activity.getString(R.string.assetExtractor_failed_permissions));
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // Non-cancelable, so back presses and outside taps cannot close it, and pressing OK ends
        // the activity.
        builder.setCancelable(false);
        activity.dialog = builder.show();
    }
}

/*
 * Dialog click handler that asks for storage permissions again on any button press by calling the
 * splash activity's requestStoragePermissions.
 */
package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.BaseSplashActivity;

public class SplashRetryListener implements DialogInterface.OnClickListener {
    public final BaseSplashActivity activity;

    public SplashRetryListener(final BaseSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestStoragePermissions();
    }
}

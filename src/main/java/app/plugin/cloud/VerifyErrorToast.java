/*
 * Despite the class name, shows a failure message dialog rather than a toast. The message puts the
 * given error detail into a string resource. It uses the downloader's context, which must be an
 * Activity for the cast in run to succeed.
 */
package app.plugin.cloud;

import android.app.Activity;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;

public class VerifyErrorToast implements Runnable {
    public final S3PluginDownloader installer;
    public final String errorDetail;
    public VerifyErrorToast(S3PluginDownloader installer, String errorDetail) {
        this.installer = installer;
        this.errorDetail = errorDetail;
    }
    @Override
    public void run() {
        // show failure dialog.
        String message = installer.context.getString(R.string.confirmPluginAppVerError, errorDetail);
        DialogUtils.showMessage((Activity) installer.context, installer.context.getString(R.string.title_failure), message, null);
    }
}

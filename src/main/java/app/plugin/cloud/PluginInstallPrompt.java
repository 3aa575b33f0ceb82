/*
 * Asks the user to confirm installing a plugin that failed version verification, then acts on the
 * answer. When run, it shows a confirm dialog built from the downloader's context. On the positive
 * button it calls the downloader's unzipPlugin with the stored file, name and overwrite flag. It
 * then shows a success or failure toast depending on the result. Any other button shows a
 * cancellation toast. The context must be an Activity for the toast casts to succeed. pendingMode
 * is stored but not read here.
 */
package app.plugin.cloud;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class PluginInstallPrompt implements Runnable {
    public final S3PluginDownloader installer;
    public final String pluginName;
    public final File pluginFile;
    public final int pendingMode;
    public final boolean overwrite;
    public PluginInstallPrompt(S3PluginDownloader installer, String name, File newFile, int pendingMode, boolean overwrite) {
        this.installer = installer;
        this.pluginName = name;
        this.pluginFile = newFile;
        this.pendingMode = pendingMode;
        this.overwrite = overwrite;
    }
    @Override
    public void run() {
        String confirmTitle = installer.context.getString(R.string.confirm_title);
        String message = installer.context.getString(R.string.cloudVerFail_message, pluginName);
        DialogUtils.ButtonCallback buttonCallback = new DialogUtils.ButtonCallback() {
            @Override
            public void onButtonClicked(int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The third argument is passed as true on this path. A return of 0 means
                        // success, and any other value is reported as a failure naming the file.
                        int success = installer.unzipPlugin(pluginFile, pluginName, true, overwrite);
                        if (success != 0) {
                            // show toast
                            Messages.showToast((Activity) installer.context, installer.context.getString(R.string.toast_pluginInstallOneFail, pluginFile.getName()));
                        } else {
                            // show toast
                            Messages.showToast((Activity) installer.context, installer.context.getString(R.string.toast_pluginInstallSuccess));
                        }
                        break;
                    }
                    // Covers the negative button and any other choice, so every answer other than
                    // positive counts as cancelling.
                    default:
                        // show toast
                        Messages.showToast((Activity) installer.context, installer.context.getString(R.string.toast_operationCancelled));
                }
            }
        };
        DialogUtils.showConfirmDialog(installer.context, confirmTitle, message, buttonCallback);
    }
}

/*
 * Handles the profile-name dialog. On the positive button it saves the current profile under that
 * name in the controller directory, first asking for confirmation if the file already exists.
 */
package app.core.touch;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.InputMapActivity;

import java.io.File;

public class SaveProfileListener implements DialogUtils.TextInputCallback {
    public final InputMapActivity activity;

    public SaveProfileListener(InputMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(CharSequence profileName, int resultCode) {
        if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            String name = profileName.toString();
            // The name is appended exactly as typed, with no extension added.
            final File file = new File(activity.mappingPaths.controllerDir + "/" + name);
            if (file.exists()) {
                final String ptitle = activity.getString(R.string.confirm_title);
                final String pmessage = activity.getString(R.string.confirmOverwriteFile_message, name);
                // Saving happens inside the confirm callback, so an existing file is written only
                // after the user confirms.
                DialogUtils.showConfirmDialog(activity, ptitle, pmessage, new DialogUtils.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        InputMapActivity.saveProfile(activity, file);
                    }
                });
            } else {
                InputMapActivity.saveProfile(activity, file);
            }
        }
    }
}

/*
 * Handles the text entered in the create-folder dialog, creating the folder inside the directory
 * held by the owning FileActionListener. On the positive button with a non-empty name, it calls
 * mkdirs and then moves the shared PathPreference to the new folder. It then flags the picker to
 * reopen and dismisses it. If the name already exists or mkdirs fails, a failure toast is shown
 * and the picker is left as it was.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.dialog2.DialogUtils;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class CreateFolderListener implements DialogUtils.TextInputCallback {
    public final FileActionListener listener;

    public CreateFolderListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInput(CharSequence input, int pbn) {
        if (pbn == DialogInterface.BUTTON_POSITIVE) {
            // An empty name or any other button does nothing, and no message is shown.
            if (!TextUtils.isEmpty(input)) {
                String folderName = input.toString();
                // The name is resolved against listener.file, which is the long-pressed directory,
                // since only directories get the create-folder entry; a name containing separators
                // creates nested folders through mkdirs.
                File newFolder = new File(listener.file, folderName);
                if (newFolder.exists()) {
                    Messages.showToast(listener.preference.fragmentManager, listener.preference.context.getString(R.string.toast_operationFailed));
                } else {
                    if (newFolder.mkdirs()) {
                        // success
                        listener.preference.selectedPath = newFolder.getAbsolutePath();
                        listener.preference.updatePath(listener.preference.selectedPath); // file list
                        // Dismissing the picker below closes it without a positive commit, so
                        // onDialogClosed sees this flag and reopens it on the new folder.
                        listener.preference.reopenPending = true;
                        if(listener.preference.dialog != null) {
                            listener.preference.dialog.dismiss();
                        }
                    } else {
                        Messages.showToast(listener.preference.fragmentManager, listener.preference.context.getString(R.string.toast_operationFailed));
                    }
                }
            }
        }
    }
}

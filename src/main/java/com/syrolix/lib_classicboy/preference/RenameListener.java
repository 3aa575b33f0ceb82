/*
 * Applies the name entered in the rename dialog to the long-pressed entry, keeping it in the same
 * folder. In game mode the operation is first prepared with the host and the selected core index.
 * On success, the picker lists the entry's folder and is flagged to reopen, and the host's current
 * game or game folder follows the new path if the entry was one of them. The picker is then
 * dismissed; a failure shows a toast.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.files.FileOperation;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class RenameListener implements DialogUtils.TextInputCallback {
    public final FileActionListener listener;

    public RenameListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInput(CharSequence input, int pbn) {
        if (pbn == DialogInterface.BUTTON_POSITIVE) {
            CoreRegistry reg = CoreRegistry.getInstance();
            // An empty name, or one equal to the current name, does nothing and shows no message.
            if(!TextUtils.isEmpty(input)) {
                String newName = input.toString();
                if(!newName.equals(listener.file.getName())) {
                    // The new file sits in the same parent folder; a name containing separators
                    // would place it in a subfolder path.
                    File newFile = new File(listener.file.getParent(), newName);
                    // Code 2 takes both a source and a target file, unlike the code 1 used for
                    // removal.
                    FileOperation op = new FileOperation(2, listener.file, newFile);
                    if(listener.isGameMode) {
                        op.prepare(listener.preference.host, reg.selectedIndex);
                    }
                    if (op.execute()) {
                        // success
                        listener.preference.selectedPath = listener.file.getParent();
                        listener.preference.updatePath(listener.preference.selectedPath); // file list
                        listener.preference.reopenPending = true;
                        // The current game or game folder is pointed at the new path so the host
                        // settings stay valid after the rename.
                        if(listener.isCurrentGame) {
                            listener.preference.host.setCurrentGame(listener.preference.context, newFile.getAbsolutePath(), null);
                        } else if(listener.isGameDir) {
                            Context context = listener.preference.context;
                            listener.preference.host.setGameDir(newFile.getAbsolutePath());
                        }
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

/*
 * Carries out a confirmed delete outside game mode for the entry long-pressed in the
 * PathPreference list. On success, the picker moves to the parent folder and is flagged to reopen,
 * and the host's current game or game folder is updated if the deleted entry was one of them. The
 * picker is then dismissed so that onDialogClosed reopens it. A failed operation only shows a
 * toast.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.files.FileOperation;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

public class DeleteConfirmListener implements DialogUtils.ButtonCallback {
    public final FileActionListener listener;

    public DeleteConfirmListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onButtonClicked(int pbn) {
        if (pbn == DialogInterface.BUTTON_POSITIVE) {
            // Code 1 is the same operation code RemoveConfirmListener uses for its removal, and no
            // target file is needed.
            FileOperation op = new FileOperation(1, listener.file, null);
            if (op.execute()) {
                // success
                listener.preference.selectedPath = listener.file.getParent();
                listener.preference.updatePath(listener.preference.selectedPath); // file list
                listener.preference.reopenPending = true;
                // Clears the current game when it was deleted; a deleted game folder is replaced
                // by its parent folder, which was just stored in selectedPath.
                if(listener.isCurrentGame) {
                    listener.preference.host.setCurrentGame(listener.preference.context, "", null);
                } else if(listener.isGameDir) {
                    Context context = listener.preference.context;
                    listener.preference.host.setGameDir(listener.preference.selectedPath);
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

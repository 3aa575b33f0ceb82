/*
 * Carries out a confirmed removal in game mode, using the checkbox confirmation opened by
 * FileActionListener. The checkbox choice is saved for next time, and when it is checked the
 * operation is prepared with the host and the selected core index. On success, the picker moves to
 * the parent folder, current-game or game-folder settings are updated, and the picker is dismissed
 * so that onDialogClosed reopens it. A failed operation shows a toast.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.content.DialogInterface;

import app.core.CoreRegistry;
import app.dialog2.DialogHelper;
import app.dialog2.DialogUtils;
import app.files.FileOperation;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

public class RemoveConfirmListener implements DialogUtils.ConfirmCallback {
    public final FileActionListener listener;

    public RemoveConfirmListener(FileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueSelected(Integer checked, int pbn) {
        if (pbn == DialogInterface.BUTTON_POSITIVE) {
            CoreRegistry reg = CoreRegistry.getInstance();
            // The choice is saved as removeAssKey, which FileActionListener reads as the
            // checkbox's initial state next time.
            listener.preference.host.prefs.edit().putBoolean("removeAssKey", checked == 1).apply();
            // Code 1 is the same operation DeleteConfirmListener runs for a plain delete.
            FileOperation op = new FileOperation(1, listener.file, null);
            // Only a checked box calls prepare before the removal runs; unchecked, this is the
            // same removal DeleteConfirmListener performs.
            if(checked == 1) {
                op.prepare(listener.preference.host, reg.selectedIndex);
            }
            if (op.execute()) {
                // success
                listener.preference.selectedPath = listener.file.getParent();
                listener.preference.updatePath(listener.preference.selectedPath); // file list
                listener.preference.reopenPending = true;
                // Clears the current game when it was removed; a removed game folder is replaced
                // by its parent, which is already stored in selectedPath.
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

    @Override
    public void onButtonClicked(int buttonId) {
        DialogHelper.apply(this, buttonId);
    }
}

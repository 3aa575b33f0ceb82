/*
 * Saves the current cheats to a file whose name comes from a text-input dialog. On the -1 button
 * (the value of DialogInterface.BUTTON_POSITIVE) it picks a name, makes sure the "cheats"
 * subdirectory exists and calls the activity's saveCheats with the file's absolute path. If a file
 * with that name already exists, the save waits behind an overwrite confirmation dialog.
 */
package app.ui;

import android.text.TextUtils;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.CheatsActivity;

import java.io.File;

public class CheatFileSaveListener implements DialogUtils.TextInputCallback {
    public final CheatsActivity activity;
    /**
     * Default name used when the dialog returns an empty or null entry.
     */
    public final String fileName;

    public CheatFileSaveListener(CheatsActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

    @Override
    public void onInput(CharSequence charSequence, int i) {
        if (i == -1) {
            if (TextUtils.isEmpty(charSequence)) {
                charSequence = this.fileName;
            }
            String message = "[cheatManualSave] file name: " + charSequence;
            String u = this.activity.emuSettings.getSelectedSubDirectory(this.activity, "cheats");
            // mkdirs runs before the exists check so that a first save into a missing cheats
            // folder can still succeed; its boolean result is not checked.
            new File(u).mkdirs();
            // The typed text is appended as given under the directory, with no extension added,
            // e.g. "mycheats" becomes <dir>/mycheats.
            final File saveFile = new File(u + "/" + charSequence.toString());
            if (saveFile.exists()) {
                DialogUtils.showConfirmDialog(this.activity, this.activity.getString(R.string.confirm_title), this.activity.getString(R.string.confirmOverwriteFile_message, new Object[]{charSequence}), new DialogUtils.ActionCallback() {
                    @Override
                    public void onConfirm() {
                        String absolutePath = saveFile.getAbsolutePath();
                        int mode = CheatFileSaveListener.this.activity.cheatSettings.mode;
                        // Reached only when the user confirms the overwrite; both branches pass
                        // false as the second argument.
                        CheatFileSaveListener.this.activity.saveCheats(absolutePath, false);
                    }
                });
            } else {
                this.activity.saveCheats(saveFile.getAbsolutePath(), false);
            }
        }
    }
}

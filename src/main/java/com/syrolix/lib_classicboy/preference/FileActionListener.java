/*
 * Dispatches the long-press file menu built by PathPreference.onItemLongClick to the dialog for
 * the chosen action. Remove opens a confirmation, rename and create-folder open a text input, and
 * each dialog gets a callback holding this object. Those callbacks read the file, the flags and
 * the preference from here.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;

import java.io.File;

public class FileActionListener implements DialogInterface.OnClickListener {

    public final PathPreference preference;
    /**
     * The long-pressed entry, either a file or a directory.
     */
    public final File file;
    public final boolean isGameMode;
    /**
     * These flags are set by onItemLongClick when the entry is the host's current game path or
     * game folder, so that remove and rename can update those settings.
     */
    public final boolean isCurrentGame;
    public final boolean isGameDir;
    /**
     * Menu labels in the order remove, rename, create folder; files get only two entries, so which
     * == 2 arises only for directories.
     */
    public final String[] labels;

    public FileActionListener(PathPreference preference, File file, boolean isGameMode, boolean isCurrentGame, boolean isGameDir, String[] labels) {
        this.preference = preference;
        this.file = file;
        this.isGameMode = isGameMode;
        this.isCurrentGame = isCurrentGame;
        this.isGameDir = isGameDir;
        this.labels = labels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) { // Remove
            CharSequence title = preference.context.getText(R.string.confirm_title);
            String message = preference.context.getString(R.string.fileOperator_confirmRemoveFile, file.getName());
            // Game mode uses a checkbox confirmation whose initial state is the stored
            // removeAssKey value, which RemoveConfirmListener saves again after each choice.
            if (isGameMode) {
                boolean isAss = preference.host.getBooleanPref("removeAssKey", false);
                DialogUtils.showConfirmWithCheckbox(preference.fragmentManager, title, message, isAss, new RemoveConfirmListener(this));
            } else {
                DialogUtils.showConfirmDialog(preference.fragmentManager, title, message, new DeleteConfirmListener(this));
            }
        } else if (which == 1) { // Rename
            String title = labels[1];
            String text = file.getName();
            // The rename input is prefilled with the current name so it can be edited in place.
            DialogUtils.showTextInput(preference.fragmentManager, title, null, text, 1, true, new RenameListener(this));
        } else if (which == 2) { // Create Folder
            String title = labels[2];
            DialogUtils.showTextInput(preference.fragmentManager, title, null, null, 1, false, new CreateFolderListener(this));
        }
    }
}

/*
 * Handles the choice of a core from a list dialog for a game file and launches the game with
 * confirmAndRunGame, possibly after moving the file into that core's game directory. A move is
 * offered only when moving is enabled in config, the file is in another directory and the target
 * has more usable space than the file size. Declining the move, or a failed rename, still launches
 * from the original location. A which outside 0..coreCount-1 is ignored and leaves the dialog
 * open.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.MainMenuActivity;

import java.io.File;
import java.util.ArrayList;

public class MoveFileDialogListener implements DialogInterface.OnClickListener {
    public final MainMenuActivity activity;
    public final File file;
    /**
     * Core display names indexed like which, used in the move confirmation message.
     */
    public final ArrayList names;

    public MoveFileDialogListener(final MainMenuActivity activity, final File file, final ArrayList names) {
        this.activity = activity;
        this.file = file;
        this.names = names;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // Dialog button codes are negative, so this range check lets only list-item selections
        // through.
        if (which >= 0 && which < this.activity.coreManager.coreCount) {
            if (!this.activity.config.intentRomMoveEnabled) {
                MainMenuActivity.confirmAndRunGame(this.activity, which, this.file.getParent(), this.file.getAbsolutePath());
                dialog.dismiss();
                return;
            }
            final String emuDir = this.activity.emuManager.getCoreGameDir(which);
            // Usable space is measured on the target directory's volume and must be strictly
            // greater than the file length.
            final boolean canMove = new File(emuDir).getUsableSpace() > this.file.length();
            // The parent path is compared ignoring case, and a file already in emuDir is launched
            // without a move prompt.
            if (!this.file.getParent().equalsIgnoreCase(emuDir) && canMove) {
                // The outer dialog is dismissed right after this call while the confirmation stays
                // open, so the launch happens inside this callback.
                DialogUtils.showConfirmDialog(this.activity, this.activity.getString(R.string.confirm_title), this.activity.getString(R.string.confirmMoveToWorkingDir, new Object[] { this.names.get(which) }), new DialogUtils.ButtonCallback() {
                    @Override
                    public void onButtonClicked(final int button) {
                        // Any button other than positive, negative or neutral alike, launches from
                        // the original path without moving.
                        if (button != DialogInterface.BUTTON_POSITIVE) {
                            MainMenuActivity.confirmAndRunGame(MoveFileDialogListener.this.activity, which, MoveFileDialogListener.this.file.getParent(), MoveFileDialogListener.this.file.getAbsolutePath());
                            return;
                        }
                        String baseName = MoveFileDialogListener.this.file.getName();
                        File moveFile = new File(emuDir, baseName);
                        int image = 1;
                        // Append a counter until the target name is free
                        while (moveFile.exists() && moveFile.isFile()) {
                            // The counter goes before the first dot, e.g. a taken game.tar.gz
                            // tries game(1).tar.gz, then game(2).tar.gz. A name starting with a
                            // dot like .rom becomes (1).rom, and a name with no dot gets the
                            // counter at the end.
                            int index = baseName.indexOf(".");
                            String simpleName;
                            if (index > 0) {
                                simpleName = baseName.substring(0, index) + "(" + image + ")" + baseName.substring(index);
                            }
                            else if (index == 0) {
                                simpleName = "(" + image + ")" + baseName;
                            }
                            else {
                                simpleName = baseName + "(" + image + ")";
                            }
                            moveFile = new File(emuDir, simpleName);
                            ++image;
                        }
                        // renameTo reports failure by returning false rather than throwing, for
                        // example when moving across filesystems, and the else branch then falls
                        // back to the original path.
                        final Boolean success = MoveFileDialogListener.this.file.renameTo(moveFile);
                        if (success) {
                            // On success the game runs from emuDir using the new, possibly
                            // numbered, path.
                            MainMenuActivity.confirmAndRunGame(MoveFileDialogListener.this.activity, which, emuDir, moveFile.getAbsolutePath());
                        }
                        else {
                            Messages.showToast(MoveFileDialogListener.this.activity, MoveFileDialogListener.this.activity.getString(R.string.toast_operationFailed));
                            MainMenuActivity.confirmAndRunGame(MoveFileDialogListener.this.activity, which, MoveFileDialogListener.this.file.getParent(), MoveFileDialogListener.this.file.getAbsolutePath());
                        }
                    }
                });
            }
            else {
                MainMenuActivity.confirmAndRunGame(this.activity, which, this.file.getParent(), this.file.getAbsolutePath());
            }
            dialog.dismiss();
        }
    }
}

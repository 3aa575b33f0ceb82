/*
 * Renames the long-pressed file or folder to the text typed in the input dialog. Only the positive
 * button with a non-empty name that differs from the current one does anything, and the new path
 * stays in the same parent folder. The FileOperation is always prepared with the settings and
 * selected core index before it runs. On success, a renamed current game or game folder is
 * repointed to the new path, and the parent folder is redrawn and pushed onto the back stack; on
 * failure a toast is shown.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.dialog2.DialogUtils;
import app.files.FileOperation;
import app.settings.AppSettings;
import app.util.Logger;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class RenameConfirmListener implements DialogUtils.TextInputCallback {

        public final ItemActionListener actionListener;

        public RenameConfirmListener(ItemActionListener item) {
            actionListener = item;
        }

        @Override
        public void onInput(CharSequence input, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (!TextUtils.isEmpty(input)) {
                    String newName = input.toString();
                    // Entering the same name, e.g. "a.gba" for "a.gba", closes quietly with no
                    // operation.
                    if (!newName.equals(actionListener.file.getName())) {
                        // The target is built from the old parent plus the typed name, so a rename
                        // never moves the item to another folder.
                        File to = new File(actionListener.file.getParent(), newName);
                        FileOperation operation = new FileOperation(2,
                                actionListener.file, to);
                        operation.prepare(
                                actionListener.longClickListener.chooser.browser,
                                actionListener.longClickListener.chooser.config.selectedIndex);
                        if (operation.execute()) {
                            BrowserActivity.FileChooserFragment chooser = actionListener.longClickListener.chooser;
                            // The parent is the folder being listed, so redrawing it shows the
                            // entry under its new name.
                            chooser.currentDir = actionListener.file.getParentFile();
                            if (actionListener.isGameFile) {
                                // The stored game path follows the file to its new name so the
                                // current game still resolves.
                                chooser.browser.setCurrentGame(chooser.getActivity(), to.getAbsolutePath(), null);
                                Logger.log("FileBrowser: reset game location");
                            } else if (actionListener.isGameDir) {
                                AppSettings conf=chooser.browser;
                                conf.setGameDir(to.getAbsolutePath());
                                Logger.log("FileBrowser: reset game dir");
                            }
                            chooser.showDirectory(chooser.currentDir);
                            chooser.dirStack.push(chooser.currentDir.getAbsolutePath());
                        } else {
                            Messages.showToast(actionListener.longClickListener.chooser.getActivity(),
                                    actionListener.longClickListener.chooser.getString(R.string.toast_operationFailed));
                        }
                    }
                }
            }
        }
    }

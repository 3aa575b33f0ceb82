/*
 * Completes a removal after the confirmation dialog; any button but positive does nothing. The
 * checkbox state is saved to "removeAssKey", and the FileOperation is prepared with the settings
 * and selected core index only when the box is checked. On success the parent folder becomes
 * current, the current game is cleared or the game folder reset to that parent, and the list is
 * redrawn and the parent pushed. On failure a toast is shown.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.files.FileOperation;
import app.settings.AppSettings;
import app.util.Logger;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

public class RemoveConfirmListener implements DialogUtils.ConfirmCallback {

        public final ItemActionListener actionListener;

        public RemoveConfirmListener(ItemActionListener item) {
            actionListener = item;
        }

        @Override
        public void onValueSelected(Integer state, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                BrowserActivity.FileChooserFragment chooser = actionListener.longClickListener.chooser;
                AppSettings config = chooser.browser;
                // State 1 means checked; the preference is written before the operation runs, so
                // the choice persists even if removal fails.
                boolean checked = (state == 1);
                config.prefs.edit().putBoolean("removeAssKey", checked).apply();
                FileOperation operation = new FileOperation(1,
                        actionListener.file, null);
                if (state == 1)
                    operation.prepare(chooser.browser,
                            chooser.config.selectedIndex);
                if (operation.execute()) {
                    // The parent folder is the one that was listed, so redrawing it shows the list
                    // without the removed entry.
                    chooser.currentDir = actionListener.file.getParentFile();
                    if (actionListener.isGameFile) {
                        chooser.browser.setCurrentGame(chooser.getActivity(), "", null);
                        Logger.log("FileBrowser: reset current game");
                    } else if (actionListener.isGameDir) {
                        config.setGameDir(chooser.currentDir.getAbsolutePath());
                        Logger.log("FileBrowser: reset current dir");
                    }
                    chooser.showDirectory(chooser.currentDir);
                    chooser.dirStack.push(chooser.currentDir.getAbsolutePath());
                } else {
                    Messages.showToast(chooser.getActivity(), chooser.getString(R.string.toast_operationFailed));
                }
            }
        }
    }

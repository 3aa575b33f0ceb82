/*
 * Opens a two-entry action dialog when a row of a file chooser page is long-pressed. The row is
 * resolved to a FileEntry, and its path is compared with the current game or game folder held in
 * the fragment's AppSettings. The dialog's choice goes to ItemActionListener; the dialog is stored
 * on the fragment and cleared again by DismissListener. It returns false, leaving the press
 * unhandled, when the honeycomb flag is off or the entry has no path, as with ".." at the root.
 */
package com.syrolix.lib_classicboy;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import app.settings.AppData;
import app.util.Logger;
import app.ui2.FileEntry;
import app.ui2.RomTypeSpinnerAdapter;

import com.syrolix.classicboypro.R;

import java.io.File;

public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final BrowserActivity.FileChooserFragment chooser;

    public ItemLongClickListener(BrowserActivity.FileChooserFragment item) {
        chooser = item;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!AppData.isHoneycombOrLater)
            return false;

        final FileEntry entry = chooser.fileAdapter.getEntry(parent.getPositionForView(view));
        if (entry == null || entry.path == null)
            return false;

        final File file = new File(entry.path);
        String[] items = {chooser.getString(R.string.fileOperator_remove),
                chooser.getString(R.string.fileOperator_rename)};
        String currentGame = chooser.browser.currentGamePath;
        Logger.log("checkGame: curFile " + currentGame
                + " this file: " + file.getAbsolutePath());
        boolean isGameFile;
        boolean isGameDir;
        // Existing folders are compared with gameDir and everything else with currentGamePath, so
        // at most one of the two flags is true.
        if (file.exists() && file.isDirectory()) {
            isGameDir=chooser.browser.gameDir.equals(file.getAbsolutePath());
            isGameFile = false;
        } else {
            isGameFile = chooser.browser.currentGamePath.equals(file.getAbsolutePath());
            isGameDir = false;
        }
        // Icons are parallel to items: discard for remove, edit for rename.
        Integer[] imageList = {R.drawable.ic_action_discard, R.drawable.ic_action_edit};
        RomTypeSpinnerAdapter adapter = new RomTypeSpinnerAdapter(chooser.getActivity(), items, imageList);
        AlertDialog.Builder builder = new AlertDialog.Builder(chooser.getActivity());
        builder.setTitle(file.getName());
        builder.setAdapter(adapter, new ItemActionListener(this, file, isGameFile, isGameDir, items));
        chooser.dialog = builder.create();
        chooser.dialog.setOnDismissListener(new DismissListener(this));
        chooser.dialog.show();
        return true;
    }
}

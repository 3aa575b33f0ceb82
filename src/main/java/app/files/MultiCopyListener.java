/*
 * Handles the buttons of a multi-choice copy dialog. On confirm it copies each selected match to
 * its target, stops at the first failed copy, shows a toast and reports the outcome to the
 * search's listener. Any other button is reported as a cancel.
 */
package app.files;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import app.settings.AppSettings;
import app.ui.EmuOptionCallback;
import app.ui.FileUtil;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class MultiCopyListener implements DialogInterface.OnClickListener
{
    public final FileSearch owner;
    public final String prefKey;
    public final AppSettings prefs;
    public final Context context;

    public MultiCopyListener(FileSearch owner, String prefKey, AppSettings prefs, Context context) {
        this.owner = owner;
        this.prefKey = prefKey;  // may be null
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button other than positive takes the else branch, which reports true, false and a
        // null path.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            boolean bSuccess = true;
            File copyPath = null;
            // Indices are processed in the order they were checked, and each must be a valid index
            // into matches.
            for (int index : owner.selected) {
                File source = owner.matches.get(index).file;
                String newName = owner.matches.get(index).newName;

                // Target rules: with destDir set, the file goes there under newName or its own
                // name. Without destDir, newName renames it in place, and with neither the target
                // is the source. For example, destDir "/sdcard/bios" with source "/a/x.bin" and no
                // newName gives "/sdcard/bios/x.bin".
                if (owner.destDir != null) {
                    if (newName != null) {
                        copyPath = new File(owner.destDir, newName);
                    } else {
                        copyPath = new File(owner.destDir, source.getName());
                    }
                } else {
                    if (newName != null) {
                        copyPath = new File(source.getParent(), newName);
                    } else {
                        copyPath = source;
                    }
                }
                // copy the file unless source and target are the same

                if (!source.getAbsolutePath().equals(copyPath.getAbsolutePath())) {
                    // A false result ends the loop, so later selections are not copied.
                    bSuccess = FileUtil.copyWithBackup(source, copyPath, true);
                    if (!bSuccess)
                        break;
                }
            }
            // copyPath holds the last target computed, so the saved preference is that file's
            // folder. With nothing selected, copyPath stays null and nothing is saved or shown.
            if (bSuccess) {
                // Save the folder of the copied file.
                if (prefKey != null && copyPath != null) {
                    // apply saves asynchronously. The success toast appears only when owner.mode
                    // is 1 and a preference was saved.
                    prefs.prefs.edit().putString(prefKey, copyPath.getParent()).apply();
                    //Show copy success
                    if (owner.mode == 1)
                        Messages.showToast((Activity)context, context.getString(R.string.toast_biosInstallSuccess));
                }
            } else {
                Messages.showToast((Activity)context, context.getString(R.string.toast_operationFailed));
            }
            // The callback gets false, the success flag, autoClose and the last target, which may
            // be null.
            if (owner.listener != null) {
   				((EmuOptionCallback)owner.listener).onOptionResult(false, bSuccess, owner.autoClose, copyPath);
            }
        } else if (owner.listener != null){
   			((EmuOptionCallback)owner.listener).onOptionResult(true, false, owner.autoClose, null);
        }
    }
}

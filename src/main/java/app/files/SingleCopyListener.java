/*
 * Handles the buttons of a single-choice copy dialog. On confirm it copies the match at
 * selectedIndex to its target, saves the result path under prefKey, shows a toast and reports the
 * outcome to the search's listener. Any other button is reported as a cancel.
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

public class SingleCopyListener implements DialogInterface.OnClickListener
{
    public final FileSearch owner;
    public final String prefKey;
    public final AppSettings prefs;
    public final Context context;

    public SingleCopyListener(FileSearch owner, String prefKey, AppSettings prefs, Context context) {
        this.owner = owner;
        this.prefKey = prefKey;  // may be null
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // selectedIndex starts at 0, so confirming without a choice copies the first match.
            // matches must not be empty here.
            File source = owner.matches.get(owner.selectedIndex).file;
            String newName = owner.matches.get(owner.selectedIndex).newName;

            File copyPath = null;
            // Example: with no destDir and newName "bios.bin", source "/roms/x.rom" gives
            // "/roms/bios.bin". With neither set, the target equals the source, so no copy is made
            // and success is reported.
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
            boolean bSuccess = true;
            // copy the file unless source and target are the same
            if (!source.getAbsolutePath().equals(copyPath.getAbsolutePath())) {
                // Until a copy runs, bSuccess stays true; after that it is whatever copyWithBackup
                // returns when called with true.
                bSuccess = FileUtil.copyWithBackup(source, copyPath, true);
            }
            // The success toast needs both a non-null prefKey and owner.mode equal to 1.
            if (bSuccess) {
                // Save the path of the copied file.
                if (prefKey != null) {
                    // Unlike the multi-copy listener, this stores the file's full path rather than
                    // its folder. apply saves asynchronously.
                    prefs.prefs.edit().putString(prefKey, copyPath.getAbsolutePath()).apply();
                    //Show copy success
                    if (owner.mode == 1)
                        Messages.showToast((Activity)context, context.getString(R.string.toast_biosInstallSuccess));
                }
            } else {
                // The failure toast is shown whether or not prefKey is set.
                Messages.showToast((Activity)context, context.getString(R.string.toast_operationFailed));
            }
            // The listener receives false, the success flag, autoClose and copyPath; a cancel
            // sends true, false, autoClose and a null path.
            if (owner.listener != null) {
   				((EmuOptionCallback)owner.listener).onOptionResult(false, bSuccess, owner.autoClose, copyPath);
            }
        } else if (owner.listener != null){
   			((EmuOptionCallback)owner.listener).onOptionResult(true, false, owner.autoClose, null);
        }
    }
}

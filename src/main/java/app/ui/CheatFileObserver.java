/*
 * Handles the end of an archive extraction on the cheats screen. A non-null value is the path of
 * the extracted file, and null means no file came out. On success, an archive in app storage that
 * has a section in the URI cache config gets its target path and size recorded. The config is then
 * saved and the archive deleted, and a RomLoadTask runs for the output path using the core key
 * held in extractViewModel.result. On null, extractViewModel.max picks between the cancelled toast
 * (255) and the failed toast.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.files.ConfigFile;
import app.playlist.art.CoreInfo;
import app.assets.RomImportTask;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.CheatsActivity;

import java.io.File;

public final class CheatFileObserver implements Observer
{
    public final CheatsActivity activity;
    
    public CheatFileObserver(CheatsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        CheatsActivity activity = this.activity;
        String outputPath = (String) value;
        if (outputPath != null)
        {
            String archivePath = activity.extractViewModel.message.getValue();
            // Record the extracted target of a cached archive, then remove the archive.
            if (archivePath != null && activity.emuSettings.isInAppStorage(activity, archivePath))
            {
                File outputFile = new File(outputPath);
                ConfigFile cacheConfig = new ConfigFile(activity.emuSettings.getUriConfigPath(activity));
                // The section is looked up by the display name derived from the archive path. If
                // there is no such section, nothing is recorded and the archive stays on disk.
                ConfigFile.ConfigSection section = cacheConfig.getSection(RomImportTask.formatDisplayName(archivePath));
                if (section != null)
                {
                    section.put("target", outputPath);
                    // Stored as a decimal string of the extracted file's length in bytes.
                    // File.length() yields 0 when the file does not exist.
                    section.put("target_size", String.valueOf(outputFile.length()));
                    cacheConfig.save();
                    new File(archivePath).delete();
                }
            }
            // extractViewModel.result must already hold a CoreInfo when a path arrives, because
            // its key is read without a check.
            CoreInfo coreInfo = activity.extractViewModel.result.getValue();
            activity.new RomLoadTask(outputPath, coreInfo.key).execute(new Void[0]);
        }
        else
        {
            Integer result = activity.extractViewModel.max.getValue();
            // max must be set before a null path arrives, since it is unboxed directly. Only 255
            // counts as cancelled, and every other code counts as failed.
            if (result.intValue() == 255)
            {
                Messages.showToast(activity, activity.getString(R.string.toast_operationCancelled, new Object[0]));
            }
            else
            {
                Messages.showToast(activity, activity.getString(R.string.toast_operationFailed, new Object[0]));
            }
        }
    }
}

/*
 * Handles the end of an archive extraction on the emulator menu. A non-null value is the extracted
 * file's path, and null means no file came out. On success, an archive in app storage with a
 * matching section in the URI cache config has the target path and byte size written there. The
 * config is saved before the archive is deleted. The game then starts from the output path with
 * the resume, state and slot values of the CoreInfo in extractViewModel.result. On null,
 * extractViewModel.max chooses the cancelled toast (255) or the failed toast.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.assets.RomImportTask;
import app.files.ConfigFile;
import app.playlist.art.CoreInfo;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuMenuActivity;

import java.io.File;

public final class EmuExtractObserver implements Observer
{
    public final EmuMenuActivity activity;
    
    public EmuExtractObserver(EmuMenuActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        EmuMenuActivity activity = this.activity;
        String outputPath = (String) value;
        if (outputPath != null)
        {
            String archivePath = activity.extractViewModel.message.getValue();
            // Record the extracted target of a cached archive, then remove the archive.
            if (archivePath != null && activity.emulatorSettings.isInAppStorage(activity, archivePath))
            {
                File outputFile = new File(outputPath);
                ConfigFile cacheConfig = new ConfigFile(activity.emulatorSettings.getUriConfigPath(activity));
                // Without a section for the archive's display name, nothing is recorded and the
                // archive file is kept.
                ConfigFile.ConfigSection section = cacheConfig.getSection(RomImportTask.formatDisplayName(archivePath));
                if (section != null)
                {
                    section.put("target", outputPath);
                    section.put("target_size", String.valueOf(outputFile.length()));
                    cacheConfig.save();
                    new File(archivePath).delete();
                }
            }
            CoreInfo coreInfo = activity.extractViewModel.result.getValue();
            // If no CoreInfo is present, the extracted file is left in place and no game starts.
            if (coreInfo != null)
            {
                activity.startGameActivity(outputPath, coreInfo.resume, coreInfo.loadState, coreInfo.saveState,
                        coreInfo.restart, coreInfo.stateName, coreInfo.stateSlot);
            }
        }
        else
        {
            Integer result = activity.extractViewModel.max.getValue();
            // A missing max value is reported as a failure rather than a cancellation.
            if (result != null && result.intValue() == 255)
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

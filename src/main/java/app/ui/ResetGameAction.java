/*
 * On confirm, resets the selected core to defaults. It removes every preference key beginning with
 * the core name and "_", deletes the core's URI config file if it exists, and clears the core's
 * BIOS and cheat data plus the selected URIs and ROMs. Finally it restarts the activity.
 */
package app.ui;

import app.dialog2.DialogUtils;
import app.settings.AppSettings;

import com.syrolix.lib_classicboy.EmuMenuActivity;

import java.io.File;
import java.util.Map;

public class ResetGameAction implements DialogUtils.ActionCallback
{
    public final EmuMenuActivity activity;
    
    public ResetGameAction(EmuMenuActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onConfirm()
    {
        // Reset emulator options to its default configuration.
        String selectedCoreName = activity.emulatorSettings.getSelectedName();
        
        // Delete this emulator's saved preferences.
        AppSettings settings = activity.emuConfig;
        Map<String,?> keys = settings.prefs.getAll();
        String lastFilePathKey = selectedCoreName + "_recentGame";
        
        for (Map.Entry<String,?> entry : keys.entrySet())
        {
            // Example: for core "gba", "gba_recentGame" is removed, but a key such as "gbax_mode"
            // is kept, because the underscore is part of the prefix.
            if (entry.getKey().startsWith(selectedCoreName + "_"))
            {
                // Each matching key is removed and applied in its own edit.
                settings.prefs.edit().remove(entry.getKey()).apply();
            }
        }
    
        int coreIndex = settings.coreRegistry.indexOfCore(selectedCoreName);
        String filePath = settings.coreRegistry.getCoreUriConfigPath(settings.activity, coreIndex);
        File oldSettingsFile = new File(filePath);
        if (oldSettingsFile.exists())
        {
            oldSettingsFile.delete();
        }
    
        activity.emulatorSettings.clearCoreBiosAndCheats(activity, activity.emulatorSettings.selectedIndex);
        
        activity.emulatorSettings.clearSelectedUris(activity);
        activity.emulatorSettings.clearSelectedRoms(activity);
        
        // Restart the activity.
        activity.finish();
        activity.startActivity(activity.getIntent());
    }
}

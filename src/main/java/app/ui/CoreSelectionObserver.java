/*
 * Reacts to a newly chosen core on the game-settings screen. It recomputes the ROM CRC from the
 * core's path, and when a CRC results and mupen64plus.ini exists in the config directory, it
 * starts a CrcLookupTask on that file.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

import app.playlist.art.CoreInfo;
import app.util.Logger;

import java.io.File;

public final class CoreSelectionObserver implements Observer
{
    public final EmuMenuGameSettingsActivity activity;

    public CoreSelectionObserver(EmuMenuGameSettingsActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public final void onChanged(Object o)
    {
        final CoreInfo core = (CoreInfo) o;
        EmuMenuGameSettingsActivity context = activity;
        // A null core leaves n64Crc as it was and starts nothing.
        if (core != null)
        {
            context.n64Crc = context.getRomCrc(core.path, false);
            Logger.log("CRC detection needed");
            File file = new File(context.emuContext.configDir, "mupen64plus.ini");

            if (context.n64Crc != null && file.exists()) {
                context.new CrcLookupTask(context.n64Crc, file.getAbsolutePath()).execute(new Void[0]);
            }
        }

    }
}

package app.ui;

import app.files.FileSearch;

import com.syrolix.lib_classicboy.EmuMenuActivity;

import java.io.File;

public class EmuOptionCallback implements FileSearch.CompletionListener
{
    public final EmuMenuActivity activity;
    public final boolean resume;
    public final String romPath;
    public final String stateName;
    
    public EmuOptionCallback(EmuMenuActivity activity, String romPath, boolean resume, String stateName)
    {
        this.activity = activity;
        this.romPath = romPath;
        this.resume = resume;
        this.stateName = stateName;
    }
    
    public void onOptionResult(boolean save, boolean nostate, boolean load, File file)
    {
        // The game starts only when both save and load are true, using the stored rom path, resume
        // flag and state name. nostate and file are not consulted.
        if (save && load)
        {
            activity.startGameActivity(romPath, resume, false, false, false, stateName, 0);
        }
    }
}

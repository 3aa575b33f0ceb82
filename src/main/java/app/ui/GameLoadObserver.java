/*
 * When a CoreInfo arrives, launches the selected game with its resume, load-state, state-name and
 * slot values, passing false as the last argument. Null values are ignored.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.playlist.art.CoreInfo;

import com.syrolix.lib_classicboy.EmuMenuActivity;

public final class GameLoadObserver implements Observer
{
    public final EmuMenuActivity activity;
    
    public GameLoadObserver(EmuMenuActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        EmuMenuActivity activity = this.activity;
        CoreInfo coreInfo = (CoreInfo) value;
        if (coreInfo != null)
        {
            activity.launchSelectedGame(coreInfo.resume, coreInfo.loadState, coreInfo.stateName, coreInfo.stateSlot, false);
        }
    }
}

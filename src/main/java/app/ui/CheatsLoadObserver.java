/*
 * When a CoreInfo arrives, loads the ROM named at construction with false as the second argument,
 * refreshes the cheats adapter and then sets readingDone. A null value changes nothing.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.playlist.art.CoreInfo;

import com.syrolix.lib_classicboy.CheatsActivity;

public final class CheatsLoadObserver implements Observer
{
    public final CheatsActivity activity;
    public final String romName;
    
    public CheatsLoadObserver(CheatsActivity activity, String romName)
    {
        this.activity = activity;
        this.romName = romName;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        CheatsActivity activity = this.activity;
        CoreInfo coreInfo = (CoreInfo) value;
        if (coreInfo != null)
        {
            activity.loadRom(romName, false);
            activity.refreshAdapter();
            // Set last, so readingDone becomes true only after both the load and the refresh have
            // returned.
            activity.readingDone = true;
        }
    }
}

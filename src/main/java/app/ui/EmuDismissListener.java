/*
 * Clears the emulator menu's recentGamesDialog field when the dialog is dismissed, so the activity
 * no longer holds the closed dialog.
 */
package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.EmuMenuActivity;

public class EmuDismissListener implements DialogInterface.OnDismissListener
{
    public final EmuMenuActivity activity;
    
    public EmuDismissListener(EmuMenuActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        activity.recentGamesDialog = null;
    }
}

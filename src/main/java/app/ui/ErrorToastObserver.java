/*
 * Shows each posted error string as a toast over the emulator menu. A value of any other type
 * fails the String cast.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;

import com.syrolix.lib_classicboy.EmuMenuActivity;

public final class ErrorToastObserver implements Observer
{
    public final EmuMenuActivity activity;
    
    public ErrorToastObserver(EmuMenuActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        String errorMessage = (String) value;
        Messages.showToast(activity, errorMessage);
    }
}

/*
 * Shows each posted value as a toast over the cheats activity. The value is cast to String, so any
 * other type throws ClassCastException.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;

import com.syrolix.lib_classicboy.CheatsActivity;

public final class CheatsToastObserver implements Observer
{
    public final CheatsActivity activity;
    
    public CheatsToastObserver(CheatsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        String message = (String) value;
        Messages.showToast(activity, message);
    }
}

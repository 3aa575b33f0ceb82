/*
 * Shows a confirmation fragment each time any value arrives; the value itself is never read. The
 * fragment is built with code 2, the warning title, the game-data import warning text and a
 * warning icon.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.dialog2.ActivityDelegate;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SettingsActivity;

public final class ImportWarningObserver implements Observer
{
    public final SettingsActivity activity;
    
    public ImportWarningObserver(SettingsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object element)
    {
        ActivityDelegate fragment = ActivityDelegate.newInstance(
                2,
                activity.getString(R.string.warning_title),
                activity.getString(R.string.confirm_gameDataImportWarning),
                R.drawable.ic_action_warning);
        // The tag lets the fragment manager find this confirmation fragment later. Each new value
        // shows another instance.
        fragment.show(activity.getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
    }
}

package app.ui;

import app.dialog2.ActivityDelegate;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SettingsActivity;

public final class ImportWarningObserver implements b.r.r
{
    public final SettingsActivity activity;
    
    public ImportWarningObserver(SettingsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void c(Object element)
    {
        // The posted value is ignored. Any emission shows the game-data import warning, with a
        // warning icon, under the confirmation fragment tag.
        ActivityDelegate fragment = ActivityDelegate.newInstanceWithIcon(
                2,
                activity.getString(R.string.warning_title),
                activity.getString(R.string.confirm_gameDataImportWarning),
                R.drawable.ic_action_warning);
        fragment.K0(activity.a0(), "TAG_CONFIRMATION_FRAGMENT");
    }
}

/*
 * This observer shows a warning confirmation dialog each time the observed backup RAM selection
 * changes. It passes 51 as the first argument and uses the fragment tag TAG_CONFIRMATION_FRAGMENT.
 * The changed value is ignored, so the dialog text is always the same.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

public final class BackupRamWarningCallback implements Observer {

	public final EmuMenuGameSettingsActivity activity;

	public BackupRamWarningCallback(EmuMenuGameSettingsActivity settingsActivity) {
		this.activity = settingsActivity;
	}

	@Override
	public final void onChanged(Object selectedBackupRamValues)
	{
		app.dialog2.ActivityDelegate.newInstance(
				51,
				activity.getString(R.string.warning_title),
				activity.getString(R.string.confirm_backupRamChangeWarning),
				R.drawable.ic_action_warning).show(activity.getSupportFragmentManager(),
				"TAG_CONFIRMATION_FRAGMENT");
	}

}

/*
 * On confirmation, it deletes the file stored under each path preference in PrefsLoader.prefKeys,
 * then removes the activity's own preference keys and restarts the activity with its original
 * intent.
 */
package app.ui;

import android.text.TextUtils;

import app.core.PrefsLoader;
import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.EmuMenuAdvancedActivity;

import java.io.File;

public class AdvancedCleanupCallback implements DialogUtils.ActionCallback
{
	public final EmuMenuAdvancedActivity activity;

	public AdvancedCleanupCallback(EmuMenuAdvancedActivity advancedActivity)
	{
		this.activity = advancedActivity;
	}

	@Override
	public void onConfirm()
	{
		// Delete the custom files and restore their default paths
		for (String key : PrefsLoader.prefKeys)
		{
			String path = activity.prefHelper.getStringSafe(key, null);
			if (!TextUtils.isEmpty(path))
			{
				File file = new File(path);
				if (file.exists() && file.isFile() && file.delete())
				{
					// A key is reset to its mapped default only after its file was actually
					// deleted; a missing or undeletable file leaves the stored path as it was.
					String defaultPath = PrefsLoader.prefKeyNames.get(key);
					if (!TextUtils.isEmpty(defaultPath))
					{
						activity.prefHelper.setStringPref(key, defaultPath);
					}
				}
			}
		}

		// The restart happens only when removeKeys returns true.
		if (activity.prefHelper.removeKeys(activity.preferenceKeys))
		{
			activity.finish();
			activity.startActivity(activity.getIntent());
		}
	}
}

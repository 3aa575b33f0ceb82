package app.ui;

import android.text.TextUtils;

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
		for (String key : app.core.CustomFileSettings.fileKeys)
		{
			// Only regular files are deleted. The default path is restored only after a successful
			// delete; otherwise the stored path stays.
			String path = activity.prefHelper.getString(key, null);
			if (!TextUtils.isEmpty(path))
			{
				File file = new File(path);
				if (file.exists() && file.isFile() && file.delete())
				{
					String defaultPath = app.core.CustomFileSettings.defaultPaths.get(key);
					if (!TextUtils.isEmpty(defaultPath))
					{
						activity.prefHelper.putString(key, defaultPath);
					}
				}
			}
		}

		// The activity restarts to reload settings only when removal reports success.
		if (activity.prefHelper.removeKeys(activity.preferenceKeys))
		{
			activity.finish();
			activity.startActivity(activity.getIntent());
		}
	}
}

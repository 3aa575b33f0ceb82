/*
 * Handles the outcome of a ROM extraction: a non-null value is the extracted ROM's path, and null
 * means no ROM was produced. On success, a source path in app storage (taken from the view model's
 * message) has its config section pointed at the extracted file and its size, and the source file
 * is deleted. The ROM header CRC is then read, and a CRC lookup task starts when mupen64plus.ini
 * exists. On null, the view model's max value chooses a cancelled or failed toast.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.files.ConfigFile;
import app.assets.RomImportTask;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

import java.io.File;

public final class RomExtractCallback implements Observer {

	public final EmuMenuGameSettingsActivity activity;

	public RomExtractCallback(EmuMenuGameSettingsActivity settingsActivity) {
		this.activity = settingsActivity;
	}

	@Override
	public final void onChanged(Object o)
	{
		String romPath = (String) o;
		if(romPath != null)
		{

			String target = activity.extractViewModel.message.getValue();

			if(target != null)
			{
				if(activity.emuConfig.isInAppStorage(activity, target))
				{
					File file = new File(romPath);

					// The config section name is derived from the source path by
					// RomImportTask.formatDisplayName.
					String section = RomImportTask.formatDisplayName(target);

					ConfigFile conf = new ConfigFile(activity.emuConfig.getUriConfigPath(activity));
					ConfigFile.ConfigSection configSection = conf.getSection(section);

					// Only an existing section is updated, and the source file is deleted only
					// after the config has been saved with the new target.
					if(configSection != null)
					{
						configSection.put("target", romPath);
						configSection.put("target_size", String.valueOf(file.length()));
						conf.save();

						new File(target).delete();
					}
				}
			}

			// The CRC is read for every extracted path, whether or not the config was updated.
			activity.n64Crc = EmuFunctionJni.getHeaderCRC(romPath);
			File mupenConfigFile = new File(activity.emuContext.configDir, "mupen64plus.ini");
			if (activity.n64Crc != null && mupenConfigFile.exists()) {
				activity.new CrcLookupTask(activity.n64Crc, mupenConfigFile.getAbsolutePath()).execute();
			}
		}
		else
		{
			Integer resultCode = activity.extractViewModel.max.getValue();
			String name = "Extracted result = " + String.valueOf(resultCode);
			// 0xFF means the operation was cancelled; any other code shows the failure toast.
			if(resultCode == 0xFF)
			{
				String message = activity.getString(R.string.toast_operationCancelled, new Object[0]);
				Messages.showToast(activity, message);
			}else{
				String message = activity.getString(R.string.toast_operationFailed, new Object[0]);
				Messages.showToast(activity, message);
			}
		}
	}

}

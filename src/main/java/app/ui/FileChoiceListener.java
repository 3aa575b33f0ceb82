/*
 * Handles a tap in a recent games dialog by taking the path at the tapped index from the
 * activity's recentGamePaths. It ignores the tap unless the path names an existing regular file or
 * the settings report it as in-app storage. Otherwise it makes that path the current game,
 * replaces the activity's settings object and refreshes its game state.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.settings.AppSettings;

import com.syrolix.lib_classicboy.EmuMenuActivity;

import java.io.File;
import java.util.ArrayList;

public class FileChoiceListener implements DialogInterface.OnClickListener
{
	public final EmuMenuActivity activity;

	public FileChoiceListener(EmuMenuActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		ArrayList<String> recentGamePaths = activity.recentGamePaths;
		if (recentGamePaths != null)
		{
			try
			{
				// An index past the end of the list is caught and only logged; a null list or
				// empty path also does nothing.
				String romPath = recentGamePaths.get(which);
				if (!TextUtils.isEmpty(romPath))
				{
					File romFile = new File(romPath);
					if (!(romFile.exists() && romFile.isFile()) && !activity.emulatorSettings.isInAppStorage(activity, romPath))
						return;

					activity.emuConfig.setCurrentGame(activity, romPath, null);
					activity.emuConfig = new AppSettings(activity, activity.emuContext);
					activity.refreshGameState();
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}
	}
}

/*
 * On confirmation, it clears the selected core's touchscreen, gesture, sensor, d-pad and input-map
 * preference flags from the player settings, then restarts the activity so the screen shows the
 * reset values.
 */
package app.ui;

import app.settings.AppSettings;
import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.EmuMenuControllerActivity;

import java.util.HashSet;

public class ControllerResetCallback implements DialogUtils.ActionCallback
{

	public final EmuMenuControllerActivity activity;

	public ControllerResetCallback(EmuMenuControllerActivity controllerActivity)
	{
		this.activity = controllerActivity;
	}

	@Override
	public void onConfirm()
	{
		AppSettings playerSettings = activity.playerSettings;
		String core = activity.appConfig.getSelectedName();

		// Every key is prefixed with the selected core name, so a core named X clears
		// X_SensorInputEnabled and its siblings and leaves other cores' settings alone.
		HashSet<String> keys = new HashSet<>();
		keys.add(core + "_TouchscreenCustomEnabled");
		keys.add(core + "_GesturesCustomEnabled");
		keys.add(core + "_SensorInputEnabled");
		keys.add(core + "_TouchscreenCustomDirModeNew");
		keys.add(core + "_TouchscreenCustomDirWays");
		keys.add(core + "_AnalogDpadOctagonConstraints");
		keys.add(core + "_TouchscreenCustomButtonsSel");
		keys.add(core + "_InputMapCustomEnabled1");
		keys.add(core + "_InputMapCustomEnabled2");
		keys.add(core + "_InputMapCustomEnabled3");
		keys.add(core + "_InputMapCustomEnabled4");

		// The finish-and-restart runs only when removeKeys returns true.
		if (playerSettings.removeKeys(keys))
		{
			activity.finish();
			activity.startActivity(activity.getIntent());
		}
	}

}

/*
 * Applies an input profile file picked in a dialog to the activity's current player. The first
 * four lines of the file are the input map, deadzone, sensitivity and a format marker. Missing
 * lines fall back to an empty map, 0, 100 and no marker. A map without the ver2 marker is
 * converted by ControllerPresetMap before parsing. The bindings are stored and the summaries
 * refreshed before deadzone and sensitivity are saved. An IOException is logged and reported with
 * a toast.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import app.core.touch.layout.ControllerPresetMap;
import app.dialog2.DialogUtils;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.InputMenuActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class LoadFileListener implements DialogUtils.FileLoadCallback {

	public final InputMenuActivity activity;

	public LoadFileListener(InputMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFileSelected(File file, int which) {
		// A null file or a negative index returns without changing anything.
		if (file == null || which < 0) {
			return;
		}

		HashMap<String, Integer> keyCodes = InputMenuActivity.preferenceKeyIndex;
		try {
			// Profile lines: input map, deadzone, sensitivity, format version
			final String[] lines = FileUtil.readText(file).split("\n");
			String inputMapSpec = lines.length > 0 ? lines[0] : "";
			String deadzoneSpec = lines.length > 1 ? lines[1] : Integer.toString(0);
			String sensitivitySpec = lines.length > 2 ? lines[2] : Integer.toString(100);
			String formatSpec = lines.length > 3 ? lines[3] : null;
			// Any fourth line other than exactly "ver2" triggers the legacy conversion, including
			// "ver2\r" from a CRLF file, because split("\n") keeps the \r.
			boolean doLegacyRemap = formatSpec == null || !formatSpec.equals("ver2");

			if (doLegacyRemap && !TextUtils.isEmpty(inputMapSpec)) {
				inputMapSpec = ControllerPresetMap.parsePresetString(inputMapSpec);
			}

			activity.mappingProfile.parseBindings(inputMapSpec);
			activity.profileManager.setInputMapEntry(
					activity.playerNumber,
					activity.mappingProfile.serializeBindings()
			);

			activity.refreshMappingSummaries();

			final int deadzone = FileUtil.parseIntOr(deadzoneSpec, 0);
			activity.profileManager.setFormattedInt(
					"inputDeadzone%1$d",
					activity.playerNumber,
					deadzone
			);

			final int sensitivity = FileUtil.parseIntOr(sensitivitySpec, 100);
			activity.profileManager.setFormattedInt(
					"inputSensitivity%1$d",
					activity.playerNumber,
					sensitivity
			);
		} catch (IOException ex) {
			Log.e("InputMapActivity", "Error loading profile: ", ex);
			Messages.showToast(activity, activity.getString(R.string.toast_fileReadError, new Object[0]));
		}
	}
}

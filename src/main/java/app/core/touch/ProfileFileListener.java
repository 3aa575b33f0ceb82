/*
 * Loads a controller profile file chosen in a dialog into the activity's bindings and per-player
 * settings. The file's lines are read in order as the mapping string, a dead-zone value, a scale
 * value and an optional version marker.
 */
package app.core.touch;

import android.text.TextUtils;
import android.util.Log;

import app.ui.FileUtil;
import app.dialog2.DialogUtils;
import app.core.touch.layout.ControllerPresetMap;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.InputMapActivity;

import java.io.File;
import java.io.IOException;

public class ProfileFileListener implements DialogUtils.FileLoadCallback {
    public final InputMapActivity activity;

    public ProfileFileListener(InputMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFileSelected(File file, int actionId) {
        // Loads only when a file is given and the action id is not negative.
        if (file != null && actionId >= 0) {
            loadProfileFromFile(activity, file);
        }
    }

    private void loadProfileFromFile(InputMapActivity activity, File selectedFile) {
        try {
        	String profileText = FileUtil.readText(selectedFile);
        	String parts[] = profileText.split("\n");
        	// Missing lines fall back to an empty mapping, 0 and 100, so a one-line file still
        	// loads with defaults.
        	String mapping = (parts.length > 0) ? parts[0] : "";
        	String deadzone = (parts.length > 1) ? parts[1] : Integer.toString(0);
        	String scale = (parts.length > 2) ? parts[2] : Integer.toString(100);
        	String ver = (parts.length > 3) ? parts[3] : null;
        	
        	// Skip parsing if already in ver2 syntax
        	boolean isVer2 = ver != null && ver.equals("ver2");
        	// Files without the ver2 marker are converted by parsePresetString first, and an empty
        	// mapping skips the conversion.
        	if (!isVer2 && !TextUtils.isEmpty(mapping)) {
        		mapping = ControllerPresetMap.parsePresetString(mapping);
        	}
            activity.inputMap.parseBindings(mapping);
            activity.mappingPaths.setInputMapString(activity.gameSettings.selectedIndex, activity.playerIndex, activity.inputMap.serializeBindings());
            activity.refreshSummaries();

            // Numbers are parsed with 0 and 100 passed as fallbacks. They are stored only after
            // the bindings have been saved and the summaries refreshed.
            int n = FileUtil.parseIntOr(deadzone, 0);
            activity.mappingPaths.setMappedInt(activity.gameSettings.selectedIndex, activity.playerIndex, n);
            n = FileUtil.parseIntOr(scale, 100);
            activity.mappingPaths.setInputMapInt(activity.gameSettings.selectedIndex, activity.playerIndex, n);
        } catch (IOException e) {
            Log.e("InputMapActivity", "Error loading profile: ", e);
            Messages.showToast(activity, activity.getString(R.string.toast_fileReadError));
        }
    }
}

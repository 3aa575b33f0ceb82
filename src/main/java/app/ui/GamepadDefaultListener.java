/*
 * On confirmation, resets one player's input settings: deadzone to 0, sensitivity to 100, and
 * bindings to those parsed from profileName. It then stores the re-serialized bindings for that
 * player and refreshes the mapping summaries.
 */
package app.ui;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.InputMenuActivity;

public class GamepadDefaultListener implements DialogUtils.ActionCallback {

    public final InputMenuActivity activity;
    public final String profileName;

    public GamepadDefaultListener(InputMenuActivity activity, String profileName) {
        this.activity = activity;
        this.profileName = profileName;
    }

    @Override
    public void onConfirm() {
        activity.profileManager.setFormattedInt("inputDeadzone%1$d", activity.playerNumber, 0);
        activity.profileManager.setFormattedInt("inputSensitivity%1$d", activity.playerNumber, 100);
        activity.mappingProfile.parseBindings(profileName);
        // Stores the serialized form of what parseBindings produced rather than profileName
        // itself.
        activity.profileManager.setInputMapEntry(
            activity.playerNumber,
            activity.mappingProfile.serializeBindings()
        );

        activity.refreshMappingSummaries();
    }
}

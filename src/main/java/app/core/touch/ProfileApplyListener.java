/*
 * After confirmation, replaces the player's bindings with the given profile text and stores the
 * result.
 */
package app.core.touch;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.controllers.InputMapActivity;

public class ProfileApplyListener implements DialogUtils.ActionCallback {
    public final InputMapActivity activity;
    public final String profileText;

    public ProfileApplyListener(InputMapActivity activity, String profileText) {
        this.activity = activity;
        this.profileText = profileText;
    }

    @Override
    public void onConfirm() {
        // Resets both per-player values to 0 and 100, the same defaults used when a profile file
        // lacks those lines, before parsing the bindings.
        activity.mappingPaths.setMappedInt(activity.gameSettings.selectedIndex, activity.playerIndex, 0);
        activity.mappingPaths.setInputMapInt(activity.gameSettings.selectedIndex, activity.playerIndex, 100);
        activity.inputMap.parseBindings(profileText);
        activity.mappingPaths.setInputMapString(activity.gameSettings.selectedIndex, activity.playerIndex, activity.inputMap.serializeBindings());
        activity.refreshSummaries();
    }
}

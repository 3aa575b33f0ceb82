/*
 * Handles the result of a binding popup for the current player. Action -2 leaves everything as it
 * is. Action -1 binds the button tag to deviceId and saves keyCode as belonging to this player;
 * any other action removes the binding for deviceId. Either change is then serialized into the
 * player's input map, and the summaries are refreshed.
 */
package app.ui;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.InputMenuActivity;

public class PopupMappingListener implements DialogUtils.BindingCallback {

    public final InputMenuActivity activity;
    public final int deviceId;

    public PopupMappingListener(InputMenuActivity activity, int deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override
    public void onBindingResult(int buttonTag, int keyCode, int action) {
        if (action == -2) {
            return;
        }

        // Tags found in activity.keyCodes are ignored entirely: nothing is bound, unbound or
        // saved.
        if (!activity.keyCodes.contains(buttonTag)) {
            if (action == -1) {
                activity.mappingProfile.bind(buttonTag, deviceId);
                activity.profileManager.playerControllerMap.assignPlayer(keyCode, activity.playerNumber);
                activity.profileManager.savePlayerControllerMap();
            } else {
                activity.mappingProfile.unbind(deviceId);
            }

            activity.profileManager.setInputMapEntry(
                activity.playerNumber,
                activity.mappingProfile.serializeBindings()
            );

            activity.refreshMappingSummaries();
        }
    }
}

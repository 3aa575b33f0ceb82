/*
 * Applies the result of a key-binding dialog to the activity's input map for one item. It then
 * stores the serialized bindings for the current game and player and refreshes the summaries.
 */
package app.core.touch;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.controllers.InputMapActivity;

public class InputBindingListener implements DialogUtils.BindingCallback {
    public final InputMapActivity activity;
    public final int itemIndex;

    public InputBindingListener(InputMapActivity activity, int itemIndex) {
        this.activity = activity;
        this.itemIndex = itemIndex;
    }

    @Override
    public void onBindingResult(int deviceId, int deviceNum, int keyCode) {
        // A negative result cancels, and devices already in playerIds are ignored. A positive
        // result binds the device and assigns its device number to this player, and any other
        // result unbinds the item.
        if (keyCode != DialogInterface.BUTTON_NEGATIVE && !activity.playerIds.contains(deviceId)) {
            if (keyCode == DialogInterface.BUTTON_POSITIVE) {
                activity.inputMap.bind(deviceId, itemIndex);
                activity.mappingPaths.playerControllerMap.assignPlayer(deviceNum, activity.playerIndex);
                activity.mappingPaths.savePlayerControllerMap();
            } else {
                activity.inputMap.unbind(itemIndex);
            }
            activity.mappingPaths.setInputMapString(activity.gameSettings.selectedIndex, activity.playerIndex, activity.inputMap.serializeBindings());
            activity.refreshSummaries();
        }
    }
}

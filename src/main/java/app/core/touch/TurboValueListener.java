/*
 * Stores a value picked in a dialog with setInputMapInt for the current game and player, the slot
 * that a loaded profile's third line fills and that defaults to 100.
 */
package app.core.touch;

import android.content.DialogInterface;

import app.dialog2.DialogHelper;
import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.controllers.InputMapActivity;

public class TurboValueListener implements DialogUtils.ConfirmCallback {
    public final InputMapActivity activity;

    public TurboValueListener(InputMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueSelected(Integer selectedValue, int actionId) {
        switch (actionId) {
            // Only the positive button saves the chosen value.
            case DialogInterface.BUTTON_POSITIVE:
                activity.mappingPaths.setInputMapInt(activity.gameSettings.selectedIndex, activity.playerIndex, selectedValue);
                break;
        }
    }

    @Override
    public void onButtonClicked(int actionId) {
        DialogHelper.apply(this, actionId);
    }
}

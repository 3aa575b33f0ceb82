/*
 * Dialog callback that stores a chosen input sensitivity for the activity's current player.
 * onButtonClicked hands the button and this callback to DialogHelper.apply, and onValueSelected
 * saves only for the positive button.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogHelper;
import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.InputMenuActivity;

public class SensitivityListener implements DialogUtils.ConfirmCallback {
    public final InputMenuActivity activity;

    public SensitivityListener(final InputMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueSelected(Integer value, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // playerNumber fills the %1$d placeholder, giving one key per player, e.g. player 1
            // writes inputSensitivity1.
            activity.profileManager.setFormattedInt("inputSensitivity%1$d", activity.playerNumber, value);
        }
    }

    @Override
    public void onButtonClicked(int which) {
        DialogHelper.apply(this, which);
    }
}

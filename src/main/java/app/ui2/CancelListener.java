/*
 * Handles the answer from a two-button dialog opened by a ScreenMenu. The positive button
 * quick-loads a state on the menu's activity. Any other button resumes the emulator and shows an
 * "operation cancelled" toast.
 */
package app.ui2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.ui.Extractor;

import com.syrolix.classicboypro.R;

/**
 * Callback on alert dialog
 */
public class CancelListener implements DialogUtils.ButtonCallback {

	public final ScreenMenu screenMenu;

	public CancelListener(ScreenMenu screenMenu) {
		this.screenMenu = screenMenu;
	}

	@Override
	public void onButtonClicked(int which) {
		// Every button except the positive one counts as cancel, including negative and neutral.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			screenMenu.activity.quickLoadState();
		} else {
			Extractor.resumeEmulator();
			Messages.showToast(screenMenu.activity, screenMenu.activity.getString(R.string.toast_operationCancelled));
		}
	}
}

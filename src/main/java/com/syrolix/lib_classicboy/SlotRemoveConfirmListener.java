/*
 * Answers a slot-removal confirm dialog: only the positive button clears the slot at the menu
 * listener's index in its activity.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;

public class SlotRemoveConfirmListener implements DialogUtils.ButtonCallback {
	
	public final SlotMenuListener menuListener;

	public SlotRemoveConfirmListener(SlotMenuListener listener) {
		menuListener = listener;
	}

	@Override
	public void onButtonClicked(int resultCode) {
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			// The last argument is true only when the activity is not in save mode.
			SlotsActivity.clearSlot(menuListener.activity, menuListener.index, !(menuListener.activity.isSaveMode));
		}
	}
}

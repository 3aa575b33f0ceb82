/*
 * Runs once the removal chosen in CheatItemClickListener is confirmed; after the list operation on
 * the stored position, selectAllState is reset to 0.
 */
package com.syrolix.lib_classicboy;

import app.dialog2.DialogUtils;

class CheatRemoveCallback implements DialogUtils.ActionCallback{
	final CheatItemClickListener listener;

	public CheatRemoveCallback(CheatItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onConfirm() {
		// remove the confirmed cheat from the list
		this.listener.activity.applyListOp(16, this.listener.position);
		this.listener.activity.selectAllState = 0;
	}
}

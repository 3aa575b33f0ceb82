/*
 * When the code-style editor opened by CheatItemMenuListener returns, the cheat at the position
 * captured with the menu takes the new type, text and name, and its row and adapter are refreshed.
 */
package com.syrolix.lib_classicboy;

import app.parcel.CheatCode;

class CheatMenuCodeEditCallback implements CheatsActivity.CheatEditDialog.ResultListener {
	final CheatItemMenuListener listener;

	public CheatMenuCodeEditCallback(CheatItemMenuListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheatCreated(CheatCode cheat) {
		CheatCode updated = this.listener.activity.cheats.get(this.listener.position);
		updated.type = cheat.type;
		updated.text = cheat.text;
		updated.name = cheat.name;
		CheatsActivity.updateRow(this.listener.activity, updated, this.listener.position);
		listener.activity.cheatAdapter.notifyDataSetChanged();
	}
}

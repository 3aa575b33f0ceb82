/*
 * Applies the result of the address/value editor opened by CheatItemClickListener, copying text,
 * name, start, end, width and height into the cheat at the captured position; its type is left
 * alone, so it keeps the Integer.MIN_VALUE marker that picks this editor.
 */
package com.syrolix.lib_classicboy;

import app.parcel.CheatCode;

class CheatFullEditCallback implements CheatsActivity.CheatEditDialog.ResultListener {
	final CheatItemClickListener listener;

	public CheatFullEditCallback(CheatItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheatCreated(CheatCode cheat) {
		CheatCode updated = this.listener.activity.cheats.get(this.listener.position);
		updated.text = cheat.text;
		updated.name = cheat.name;
		updated.start = cheat.start;
		updated.end = cheat.end;
		updated.width = cheat.width;
		updated.height = cheat.height;
		CheatsActivity.updateRow(this.listener.activity, updated, this.listener.position);
		listener.activity.cheatAdapter.notifyDataSetChanged();
	}
}

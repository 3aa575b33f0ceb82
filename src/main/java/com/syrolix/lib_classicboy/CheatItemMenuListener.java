/*
 * Handles a choice in the cheat's menu dialog the same way as the list-click handler, but routes
 * results to the menu callbacks. Choice 0 opens CheatEditDialog filled from the cheat; any other
 * choice asks for confirmation and then CheatMenuRemoveCallback removes it.
 * CheatMenuFullEditCallback or CheatMenuCodeEditCallback writes the edit back into the list entry
 * at the stored position.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.parcel.CheatCode;

import com.syrolix.classicboypro.R;

class CheatItemMenuListener implements DialogInterface.OnClickListener{
	final CheatsActivity activity;
	final CheatCode cheat;
	final int position;
	
	public CheatItemMenuListener(CheatsActivity activity, CheatCode cheat, int position) {
		super();
		this.activity = activity;
		this.cheat = cheat;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			CheatsActivity.CheatEditDialog editDialog;
			// Integer.MIN_VALUE as the type picks the address/value editor, seeded with width and
			// height as size and format.
			if (this.cheat.type == Integer.MIN_VALUE) {
				editDialog = CheatsActivity.CheatEditDialog.newInstance(true, 0, 0, this.cheat.width, this.cheat.height, this.activity.cheatSettings.darkTheme);
				String[] segments = null;
				try {
					// Example: "C000:FF" splits into address "C000" and value "FF"; anything not
					// giving exactly two parts, including a null name, falls back to
					// Long.toHexString of start and end.
					segments = this.cheat.name.split(":");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (segments == null || segments.length != 2)
					segments = new String[]{
						Long.toHexString(this.cheat.start),
						Long.toHexString(this.cheat.end)
					};
				editDialog.savedDescription = this.cheat.text;
				editDialog.savedAddress = segments[0];
				editDialog.savedValue = segments[1];
				editDialog.savedSize = this.cheat.width;
				editDialog.savedFormat = this.cheat.height;
				editDialog.restored = true;
				editDialog.show(this.activity.getSupportFragmentManager(), "CheatDialog");
				editDialog.resultListener = new CheatMenuFullEditCallback(this);
			}
			else {
				editDialog = CheatsActivity.CheatEditDialog.newInstance(false, this.activity.cheatSettings.level, this.cheat.type, 0, 0, this.activity.cheatSettings.darkTheme);
				editDialog.savedDescription = this.cheat.text;
				// The code editor is seeded with the whole name as code and the current cheat
				// level.
				editDialog.savedCode = this.cheat.name;
				editDialog.savedType = this.cheat.type;
				editDialog.restored = true;
				editDialog.show(this.activity.getSupportFragmentManager(), "CheatDialog");
				editDialog.resultListener = new CheatMenuCodeEditCallback(this);
			}
		}
		else {
			DialogUtils.showConfirmDialog(this.activity,
								  this.activity.getString(R.string.confirm_title),
								  this.activity.getString(R.string.confirm_removeCheat, cheat.text),
								  new CheatMenuRemoveCallback(this));
		}
	}
}

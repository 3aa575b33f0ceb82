/*
 * Handles a choice in the per-cheat dialog from the cheat list. Choice 0 opens CheatEditDialog
 * filled from the cheat, and any other choice asks for confirmation before CheatRemoveCallback
 * removes it. The editor form depends on the cheat type, and its result goes to
 * CheatFullEditCallback or CheatCodeEditCallback, which write into the list entry at the stored
 * position.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.parcel.CheatCode;

import com.syrolix.classicboypro.R;

class CheatItemClickListener implements DialogInterface.OnClickListener{
	final CheatsActivity activity;
	final CheatCode cheat;
	final int position;
	
	public CheatItemClickListener(CheatsActivity activity, CheatCode cheat, int position) {
		super();
		this.activity = activity;
		this.cheat = cheat;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			CheatsActivity.CheatEditDialog editDialog;
			// A type of Integer.MIN_VALUE selects the address/value form, seeded with width and
			// height as size and format instead of a cheat level and type.
			if (this.cheat.type == Integer.MIN_VALUE) {
				editDialog = CheatsActivity.CheatEditDialog.newInstance(true, 0, 0, this.cheat.width, this.cheat.height, this.activity.cheatSettings.darkTheme);
				String[] segments = null;
				try {
					// The name is read as address:value, e.g. "C000:FF" gives "C000" and "FF"; a
					// name that does not split into exactly two parts, or a null name whose
					// exception is caught, falls back to the hex of start and end, e.g. start
					// 49152 gives "c000".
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
				editDialog.resultListener = new CheatFullEditCallback(this);
			}
			else {
				editDialog = CheatsActivity.CheatEditDialog.newInstance(false, this.activity.cheatSettings.level, this.cheat.type, 0, 0, this.activity.cheatSettings.darkTheme);
				editDialog.savedDescription = this.cheat.text;
				// The code form takes the whole name as the code text, with the current cheat
				// level from the settings.
				editDialog.savedCode = this.cheat.name;
				editDialog.savedType = this.cheat.type;
				editDialog.restored = true;
				editDialog.show(this.activity.getSupportFragmentManager(), "CheatDialog");
				editDialog.resultListener = new CheatCodeEditCallback(this);
			}
		}
		else {
			DialogUtils.showConfirmDialog(this.activity,
								  this.activity.getString(R.string.confirm_title),
								  this.activity.getString(R.string.confirm_removeCheat, cheat.text),
								  new CheatRemoveCallback(this));
		}
	}
}

/*
 * Reacts to the two-entry long-press menu of a numbered slot. Entry 0 asks the user to confirm
 * removal. Any other entry opens a single-choice rating dialog, preselected at the slot's current
 * rating, whose pick MarkListener handles.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogUtils;
import app.slots.SlotItem;

import com.syrolix.classicboypro.R;

public class SlotMenuListener implements DialogInterface.OnClickListener {
	
	public final SlotsActivity activity;
	public final SlotItem item;
	/**
	 * Position of the slot in the activity's list, not the slot number held in item.index.
	 */
	public final int index;
	public final String[] labels;
	
	public SlotMenuListener(SlotsActivity activity, SlotItem item, int index, String[] labels) {
		this.activity = activity;
		this.item = item;
		this.index = index;
		this.labels = labels;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			DialogUtils.showConfirmDialog(activity,
					activity.getText(R.string.confirm_title),
					activity.getString(R.string.confirm_removeSlot, activity.getSlotTitle(item, true)),
					new SlotRemoveConfirmListener(this));
		}
		else {
			String[] entries = activity.getResources().getStringArray(R.array.slotMark_entries);
			int checkedItem = item.rating;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// labels[1] is the menu's second entry, reused as the rating dialog's title.
			builder.setTitle(labels[1]);
			builder.setSingleChoiceItems(entries, checkedItem, new MarkListener(this));
			builder.show();
		}
	}
}

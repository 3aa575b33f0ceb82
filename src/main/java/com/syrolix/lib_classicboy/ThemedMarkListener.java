/*
 * Applies a rating pick from the icon-menu rating dialog: it stores the rating on the item and in
 * the pending ratings, reselects the slot by list position and refreshes the list.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

public class ThemedMarkListener implements DialogInterface.OnClickListener {

	public final ThemedSlotMenuListener menuListener;

	public ThemedMarkListener(ThemedSlotMenuListener listener) {
		menuListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int index) {
		menuListener.item.rating = index;
		menuListener.activity.gameConfig.parsedSlotRates[menuListener.item.index] = index;
		menuListener.activity.selectSlot(menuListener.index);
		menuListener.activity.adapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}

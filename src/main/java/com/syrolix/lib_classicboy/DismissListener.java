/*
 * Clears the owning fragment's dialog reference when the long-press action dialog closes, so the
 * fragment's onDestroy dismisses only a dialog still showing.
 */
package com.syrolix.lib_classicboy;

import android.content.DialogInterface;

import app.util.Logger;

public class DismissListener implements DialogInterface.OnDismissListener {

    public final ItemLongClickListener longClickListener;

    public DismissListener(ItemLongClickListener item) {
        longClickListener = item;
    }

    @Override
    public void onDismiss(DialogInterface unused) {
        Logger.log("FileBrowser.dismissListener.onDismiss");
        longClickListener.chooser.dialog = null;
    }
}

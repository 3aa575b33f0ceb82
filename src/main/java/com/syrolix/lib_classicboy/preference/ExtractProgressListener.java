/*
 * Receives the outcome of an archive extraction started by ExtractConfirmListener and finishes the
 * selection in PathPreference. It reaches the preference and the picker dialog through the confirm
 * listener.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.DialogInterface;

import app.archive.ArchiveExtractor2;

public class ExtractProgressListener implements ArchiveExtractor2.ExtractListener {
    public final ExtractConfirmListener confirmListener;

    public ExtractProgressListener(ExtractConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onExtracted(String entry, boolean success) {
        // A failed extraction commits the reported entry as the preference value.
        if (!success) { confirmListener.preference.selectedPath = entry;
            confirmListener.preference.setValue(entry);
            confirmListener.preference.onClick(confirmListener.dialog, DialogInterface.BUTTON_POSITIVE);
        } else {
            // On success the picker opens on the extracted entry's folder.
            confirmListener.preference.selectedPath = entry;
            confirmListener.preference.updatePath(entry);
            // onClick() reopens the picker directly, so reopenPending is cleared to keep
            // onDialogClosed from reopening it a second time.
            confirmListener.preference.reopenPending = false;
            confirmListener.preference.onClick();
        }
    }
}

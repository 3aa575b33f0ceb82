/*
 * Answers the extract-archive confirmation shown by PathPreference.onClick for a tapped archive.
 * Accepting starts extraction with progress, provided the extractor reports enough space, and
 * hands the result to ExtractProgressListener. Declining, or running out of space, instead commits
 * the archive file itself as the preference value through setValue.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.archive.ArchiveExtractor2;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;

import java.io.File;

public class ExtractConfirmListener implements DialogUtils.ButtonCallback {
    public final PathPreference preference;
    public final ArchiveExtractor2 extractor;
    /**
     * This is the picker dialog that was open when the archive was tapped, so later calls can act
     * on it after extraction finishes.
     */
    public final DialogInterface dialog;
    public final File file;

    public ExtractConfirmListener(PathPreference preference, ArchiveExtractor2 extractor, DialogInterface dialog, File file) {
        this.preference = preference;
        this.extractor = extractor;
        this.dialog = dialog;
        this.file = file;
    }

    @Override
    public void onButtonClicked(int pbn) {
        if (pbn == DialogInterface.BUTTON_POSITIVE) {
            // The space check runs before anything is written; on failure the archive path is used
            // as is.
            if (extractor.ensureSpace(1, null)) {
                extractor.extractWithProgress(new ExtractProgressListener(this));
            } else {
                Messages.showToast(preference.fragmentManager, preference.context.getString(R.string.toast_extractorMemoryFail));
                preference.selectedPath = file.getAbsolutePath();
                preference.setValue(preference.selectedPath);
                preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        } else {
            // Declining extraction selects the archive file itself rather than its contents.
            preference.selectedPath = file.getAbsolutePath();
            preference.setValue(preference.selectedPath);
            preference.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }
}

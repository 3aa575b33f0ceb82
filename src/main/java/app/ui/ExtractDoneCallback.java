/*
 * Cancel listener for the extraction progress dialog: onCancel calls the static
 * ArchiveExtractor2.cancel(). RomExtractFragment2 installs it as the dialog's cancelListener once
 * the extract service has bound.
 */
package app.ui;

import app.dialog2.ProgressDialogWrapper;
import app.archive.ArchiveExtractor2;

import com.syrolix.lib_classicboy.ExtractRomsService;

public class ExtractDoneCallback implements ProgressDialogWrapper.ProgressCancelListener {
    public final ExtractRomsService service;

    public ExtractDoneCallback(ExtractRomsService service) {
        this.service = service;
    }

    @Override
    public void onCancel() {
        ArchiveExtractor2.cancel();
    }
}

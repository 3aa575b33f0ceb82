/*
 * This is the cancel hook RomExtractFragment puts on its progress dialog once the service
 * connects; cancelling goes through the static ArchiveExtractor2.cancel() rather than the stored
 * service.
 */
package app.ui;

import com.syrolix.lib_classicboy.ExtractFilesService;

import app.archive.ArchiveExtractor2;
import app.dialog2.ProgressDialogWrapper;

/**
 * Callback for ProgressDialogWrapper to cancel extraction service.
 */
public class ExtractServiceCallback implements ProgressDialogWrapper.ProgressCancelListener {

    public final ExtractFilesService service;

    public ExtractServiceCallback(ExtractFilesService service){
        this.service = service;
    }

    @Override
    public void onCancel() {
        ArchiveExtractor2.cancel();
    }
}

/*
 * Cancel handler for a scan progress dialog. It stops any archive extraction through
 * ArchiveExtractor2.cancel() and sets the scan service's cancelled flag, which ScanFinishedChecker
 * reports.
 */
package app.ui;

import app.dialog2.ProgressDialogWrapper;
import app.archive.ArchiveExtractor2;

import com.syrolix.lib_classicboy.ScanRomsService;

public class ScanDoneCallback implements ProgressDialogWrapper.ProgressCancelListener {
    public final ScanRomsService service;

    public ScanDoneCallback(ScanRomsService service) {
        this.service = service;
    }

    @Override
    public void onCancel() {
        ScanRomsService service = this.service;
        ArchiveExtractor2.cancel();
        service.cancelled = true;
    }
}

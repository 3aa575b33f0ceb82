/*
 * Validator that returns true once the scan service's cancelled flag is set, as ScanDoneCallback
 * does on cancel.
 */
package app.ui;

import app.files.Validator;

import com.syrolix.lib_classicboy.ScanRomsService;

public class ScanFinishedChecker implements Validator {
    public final ScanRomsService service;

    public ScanFinishedChecker(ScanRomsService service) {
        this.service = service;
    }

    @Override
    public boolean validate() {
        return this.service.cancelled;
    }
}

/*
 * A Validator whose validate() returns true once the wrapped ROM search task is cancelled, so
 * callers can poll that state.
 */
package app.ui;

import app.files.Validator;

import com.syrolix.lib_classicboy.ScanRomsActivity;

public class RomScanCancelChecker implements Validator
{

	public final ScanRomsActivity.RomSearchTask task;

	public RomScanCancelChecker(ScanRomsActivity.RomSearchTask task)
	{
		this.task = task;
	}

	@Override
	public boolean validate()
	{
		return task.isCancelled();
	}

}

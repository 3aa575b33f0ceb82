package app.dialog2;

import android.content.DialogInterface;

import app.util.Logger;

public class ClearDialogDismissListener implements DialogInterface.OnDismissListener
{
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Object lock = Logger.lock;
		// Drops the global extractor dialog reference once that dialog is dismissed.
		DialogUtils.dialog = null;
	}
}

package app.dialog2;

import android.content.DialogInterface;

import app.util.Logger;

public class PasswordDismissListener implements DialogInterface.OnDismissListener
{
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Object lock = Logger.lock;
		// Drops the global reference to the dismissed password dialog.
		DialogUtils.dialog = null;
	}
}

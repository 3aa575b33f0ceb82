package app.dialog2;

import android.content.DialogInterface;


/**
 * Drops the shared DialogUtils.dialog reference once the dialog is dismissed.
 */
public class ResetDialogListener implements DialogInterface.OnDismissListener
{

	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		DialogUtils.dialog = null;
	}
}

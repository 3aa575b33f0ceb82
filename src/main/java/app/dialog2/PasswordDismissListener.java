/*
 * Clears the shared DialogUtils.dialog reference when its dialog is dismissed.
 */
package app.dialog2;

import android.content.DialogInterface;


public class PasswordDismissListener implements DialogInterface.OnDismissListener
{
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		DialogUtils.dialog = null;
	}
}

package app.settings;

import android.content.DialogInterface;

/**
 * A tapped option is passed to the dialog's callback and closes the list.
 */
public class OptionClickListener implements DialogInterface.OnClickListener {

	public final OptionListDialog optionDialog;

	public OptionClickListener(OptionListDialog optionDialog)
	{
		this.optionDialog = optionDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Buttons give negative values and only close the list.
		if (which >= 0 && optionDialog.callback != null)
			optionDialog.callback.onOptionSelected(which);
		dialog.dismiss();
	}
}

/*
 * Shows a list of strings from the fragment arguments and reports the tapped index, or -2 on
 * cancel, to the host activity's RadioSelectListener together with the caller's state id.
 * newInstance fills the STATE_* arguments that onCreateDialog reads.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** A basic radio button list dialog */
public class RadioSelectListDialog extends DialogFragment
{
	// Store instance variables
	public int stateId = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setRetainInstance(true);

		// Get values from bundle
		String title = getArguments().getString("STATE_TITLE");
		String[] arrayValues = getArguments().getStringArray("STATE_ARRAY");
		int checked = getArguments().getInt("STATE_CHECKED");
		stateId = getArguments().getInt("STATE_ID");

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			// which is the tapped item's index, counted from 0.
			public void onClick(DialogInterface dialog, int which)
			{
				if (getActivity() instanceof RadioSelectListener)
				{
					((RadioSelectListener) getActivity()).
					onRadioItemSelected(stateId, which);
				}
				else
				{
					Log.e("RadioSelectListDialog", "Activity doesn't implement DialogRadioSelectListener");
				}
				// Dismisses after every tap, so even in single-choice mode one tap both selects
				// and closes.
				dismiss();
			}
		};

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(title);
		// A default of 0 or more shows radio buttons with that item checked; a negative default
		// gives a plain list with nothing marked.
		if (checked >= 0)
			dialogBuilder.setSingleChoiceItems(arrayValues, checked, clickListener);
		else
			dialogBuilder.setItems(arrayValues, clickListener);
		dialogBuilder.setCancelable(true);

		return dialogBuilder.create();
	}

	@Override
	public void onDestroyView()
	{
		// Keep a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}


	/** Called when user cancels the dialog */
	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		if (getActivity() instanceof RadioSelectListener)
		{
			((RadioSelectListener) getActivity()).
			onRadioItemSelected(stateId, -2);
		}
		else
		{
			Log.e("RadioSelectListDialog", "Activity doesn't implement DialogRadioSelectListener");
		}
	}

	/** The activity that shows this dialog must implement this interface */
	public interface RadioSelectListener
	{
		/**
		 * selection is an item index from 0, or -2 when the dialog was cancelled.
		 */
		void onRadioItemSelected(int stateId, int selection);
	}
	
	/**
	 * defaultSelect is stored under STATE_CHECKED; pass a negative value for a plain list without
	 * radio buttons.
	 */
	public static RadioSelectListDialog newInstance(int id, String title, String[] itemsList, int defaultSelect)
	{
		RadioSelectListDialog stubFragment = new RadioSelectListDialog();
		Bundle args = new Bundle();
		args.putInt("STATE_ID", id);
		args.putString("STATE_TITLE", title);
		args.putStringArray("STATE_ARRAY", itemsList);
		args.putInt("STATE_CHECKED", defaultSelect);
		stubFragment.setArguments(args);
		return stubFragment;
	}
}

/*
 * Builds the issue report dialog, where the user picks what to attach: core settings, and a saved
 * state from the auto save or one of ten slots. The title, the initial attach flag and the report
 * id come from the fragment arguments. The game name and slot timestamps come from the host
 * EmuMenuActivity's emuConfig. The attach checkbox gates the other two checkboxes and the state
 * checkbox gates the slot spinner, and the state option is locked when
 * Extractor.checkFullVersionState() is false. OK, Cancel and back all report to the activity's
 * IssueReportListener.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.Extractor;
import app.core.CoreRegistry;
import app.settings.AppSettings;
import app.util.Logger;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuMenuActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Dialog for creating issue report */
public class IssueReportDialog extends DialogFragment
{
	public TextView gameNameView;
	public CheckBox coreSettingsCheck;
	public CheckBox stateCheck;
	public Spinner slotSpinner;
	/**
	 * Master option; its listener enables or disables the other two checkboxes and the spinner.
	 */
	public CheckBox attachDataCheck;

	// Store instance variables
	public int reportId = 0;
	public View contentView = null;

	/**
	 * Arguments must be set before the dialog is created, since onCreateDialog reads STATE_TITLE,
	 * STATE_CHECKED and STATE_ID from them.
	 */
	public IssueReportDialog()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setRetainInstance(true);

		// The host must be an EmuMenuActivity or this cast throws; its emuConfig supplies the game
		// path and the slot files.
		EmuMenuActivity activity = (EmuMenuActivity) getActivity();
		File gameFile = null;
		AppSettings config;
		if (activity != null)
			config = activity.emuConfig;
		else
			config = null;

		CoreRegistry cores = CoreRegistry.getInstance();

		// Get values from bundle
		String title = getArguments().getString("STATE_TITLE");
		boolean canAttach = getArguments().getBoolean("STATE_CHECKED");
		reportId = getArguments().getInt("STATE_ID");

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		contentView = View.inflate(getActivity(), R.layout.dialog_issue_report, null);
		contentView.findViewById(R.id.issueReportDataGroup);
		gameNameView = contentView.findViewById(R.id.issueReportSelectedGame);
		coreSettingsCheck = contentView.findViewById(R.id.issueReportCoreSettings);
		stateCheck = contentView.findViewById(R.id.issueReportGameState);
		slotSpinner = contentView.findViewById(R.id.issueReportGameSlots);
		attachDataCheck = contentView.findViewById(R.id.issueReportIfAttachData);

		// check game config
		if (config != null && !TextUtils.isEmpty(config.currentGamePath))
		{
			gameFile = new File(config.currentGamePath);
			attachDataCheck.setChecked(canAttach); // button click handler will enable other buttons
			gameNameView.setText(gameFile.getName());
		} else
		{
			attachDataCheck.setChecked(false);
			attachDataCheck.setEnabled(false);
			gameNameView.setVisibility(View.GONE);
		}

		// set defaults then disable and enable as needed
		coreSettingsCheck.setChecked(false);
		stateCheck.setChecked(false);
		slotSpinner.setEnabled(false);

		// The change listeners are attached only further down, so these initial enabled states are
		// set by hand to match what the attach listener would produce.
		if (!attachDataCheck.isChecked())
		{
			coreSettingsCheck.setEnabled(false);
			stateCheck.setEnabled(false);
		}

		// Without the full version, the state option is relabelled and locked off, and the attach
		// listener below leaves it disabled.
		if (!Extractor.checkFullVersionState())
		{
			String stateTitle = stateCheck.getText() + " (" + getString(R.string.appFullVersionState_title) + ")";
			stateCheck.setText(stateTitle);
			stateCheck.setChecked(false);
			stateCheck.setEnabled(false);
		}

		// setup button handlers
		attachDataCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				boolean checked = attachDataCheck.isChecked();

				// Re-checking attach re-enables the spinner only if a state was already chosen.
				if (isChecked)
				{
					coreSettingsCheck.setEnabled(true);
					if (Extractor.checkFullVersionState())
					{
						stateCheck.setEnabled(true);
						if (stateCheck.isChecked())
							slotSpinner.setEnabled(true);
						else
							slotSpinner.setEnabled(false);
					}
				} else
				{
					coreSettingsCheck.setEnabled(false);
					stateCheck.setEnabled(false);
					slotSpinner.setEnabled(false);
				}
			}
		});


		stateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				boolean checked = attachDataCheck.isChecked();

				if (isChecked)
				{
					slotSpinner.setEnabled(true);
				} else
				{
					slotSpinner.setEnabled(false);
				}
			}
		});

		// set  state selection
		ArrayList<String> slots = new ArrayList<>();
		slots.add(getString(R.string.dialog_issueReportAttachAutoSave));
		for (int i = 0; i < 10; ++i)
		{
			String slotName;
			if (i == 0)
				slotName = getString(R.string.quick_save_title);
			else
				slotName = getString(R.string.slot_title, i);

			String stateTime = "";
			// Slot status is filled in only when a game is loaded. An existing file shows its
			// modification time, a missing one shows the empty label, and a zero timestamp leaves
			// the parentheses blank.
			if (config != null && gameFile != null)
			{
				File slotFile = new File(config.getSlotPathRoot(cores.selectedIndex, i));
				if (slotFile.exists())
				{
					long timeStamp = slotFile.lastModified();
					if (timeStamp != 0)
					{
						Date date = new Date(timeStamp);
						DateFormat format = SimpleDateFormat.getDateTimeInstance();
						stateTime = format.format(date);
					}
				} else
				{
					stateTime = getString(R.string.slot_empty);
				}
			}

			slotName += " ( " + stateTime + " )";

			slots.add(slotName);
		}

		slotSpinner.setSelection(0);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, slots);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		slotSpinner.setAdapter(adapter);

		slotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4)
			{
				String value = adapter.getItem(p3);
			}

			@Override
			public void onNothingSelected(AdapterView<?> p1)
			{
			}
		});

		// The values are read whether or not their views are enabled, so attachState can be true
		// while attachData is false. which is -1 for OK and -2 for Cancel.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean attachData = attachDataCheck.isChecked();
				boolean attachCore = coreSettingsCheck.isChecked();
				boolean attachState = stateCheck.isChecked();
				int slotIndex = slotSpinner.getSelectedItemPosition();

				if (getActivity() instanceof IssueReportListener)
				{
					((IssueReportListener)getActivity()).onIssueReportClosed(reportId, which,
						attachData, attachCore, attachState, slotIndex);
				} else
				{
					Logger.log("CBLOG_ERROR", "Activity doesn't implement onIssueReportDialogClose");
				}
			}
		};

		dialog.setTitle(title);
		dialog.setView(contentView);
		dialog.setCancelable(true);
		dialog.setPositiveButton(getActivity().getString(android.R.string.ok), clickListener);
		dialog.setNegativeButton(getActivity().getString(android.R.string.cancel), clickListener);
		return dialog.create();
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
		if (getActivity() instanceof IssueReportListener)
		{
			((IssueReportListener)getActivity()).onIssueReportClosed(reportId, -2, false, false, false, 0);
		} else
		{
			Logger.log("CBLOG_ERROR", "Activity doesn't implement onIssueReportDialogClose");
		}
	}

	/** The activity that shows this dialog must implement this interface */
	public interface IssueReportListener
	{
		/**
		 * stateIndex is the spinner position, where 0 is the auto save and any p from 1 is slot p
		 * - 1.
		 */
		void onIssueReportClosed(int reportId, int result, boolean attachData,
			boolean attachCore, boolean attachState, int stateIndex);
	}
}

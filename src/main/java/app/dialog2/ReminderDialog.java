/*
 * Shows a retained message dialog with a checkbox, and reports the pressed button and the checkbox
 * state to the hosting activity through ReminderListener. newInstance stores id, title, message,
 * the checkbox label, its starting state and an optional neutral label as arguments. hideCheckbox
 * is a plain field that the caller sets before the dialog is built and that onSaveInstanceState
 * keeps. OK, Cancel, the optional neutral button and a cancel all call onReminderResult.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syrolix.classicboypro.R;

public class ReminderDialog extends DialogFragment {

    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_MESSAGE = "STATE_MESSAGE";
    private static final String STATE_CHECKBOX_TXT = "STATE_CHECKBOX_TXT";
    private static final String STATE_CHECKED = "STATE_CHECKED";
    private static final String STATE_ID = "STATE_ID";
    private static final String STATE_NEUTRAL = "STATE_NEUTRAL";
    private static final String STATE_HIDE_CHECKBOX = "STATE_HIDE_CHECKBOX";

    /**
     * Used as reminderId until onCreateDialog reads STATE_ID.
     */
    public static final int DEFAULT_ID = 0;
    public int reminderId = DEFAULT_ID;

    public View dialogView = null;
    public CheckBox reminderCheckBox;
    public boolean hideCheckbox;

    public static ReminderDialog newInstance(int id, String title, String neutral, String message, String checkbox, boolean checked) {
        final ReminderDialog dialog = new ReminderDialog();
        final Bundle args = new Bundle();
        args.putInt(STATE_ID, id);
        args.putBoolean(STATE_CHECKED, checked);
        args.putString(STATE_TITLE, title);
        args.putString(STATE_MESSAGE, message);
        args.putString(STATE_CHECKBOX_TXT, checkbox);
        // The label is stored only when given; a missing key reads back as null, and then no
        // neutral button is added.
        if (neutral != null) {
            args.putString(STATE_NEUTRAL, neutral);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        final String message = getArguments().getString(STATE_MESSAGE);
        final boolean checked = getArguments().getBoolean(STATE_CHECKED);
        final String checkbox = getArguments().getString(STATE_CHECKBOX_TXT);
        final String neutral = getArguments().getString(STATE_NEUTRAL);
        reminderId = getArguments().getInt(STATE_ID);
        // The saved value replaces the field only when state was saved, and getBoolean falls back
        // to the current field value when the key is absent.
        if (savedInstanceState != null) {
            hideCheckbox = savedInstanceState.getBoolean(STATE_HIDE_CHECKBOX, hideCheckbox);
        }

        /* Build the resulting dialog, and render the specified view. */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialogView = View.inflate(getActivity(), R.layout.dialog_reminder, null);
        reminderCheckBox = dialogView.findViewById(R.id.reminderchecked);
        reminderCheckBox.setChecked(checked);
        // hideCheckbox is not in the arguments; set it before the dialog is created. The retained
        // instance keeps it across configuration changes, and the saved state after the process
        // is killed.
        if (hideCheckbox) {
            reminderCheckBox.setVisibility(View.GONE);
        }
        // A null label keeps the checkbox text from the layout.
        if (checkbox != null) {
            reminderCheckBox.setText(checkbox);
        }

        TextView tv = dialogView.findViewById(R.id.textMessage);
        tv.setText(message);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, and the checkbox
                // state is read even when the checkbox is hidden.
                if (getActivity() instanceof ReminderListener) {
                    ((ReminderListener) getActivity()).onReminderResult(reminderId, which, reminderCheckBox.isChecked());
                } else {
                    Log.e("ReminderDialog", "Activity doesn't implement PromptReminderListener");
                }
            }
        };

        builder.setTitle(title);
        builder.setView(dialogView);
        builder.setCancelable(true); // false = touch outside dialog does nothing

        builder.setPositiveButton(getActivity().getString(android.R.string.ok), clickListener);
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), clickListener);
        if (neutral != null) {
            builder.setNeutralButton(neutral, clickListener);
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_HIDE_CHECKBOX, hideCheckbox);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported as BUTTON_NEGATIVE, the same code as the Cancel button, with the
        // current checkbox state.
        if (getActivity() instanceof ReminderListener) {
            ((ReminderListener) getActivity()).onReminderResult(reminderId, DialogInterface.BUTTON_NEGATIVE, reminderCheckBox.isChecked());
        } else {
            Log.e("ReminderDialog", "Activity doesn't implement PromptReminderListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Drop the dismiss message while the instance is retained
        Dialog dialog = getDialog();
        // This keeps the retained dialog from being dismissed when its view is destroyed on a
        // configuration change.
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * result is a DialogInterface button code, and checked is the checkbox state at that moment.
     */
    public interface ReminderListener {
        void onReminderResult(int reminderId, int result, boolean checked);
    }
}

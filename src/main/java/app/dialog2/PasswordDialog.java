/*
 * Asks for a password, and optionally a user name, in a retained dialog, and returns what was
 * typed to the hosting activity through PasswordListener. newInstance stores id, title, message
 * and the username flag as arguments. showNextCheckbox and nextChecked are plain fields that the
 * caller sets before the dialog is built. The OK, Cancel and cancel paths all call
 * onPasswordEntered; typed text is sent only on OK, and the reminder checkbox state is sent on
 * every path.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.syrolix.classicboypro.R;

public class PasswordDialog  extends DialogFragment {

    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_MESSAGE = "STATE_MESSAGE";
    private static final String STATE_USERNAME = "STATE_USERNAME";
    private static final String STATE_ID = "STATE_ID";

    /**
     * Read from STATE_ID in onCreateDialog and returned unchanged in every onPasswordEntered call.
     */
    public int requestId = 0;
    public EditText passwordField;
    public EditText usernameField;
    public CheckBox nextCheckBox;

    public View dialogView = null;
    /**
     * These are not stored in the arguments, and onCreateDialog reads them once, so they must be
     * set before it runs; the retained instance then keeps them across configuration changes.
     */
    public boolean showNextCheckbox = false;
    public boolean nextChecked;

    public static PasswordDialog newInstance(int id, String title, String message, boolean username) {
        final PasswordDialog dialog = new PasswordDialog();
        final Bundle args = new Bundle();
        args.putInt(STATE_ID, id);
        args.putString(STATE_TITLE, title);
        args.putString(STATE_MESSAGE, message);
        args.putBoolean(STATE_USERNAME, username);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        final String message = getArguments().getString(STATE_MESSAGE);
        // getBoolean yields false when the flag is absent, and false hides the user name field.
        final boolean username = getArguments().getBoolean(STATE_USERNAME);
        requestId = getArguments().getInt(STATE_ID);

        /* Build the resulting dialog, and render the specified view. */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        dialogView = View.inflate(getActivity(), R.layout.dialog_password, null);

        passwordField = (EditText)dialogView.findViewById(R.id.password);

        usernameField = (EditText)dialogView.findViewById(R.id.username);
        nextCheckBox = (CheckBox)dialogView.findViewById(R.id.reminderNext);

        TextView tv = dialogView.findViewById(R.id.textMessage);

        if (username) {
            usernameField.setVisibility(View.VISIBLE);
        } else {
            usernameField.setVisibility(View.GONE);
        }

        // The checkbox stays in the layout either way, so the listeners still read isChecked when
        // it is hidden; it then keeps whatever state the layout gives it.
        if (showNextCheckbox) {
            nextCheckBox.setVisibility(View.VISIBLE);
            nextCheckBox.setChecked(nextChecked);
        } else {
            nextCheckBox.setVisibility(View.GONE);
        }

        tv.setText(message);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Buttons other than OK send empty strings, and on OK user stays empty when no
                // user name was asked for.
                String user = "";
                String pass = "";
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (username) {
                        user = usernameField.getText().toString().trim();
                    }
                    // Both values are trimmed, so " abc " arrives as "abc".
                    pass = passwordField.getText().toString().trim();
                }

                if (getActivity() instanceof PasswordListener) {
                    ((PasswordListener) getActivity()).onPasswordEntered(requestId, which, user, pass, nextCheckBox.isChecked());
                } else {
                    Log.e("PasswordDialog", "Activity doesn't implement onPasswordListener");
                }
            }
        };

        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_vpn_key);
        builder.setView(dialogView);

        builder.setCancelable(true); // false = touch outside dialog does nothing
        builder.setPositiveButton(getActivity().getString(android.R.string.ok), clickListener);
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), clickListener);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported like the Cancel button, with BUTTON_NEGATIVE and empty strings, but
        // with the current checkbox state.
        if (getActivity() instanceof PasswordListener) {
            ((PasswordListener) getActivity()).onPasswordEntered(requestId, DialogInterface.BUTTON_NEGATIVE, "", "", nextCheckBox.isChecked());
        } else {
            Log.e("PasswordDialog", "Activity doesn't implement PasswordListener");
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
     * next carries the reminder checkbox state on every result, including cancels.
     */
    public interface PasswordListener {
        void onPasswordEntered(int requestId, int result, String user, String pass, boolean next);
    }
}

/*
 * Shows a one-button message dialog built from title, message and optional icon arguments,
 * retained across configuration changes, that reports nothing back to the activity.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class InfoDialog extends DialogFragment {
    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_MESSAGE = "STATE_MESSAGE";
    private static final String STATE_ICON = "STATE_ICON";
    private static final String STATE_ID = "STATE_ID";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        final String message = getArguments().getString(STATE_MESSAGE);
        // getInt yields 0 when STATE_ICON is absent, and 0 means no icon is set below.
        final int icon = getArguments().getInt(STATE_ICON);
        final int id = getArguments().getInt(STATE_ID);

        // The OK button needs no action because AlertDialog buttons close the dialog after their
        // listener returns.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do, the button only closes the dialog
            }
        };

        /* Build the resulting dialog. */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        if (icon != 0)
            builder.setIcon(icon);
        builder.setMessage(message);
        builder.setCancelable(true); // false = touch outside dialog does nothing

        builder.setPositiveButton(getActivity().getString(android.R.string.ok), clickListener);

        return builder.create();
    }

    /**
     * A cancel is ignored as well, so neither closing path of this dialog sends a result anywhere.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDestroyView() {
        // Drop the dismiss message while the instance is retained
        Dialog dialog = getDialog();
        // This keeps the retained dialog open when its view is destroyed on a configuration
        // change.
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}

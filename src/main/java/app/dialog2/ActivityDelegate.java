package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * OK dialog with a title, optional icon and message, and optional Cancel and neutral buttons; the
 * pressed button is reported to the activity through ConfirmListener.
 */
public class ActivityDelegate extends DialogFragment {
    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_MESSAGE = "STATE_MESSAGE";
    private static final String STATE_ICON = "STATE_ICON";
    private static final String STATE_ID = "STATE_ID";
    private static final String STATE_CANCEL = "STATE_CANCEL";
    private static final String STATE_NEUTRAL = "STATE_NEUTRAL";

    public int confirmId = 0;

    public static ActivityDelegate newInstance(int id, String title, String message) {
        return newInstance(id, title, message, 0, true, null);
    }

    public static ActivityDelegate newInstance(int id, String title, String message, int icon) {
        return newInstance(id, title, message, icon, true, null);
    }

    /**
     * icon 0 shows none; hasCancel adds the Cancel button; a null neutral adds no neutral button.
     */
    public static ActivityDelegate newInstance(int id, String title, String message, int icon, boolean hasCancel,
            String neutral) {
        final ActivityDelegate dialog = new ActivityDelegate();
        final Bundle args = new Bundle();
        args.putInt(STATE_ID, id);
        args.putString(STATE_TITLE, title);
        args.putString(STATE_MESSAGE, message);
        args.putInt(STATE_ICON, icon);
        args.putBoolean(STATE_CANCEL, hasCancel);
        args.putString(STATE_NEUTRAL, neutral);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        final String message = getArguments().getString(STATE_MESSAGE);
        final int icon = getArguments().getInt(STATE_ICON);
        final boolean hasCancel = getArguments().getBoolean(STATE_CANCEL);
        final String neutral = getArguments().getString(STATE_NEUTRAL);
        confirmId = getArguments().getInt(STATE_ID);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                report(which);
            }
        };

        /* Build the resulting dialog. */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        if (icon != 0)
            builder.setIcon(icon);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(getActivity().getString(android.R.string.ok), clickListener);
        if (hasCancel)
            builder.setNegativeButton(getActivity().getString(android.R.string.cancel), clickListener);
        if (neutral != null)
            builder.setNeutralButton(neutral, clickListener);

        return builder.create();
    }

    /**
     * Back or outside touch reports BUTTON_NEGATIVE, the same as Cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        report(DialogInterface.BUTTON_NEGATIVE);
    }

    public final void report(int which) {
        if (getActivity() instanceof ConfirmListener) {
            ((ConfirmListener) getActivity()).onConfirmResult(confirmId, which);
        } else {
            Log.e("ActivityDelegate", "Activity doesn't implement ConfirmListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Drop the dismiss message while the instance is retained
        Dialog dialog = getDialog();
        // Without this, tearing down the view of the retained fragment on a configuration change
        // would close its dialog too.
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    public interface ConfirmListener {
        /**
         * which is the DialogInterface.BUTTON_* constant of the button pressed.
         */
        void onConfirmResult(int id, int which);
    }
}

/*
 * Shows a checklist of items with OK and Cancel buttons and hands the final checked flags to the
 * hosting activity through MultiSelectListener. newInstance packs id, title, labels and a copy of
 * the checked flags into the arguments. onCreateDialog reads them back, and the list listener and
 * button listener share that one checked array. OK sends the edited array, while Cancel and a
 * cancel of the dialog send null with BUTTON_NEGATIVE.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.util.Utility;

public class MultiSelectListDialog extends DialogFragment {

    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_ARRAY = "STATE_ARRAY";
    private static final String STATE_CHECKED = "STATE_CHECKED";
    private static final String STATE_ID = "STATE_ID";

    /**
     * Copied from STATE_ID in onCreateDialog and passed to onMultiSelect unchanged.
     */
    public int requestId = 0;

    public static MultiSelectListDialog newInstance(int id, String title, CharSequence[] array, boolean[] checked) {
        final MultiSelectListDialog dialog = new MultiSelectListDialog();
        final Bundle args = new Bundle();
        args.putInt(STATE_ID, id);
        args.putString(STATE_TITLE, title);
        args.putCharSequenceArray(STATE_ARRAY, array);
        // Cloning leaves the caller's array untouched while the user toggles items; a null array
        // stays null.
        args.putBooleanArray(STATE_CHECKED, (checked != null) ? checked.clone() : null);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.setRetainInstance(true); // Retain dialog on configuration change.

        // Initialize state.
        final String title = getArguments().getString(STATE_TITLE);
        final CharSequence[] array = getArguments().getCharSequenceArray(STATE_ARRAY);
        // This array from the arguments is edited in place by the list listener and is the one
        // sent on OK.
        final boolean[] checked = getArguments().getBooleanArray(STATE_CHECKED);
        requestId = getArguments().getInt(STATE_ID);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the button code. The negative button sends null instead of the array,
                // so a null array tells the activity the choice was dropped.
                if (getActivity() instanceof MultiSelectListener) {
                    ((MultiSelectListener) getActivity()).onMultiSelect(requestId,
                            (which == DialogInterface.BUTTON_NEGATIVE) ? null : checked, which);
                } else {
                    Log.e("MultiSelectListDialog", "Activity doesn't implement DialogMultiSelectListener");
                }
            }
        };

        DialogInterface.OnMultiChoiceClickListener listListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Positions at or past the array length are ignored, so a labels array longer than
                // checked never writes out of range.
                if (isChecked) {
                    // If the user checked the item, mark it as selected
                    if (which < checked.length) {
                        checked[which] = true;
                    }
                } else {
                    // Else, clear its selection
                    if (which < checked.length) {
                        checked[which] = false;
                    }
                }
            }
        };

        // Build the resulting dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        // The same checked array sets the starting ticks and is then updated by listListener, so
        // on OK it holds the final state; for example, {true, false} becomes {true, true} after
        // ticking the second row.
        builder.setMultiChoiceItems(array, checked, listListener);
        builder.setCancelable(false);
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), buttonListener);
        builder.setPositiveButton(getActivity().getString(android.R.string.ok), buttonListener);

        AlertDialog dialog = builder.create();

        // Draws the platform dark horizontal divider between rows, Utility.dpToPx(activity, 2)
        // pixels high.
        ListView lv = dialog.getListView();
        Drawable d = getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_dark);
        lv.setDivider(d);
        int dividerH = Utility.dpToPx(getActivity(), 2);
        lv.setDividerHeight(dividerH);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports BUTTON_NEGATIVE with a null array, the same as the Cancel button.
        if (getActivity() instanceof MultiSelectListener) {
            ((MultiSelectListener) getActivity()).onMultiSelect(requestId, null, DialogInterface.BUTTON_NEGATIVE);
        } else {
            Log.e("RadioSelectListDialog", "Activity doesn't implement DialogRadioSelectListener");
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
     * array is the edited checked array on OK and null on Cancel; result is the DialogInterface
     * button code.
     */
    public interface MultiSelectListener {
        void onMultiSelect(int requestId, boolean[] array, int result);
    }
}

/*
 * Shows a list in which each ROM type from the arguments is a group, lets the user pick one core
 * per type, and reports the choice to the hosting activity. onCreateDialog builds the shared
 * selections map and types list and hands the map to CoreListAdapter. It also wires four RomCore
 * listeners, which read and change these public fields through their owner reference. When the
 * activity implements ConfirmListener, each of the three buttons and a cancel call onConfirm with
 * the request id, a button code and the same live map.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.files.RomTypes;
import app.files.RomTypes.RomType;
import app.ui2.CoreListAdapter;
import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfirmationDialog extends DialogFragment {

    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_TYPES = "STATE_TYPES";
    private static final String STATE_CORES = "STATE_CORES";
    private static final String STATE_ID = "STATE_ID";

    /**
     * Read from the STATE_ID argument in onCreateDialog and echoed back in every onConfirm call,
     * so the activity can tell which prompt answered; it is 0 until then.
     */
    public int requestId = 0;
    public View dialogView = null;
    public ExpandableListView listView;
    public CoreListAdapter adapter;

    /**
     * Maps each ROM type to its chosen core key, kept in argument order by LinkedHashMap.
     * RomCoreChildClickListener edits it in place, so onConfirm sees the latest picks.
     */
    public Map<RomType,String> selections;
    /**
     * Group order for the list: the child click, expand and collapse listeners look up a type by
     * its group position in this list.
     */
    public List<RomType> types;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        final Activity activity = getActivity();

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        requestId = getArguments().getInt(STATE_ID);

        // The two arrays are paired by index, so coreValues[i] is the starting core for
        // typeValues[i], and coreValues must be at least as long as typeValues.
        final String[] typeValues = getArguments().getStringArray(STATE_TYPES);
        final String[] coreValues = getArguments().getStringArray(STATE_CORES);

        // Map with recognized types and current core selection
        selections = new LinkedHashMap<>();
        types = new ArrayList<>();
        // Example: types {a, b} with cores {x, y} give selections {a→x, b→y} and types [a, b]. If
        // two ids map to the same RomType, the map keeps one entry holding the later core, while
        // types holds that type twice.
        for (int i = 0 ; i < typeValues.length; i++) {
            RomType type = RomTypes.fromId(typeValues[i]);
            String value = coreValues[i];
            selections.put(type, value);
            types.add(type);
        }

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is fetched once when the dialog is built and captured here. OK,
                // reset and Cancel all pass the same selections map, so the receiver must branch
                // on which.
                if (activity instanceof ConfirmListener) {
                    ((ConfirmListener)activity).onConfirm(requestId, which, selections);
                } else {
                    Log.e("ConfirmationDialog", "Activity doesn't implement PromptConfirmListener");
                }
            }
        };

        /* Build the resulting dialog, and render the specified view. */
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);

        dialogView = View.inflate(getActivity(), R.layout.dialog_rom_core_binding, null);
        listView = (ExpandableListView) dialogView.findViewById(R.id.romCoreListView);

        // The adapter gets the live selections map, so calling notifyDataSetChanged after an edit
        // shows the new pick.
        adapter = new CoreListAdapter(activity, selections);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new RomCoreChildClickListener(this));
        listView.setOnItemLongClickListener(new RomCoreItemLongClickListener(this));
        listView.setOnGroupExpandListener(new RomCoreGroupExpandListener(this));
        listView.setOnGroupCollapseListener(new RomCoreGroupCollapseListener(this));

        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setNegativeButton(activity.getString(android.R.string.cancel), clickListener);
        // The neutral button only carries the reset label and reports BUTTON_NEUTRAL; the dialog
        // itself clears no selection.
        builder.setNeutralButton(activity.getString(R.string.pathPreference_reset), clickListener);
        builder.setPositiveButton(activity.getString(android.R.string.ok), clickListener);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported as BUTTON_NEGATIVE, the same code as the Cancel button, together
        // with the current selections.
        if (getActivity() instanceof ConfirmListener) {
            ((ConfirmListener)getActivity()).onConfirm(requestId, DialogInterface.BUTTON_NEGATIVE, selections);
        } else {
            Log.e("ConfirmationDialog", "Activity doesn't implement PromptConfirmListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Drop the dismiss message while the instance is retained
        Dialog dialog = getDialog();
        // This keeps the retained dialog from being closed by its own dismiss message when the
        // view is torn down on a configuration change.
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Implemented by the hosting activity; pairings is the dialog's own selections map, passed as
     * is, not a copy.
     */
    public interface ConfirmListener {
        void onConfirm(int requestId, int result, Map<RomType, String> pairings);
    }
}

/*
 * Shows a menu resource as a tappable list in an alert dialog, sending the hosting activity one
 * callback to prepare the menu and another with the tapped item. newInstance stores the caller's
 * id, title and menu resource in the arguments, and onCreateDialog reads them back before building
 * anything. The menu is inflated through PopupMenuWrapper and handed to the activity before the
 * visible items are collected, so its changes show in the list. The cancelable flag is not in the
 * arguments, so it is kept in saved state instead.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui2.PopupMenuWrapper;
import app.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the visible items of a menu resource as a list. The activity can change the menu before
 * it is shown and gets the tapped item, both through MenuListener.
 */
public class MenuDialog extends DialogFragment {

    /**
     * These keys name values in the arguments bundle, except STATE_CANCELABLE, which is only
     * written to the saved state.
     */
    private static final String STATE_TITLE = "STATE_TITLE";
    private static final String STATE_MENU = "STATE_MENU";
    private static final String STATE_ID = "STATE_ID";
    private static final String STATE_CANCELABLE = "STATE_CANCELABLE";

    /**
     * Filled from the arguments in onCreateDialog and passed to both MenuListener calls, so one
     * activity can tell its dialogs apart.
     */
    public int menuId = 0;
    /** Set before showing: whether back and outside touches close the list. */
    public boolean cancelable;

    /**
     * The id comes back to the listener as menuId; set cancelable on the result before showing it,
     * since it is not stored here.
     */
    public static MenuDialog newInstance(int id, String title, int menuRes) {
        final MenuDialog dialog = new MenuDialog();
        final Bundle args = new Bundle();
        args.putInt(STATE_ID, id);
        args.putString(STATE_TITLE, title);
        args.putInt(STATE_MENU, menuRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); /* Retain dialog on configuration change. */

        /* Initialize state. */
        final String title = getArguments().getString(STATE_TITLE);
        final int menuRes = getArguments().getInt(STATE_MENU);
        menuId = getArguments().getInt(STATE_ID);
        // A saved value wins; with no saved value the field keeps whatever the caller set.
        if (savedInstanceState != null) {
            cancelable = savedInstanceState.getBoolean(STATE_CANCELABLE, cancelable);
        }

        PopupMenuWrapper wrapper = new PopupMenuWrapper(getActivity(), menuRes);
        // Without a listener the menu is listed exactly as inflated, and taps are ignored.
        if (getActivity() instanceof MenuListener) {
            ((MenuListener) getActivity()).onPrepareMenu(menuId, wrapper);
        } else {
            Log.e("MenuDialog", "Activity doesn't implement MenuListener");
        }

        // Only visible items are listed, in menu order.
        Menu menu = wrapper.getMenu();
        // items and titles are filled together, so a list position indexes both the title shown
        // and the MenuItem returned on a tap.
        final List<MenuItem> items = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
                titles.add(item.getTitle());
            }
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.select_dialog_item, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // Rows are recycled, so the drawable is set on every call; a null icon clears one
                // left from an earlier row.
                Drawable icon = items.get(position).getIcon();
                if (icon != null) {
                    // Icons are drawn as a 32 dp square, 8 dp from the text.
                    int size = Utility.dpToPx(getContext(), 32);
                    icon.setBounds(0, 0, size, size);
                }
                textView.setCompoundDrawables(icon, null, null, null);
                textView.setCompoundDrawablePadding(Utility.dpToPx(getContext(), 8));
                return view;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List rows report their position, while the cancel button reports
                // DialogInterface.BUTTON_NEGATIVE (-2); the sign check lets cancel just close
                // without a callback.
                if (which >= 0 && getActivity() instanceof MenuListener) {
                    MenuItem item = items.get(which);
                    ((MenuListener) getActivity()).onMenuItemClick(menuId, item, item.getItemId(), which);
                }
            }
        };

        /* Build the resulting dialog. */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setAdapter(adapter, clickListener);
        builder.setNegativeButton(getActivity().getString(android.R.string.cancel), clickListener);
        // This fragment setting, not the builder, decides whether back and outside touches close
        // the dialog.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored here because newInstance does not put it in the arguments.
        outState.putBoolean(STATE_CANCELABLE, cancelable);
    }

    @Override
    public void onDestroyView() {
        // Drop the dismiss message while the instance is retained
        Dialog dialog = getDialog();
        // The check matters only while the instance is retained, when the same fragment outlives
        // its dialog's view.
        if ((dialog != null) && (getRetainInstance()))
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Implemented by the activity that hosts the dialog; each call gets the id given to
     * newInstance.
     */
    public interface MenuListener {
        /** Called before the list is built; items may be removed, added or hidden. */
        void onPrepareMenu(int menuId, PopupMenuWrapper menu);

        /** itemId is item.getItemId(); position is the row in the list. */
        void onMenuItemClick(int menuId, MenuItem item, int itemId, int position);
    }
}

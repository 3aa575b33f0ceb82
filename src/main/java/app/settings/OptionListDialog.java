package app.settings;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Single-choice list of the options of one cheat. The caller puts the items into builder and
 * attaches OptionClickListener and OptionLongClickListener; the chosen position goes to callback.
 */
public class OptionListDialog {

	public final Context context;
	public final String[] items;
	public final Callback callback;
	public final AlertDialog.Builder builder;

	public interface Callback {
		void onOptionSelected(int which);
	}

	public OptionListDialog(Context context, String title, String[] items, Callback callback)
	{
		this.context = context;
		this.items = items;
		this.callback = callback;
		this.builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setNegativeButton(android.R.string.cancel, null);
	}
}

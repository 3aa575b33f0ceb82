package app.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * A long press shows the whole text of the option, which the list row may cut short.
 */
public class OptionLongClickListener implements AdapterView.OnItemLongClickListener {

	public final OptionListDialog optionDialog;

	public OptionLongClickListener(OptionListDialog optionDialog)
	{
		this.optionDialog = optionDialog;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position < 0 || position >= optionDialog.items.length)
			return false;
		Toast.makeText(optionDialog.context, optionDialog.items[position], Toast.LENGTH_LONG).show();
		return true;
	}
}

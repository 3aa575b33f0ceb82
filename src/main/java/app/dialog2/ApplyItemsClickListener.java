package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.Globals.ApplyCallback;
import app.input.controller.InputDispatcher;

import java.util.ArrayList;

public class ApplyItemsClickListener implements DialogInterface.OnClickListener
{
	public final ArrayList items;
	public final ApplyCallback callback;
	
	public ApplyItemsClickListener(ArrayList items, ApplyCallback callback)
	{
		this.items = items;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Every element must be an InputDispatcher or this unchecked cast throws; listeners are
		// cleared before onApply runs.
		for(InputDispatcher dispatcher : (ArrayList<InputDispatcher>) items)
			dispatcher.clearListeners();
		
		callback.onApply(0, 0, which);
	}
}

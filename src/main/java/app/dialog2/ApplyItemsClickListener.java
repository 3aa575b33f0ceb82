package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils.BindingCallback;
import app.input.controller.InputDispatcher;

import java.util.ArrayList;

public class ApplyItemsClickListener implements DialogInterface.OnClickListener
{
	public final ArrayList items;
	public final BindingCallback callback;
	
	public ApplyItemsClickListener(ArrayList items, BindingCallback callback)
	{
		this.items = items;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Every element must be an InputDispatcher or this unchecked cast throws; listeners are
		// cleared before onBindingResult runs.
		for(InputDispatcher dispatcher : (ArrayList<InputDispatcher>) items)
			dispatcher.clearListeners();
		
		callback.onBindingResult(0, 0, which);
	}
}

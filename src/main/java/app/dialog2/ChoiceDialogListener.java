/*
 * Captures the first key or strongest axis from any device as a binding. Every dispatcher in items
 * loses its listeners, the callback gets the key code and device, and DialogUtils.dialog is
 * dismissed.
 */
package app.dialog2;

import app.input.controller.InputDispatcher;

import java.util.ArrayList;

public class ChoiceDialogListener implements InputDispatcher.Listener
{
	public final ArrayList items;
	public final DialogUtils.BindingCallback callback;

	public ChoiceDialogListener(ArrayList items, DialogUtils.BindingCallback callback)
	{
		this.items = items;
		this.callback = callback;
	}

	@Override
	public boolean onKey(int keyCode, float value, int device)
	{
		// A key code of 0, or a value at or below 0.5, is ignored, but the event is still
		// consumed.
		if (keyCode != 0 && value > 0.5f)
		{
			for (Object o : items)
			{
				((InputDispatcher) o).clearListeners();
			}

			callback.onBindingResult(keyCode, device, -1);
			DialogUtils.dialog.dismiss();
		}

		return true;
	}

	@Override
	public boolean onMotion(int device, float radius, int index, int hatX, int hatY, int keyCode,
		int action)
	{
		return true;
	}

	@Override
	public void onAxes(int[] axes, float[] values, int device)
	{
		// Only positive values count, so when every axis is at or below 0, onKey receives code 0
		// and ignores it.
		float max = 0;
		int axis = 0;

		for (int i = 0; i < axes.length; i++)
		{
			if (values[i] > max)
			{
				max = values[i];
				axis = axes[i];
			}
		}

		onKey(axis, max, device);
	}
}

/*
 * Handles the buttons of the gesture mapping dialog. Positive binds the activity's pending gesture
 * id to the callback's index, neutral unbinds that index, and negative does nothing. After either
 * change, the mapper's serialized bindings are stored under appConfig.selectedIndex and the
 * activity's summaries are refreshed.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.core.touch.layout.ActivityIndexCallback;

import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;

public class GestureMapClickListener implements DialogInterface.OnClickListener
{
	public final DialogUtils.IndexCallback target;

	public GestureMapClickListener(DialogUtils.IndexCallback clickListener)
	{
		this.target = clickListener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		// The target must be an ActivityIndexCallback, or this cast throws on the first click.
		ActivityIndexCallback callback = (ActivityIndexCallback) target;
		// -2: negative button, -1: positive button, others: neutral button
		if (which != -2)
		{
			if (which == -1)
			{
				GestureMapActivity activity = callback.activity;
				int gesture = activity.pendingIndex;
				// An id outside 1 to 16 skips the bind, but the map is still saved and the
				// summaries are still refreshed.
				if (gesture > 0 && gesture <= 16)
				{
					activity.inputMapper.bind(gesture, callback.index);
				}
			} else
			{
				callback.activity.inputMapper.unbind(callback.index);
			}
			// Positive and neutral both save the whole serialized map under the selected core index, then
			// refresh.
			GestureMapActivity activity = callback.activity;
			activity.prefs.setGestureCustomMap(activity.appConfig.selectedIndex, activity.inputMapper.serializeBindings());
			GestureMapActivity.refreshSummaries(callback.activity);
		}
	}
}

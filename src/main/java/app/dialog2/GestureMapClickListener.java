package app.dialog2;

import android.content.DialogInterface;

import app.core.touch.layout.ActivityIndexCallback;

import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;

/**
 * Applies the dialog result to the gesture map of the activity held by an ActivityIndexCallback
 * target.
 */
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
		ActivityIndexCallback callback = (ActivityIndexCallback) target;
		// -2: negative button, -1: positive button, others: neutral button
		if (which != -2)
		{
			if (which == -1)
			{
				GestureMapActivity activity = callback.activity;
				int gesture = activity.selectedGesture;
				// Only gestures 1 to 16 are stored; any other selection saves the map unchanged.
				if (gesture > 0 && gesture <= 16)
				{
					activity.gestureMap.setGesture(gesture, callback.index);
				}
			} else
			{
				callback.activity.gestureMap.clearGesture(callback.index);
			}
			// Positive and neutral both save the whole serialized map under the profile name, then
			// refresh.
			GestureMapActivity activity = callback.activity;
			activity.settings.saveGestureMap(activity.profile.name, activity.gestureMap.serialize());
			GestureMapActivity.refresh(callback.activity);
		}
	}
}

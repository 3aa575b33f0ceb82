/*
 * Acts as the touch callback while a gesture is being captured, and only direction changes do real
 * work. Each one reads the last button id from the shared GestureState. Ids above 8 become a
 * gesture name shown as the message of DialogUtils.dialog, and the id is stored as the activity's
 * pendingIndex, which GestureMapClickListener binds on a positive click. The other callbacks
 * either do nothing or pass this listener and their arguments to InputEventStubs.
 */
package app.dialog2;

import android.content.Context;

import app.core.touch.GamepadTouchHandler;
import app.core.touch.InputEventStubs;
import app.core.touch.layout.ActivityIndexCallback;
import app.core.touch.layout.GestureState;

import com.syrolix.classicboypro.R;

public class GestureNameListener implements GamepadTouchHandler.TouchCallback
{
	public final GestureState host;
	public final Context context;
	public final CharSequence prefix;
	public final DialogUtils.IndexCallback target;

	public GestureNameListener(GestureState host, Context context, CharSequence prefix, DialogUtils.IndexCallback clickListener)
	{
		this.host = host;
		this.context = context;
		this.prefix = prefix;
		this.target = clickListener;
	}

	@Override
	public void onTouchStart(int pointerId, int action)
	{

	}

	@Override
	public void onButtonChanged(int pointerId, boolean visible)
	{
		InputEventStubs.notifyVisibility(this, pointerId, visible);
	}

	@Override
	public boolean onStickTouch(int pointerId, int action, int gestureId)
	{
		return InputEventStubs.consumeGesture(this, pointerId, action, gestureId);
	}

	@Override
	public void onTouchEnd(int pointerId, int action, int gestureId)
	{
		InputEventStubs.notifyGesture(this, pointerId, action, gestureId);
	}

	@Override
	public void onDirectionsChanged(boolean[] directions)
	{
		int gestureId = host.lastButton;

		// gesture names start after the first 8 ids
		if (gestureId > 8)
		{
			String[] gestures = context.getResources().getStringArray(R.array.gestureNames);
			// Ids from 9 upward index gestureNames from 0, so id 9 gives the first name and id 12
			// the fourth; the prefix is put in front.
			String gestureText = prefix + gestures[gestureId - 8 - 1];
			// DialogUtils.dialog must still be set here. The id is also recorded as selectedGesture so
			// that a positive click in GestureMapClickListener can store it; that listener accepts
			// only ids 1 to 16.
			DialogUtils.dialog.setMessage(gestureText);
			((ActivityIndexCallback)target).activity.pendingIndex = gestureId;
		}
	}

	@Override
	public void onButtonEvent(boolean pressed, int keyCode)
	{
	}

	@Override
	public void onOffsetChanged(float offsetX, float offsetY)
	{
	}
}

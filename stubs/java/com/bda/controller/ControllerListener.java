// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the members
// the app calls.
package com.bda.controller;

public interface ControllerListener
{
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}

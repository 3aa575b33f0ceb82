// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the members
// the app calls. Nothing creates one, since no controller connects.
package com.bda.controller;

public final class KeyEvent
{
	public static final int ACTION_DOWN = 0;

	private final int mControllerId;
	private final int mAction;
	private final int mKeyCode;

	public KeyEvent(int controllerId, int action, int keyCode)
	{
		mControllerId = controllerId;
		mAction = action;
		mKeyCode = keyCode;
	}

	public int getControllerId()
	{
		return mControllerId;
	}

	public int getAction()
	{
		return mAction;
	}

	public int getKeyCode()
	{
		return mKeyCode;
	}
}

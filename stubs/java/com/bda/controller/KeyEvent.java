// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the members
// the app calls. Nothing creates one, since no controller connects.
package com.bda.controller;

public final class KeyEvent
{
	public static final int ACTION_DOWN = 0;

	private int mControllerId;
	private int mAction;
	private int mKeyCode;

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

// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the members
// the app calls. Nothing creates one, since no controller connects.
package com.bda.controller;

import android.util.SparseArray;

public final class MotionEvent
{
	private int mControllerId;
	private SparseArray<Float> mAxes;

	public int getControllerId()
	{
		return mControllerId;
	}

	public float getAxisValue(int axis)
	{
		Float value = mAxes.get(axis);
		return value != null ? value : 0f;
	}
}

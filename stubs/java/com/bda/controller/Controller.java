// Stand-in for the MOGA controller SDK (com.bda.controller), which is not served: only the members
// the app calls. No controller service is ever bound, so no controller connects and no listener
// is ever called.
package com.bda.controller;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

public final class Controller
{
	// Read by reflection in FileUtil.rebindMogaController; no service connection exists here.
	private boolean mIsBound = false;
	private ServiceConnection mServiceConnection = null;
	private ControllerListener mListener = null;
	private Handler mHandler = null;

	private Controller(Context context)
	{
	}

	public static Controller getInstance(Context context)
	{
		return new Controller(context);
	}

	public boolean init()
	{
		return false;
	}

	public void setListener(ControllerListener listener, Handler handler)
	{
		mListener = listener;
		mHandler = handler;
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void exit()
	{
		mListener = null;
		mHandler = null;
	}
}

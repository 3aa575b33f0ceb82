/*
 * Builds a diagnostic screen that sends one view's input through a list of dispatchers and
 * registers itself as the listener of each. It then shows the device, the last key and the moved
 * axis slots in three text views. Every key line is also appended to buttonLog. That log survives
 * recreation through the saved-instance bundle and is handed to LogActivity as the "controllerLog"
 * extra. When mogaAModeEnabled is set, a Controller is created whose onPause, onResume and exit
 * follow the activity lifecycle.
 */
package com.syrolix.lib_classicboy.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.FileUtil;
import app.core.touch.BluetoothKeyMapper;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.input.controller.GenericMotionHandler;
import app.input.controller.InputDispatcher;
import app.input.controller.KeyInputHandler;
import app.settings.AppConfig;
import app.settings.AppData;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.LogActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Controller diagnostics: shows what the app's input handlers make of each key and stick event
 * (the same handlers the game and the mapping dialogs use), and keeps a log of the key events that
 * the "Button log" button opens in LogActivity.
 */
public class InputDebugActivity extends AppCompatActivity implements InputDispatcher.Listener
{
	public AppConfig appSettings;
	public Controller controller = null;
	public List<InputDispatcher> dispatchers;
	public TextView deviceText;
	public TextView keyText;
	public TextView axesText;
	/**
	 * One newline-terminated line per onKey call, in arrival order; saved in onSaveInstanceState
	 * and restored in onCreate under the same bundle key.
	 */
	public StringBuilder buttonLog = new StringBuilder();

	@Override
	public void attachBaseContext(Context newBase)
	{
		if (LocaleWrapper.isEnabled())
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		else
			super.attachBaseContext(newBase);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appSettings = AppConfig.getInstance();
		BluetoothKeyMapper.hasICadeConnected(this);

		setTitle(R.string.inputDebug_title);
		setContentView(R.layout.input_debug_activity);
		deviceText = (TextView) findViewById(R.id.inputDebugDevice);
		keyText = (TextView) findViewById(R.id.inputDebugKey);
		axesText = (TextView) findViewById(R.id.inputDebugAxes);
		// Restoring here keeps the log across a rotation; the "" default covers a bundle that
		// lacks the key.
		if (savedInstanceState != null)
			buttonLog.append(savedInstanceState.getString("BUNDLE_KEY_BUTTON_LOG", ""));

		// Back stays with the system, so the screen can be left with a controller too.
		List<Integer> ignoredKeys = new ArrayList<Integer>();
		ignoredKeys.add(KeyEvent.KEYCODE_BACK);
		View inputView = findViewById(R.id.inputDebugView);
		dispatchers = new ArrayList<InputDispatcher>();
		// The key handler is always present; the motion handler depends on the AppData version
		// flag, and the controller listener on the setting below.
		dispatchers.add(new KeyInputHandler(inputView, 1, ignoredKeys));
		if (AppData.isHoneycombMr1OrLater)
			dispatchers.add(new GenericMotionHandler(inputView));
		if (appSettings.mogaAModeEnabled)
		{
			controller = Controller.getInstance(this);
			// The controller is rebound before its listener is built, so the listener wraps the
			// rebound instance.
			FileUtil.rebindMogaController(controller, this);
			dispatchers.add(new ControllerInputListener(inputView, controller));
		}
		// Registration runs after every dispatcher is created, so each one, whichever branches
		// ran, reports to this activity.
		for (InputDispatcher dispatcher : dispatchers)
			dispatcher.addListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("BUNDLE_KEY_BUTTON_LOG", buttonLog.toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy()
	{
		DialogUtils.dismissAll();
		// Listeners are cleared before the controller exits and before super.onDestroy, so no
		// dispatcher still holds this activity as a listener once it is destroyed.
		for (InputDispatcher dispatcher : dispatchers)
			dispatcher.clearListeners();
		if (controller != null)
			controller.exit();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (controller != null)
			controller.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (controller != null)
			controller.onResume();
	}

	public void onButtonLogClick(View v)
	{
		Intent intent = new Intent(this, LogActivity.class);
		intent.putExtra("controllerLog", buttonLog.toString());
		startActivity(intent);
	}

	public final String describeDevice(int deviceId)
	{
		String name = InputDispatcher.getDeviceName(deviceId);
		// A device with no name shows as "?", e.g. id 5 gives "? (5)".
		return (name == null ? "?" : name) + " (" + deviceId + ")";
	}

	@Override
	public boolean onKey(int keyCode, float value, int deviceId)
	{
		// value is 1 for a press and 0 for a release; packed analog keys give the strength.
		String line = String.format(Locale.US, "%s  %s (%d)  %.2f", describeDevice(deviceId),
			KeyEvent.keyCodeToString(keyCode), keyCode, value);
		deviceText.setText(describeDevice(deviceId));
		keyText.setText(line);
		// The log gets exactly the line shown in keyText, so the LogActivity view matches the
		// screen.
		buttonLog.append(line).append('\n');
		return true;
	}

	@Override
	public void onAxes(int[] axes, float[] values, int deviceId)
	{
		// Each axis has a slot per direction; only the slots that are moved are listed.
		StringBuilder text = new StringBuilder();
		// The loop stops at the shorter of the two arrays; values at or below 0.01 count as not
		// moved.
		for (int i = 0; i < axes.length && i < values.length; i++)
		{
			if (values[i] > 0.01f)
			{
				int axis = InputDispatcher.toAxisIndex(axes[i]);
				// If toAxisIndex gives 0 for a negative slot at 0.5, this adds "AXIS_X-  0.50".
				text.append(String.format(Locale.US, "%s%s  %.2f\n", MotionEvent.axisToString(axis),
					InputDispatcher.isNegativeSlot(axes[i]) ? "-" : "+", values[i]));
			}
		}
		deviceText.setText(describeDevice(deviceId));
		// With nothing moved the builder is empty, which clears the axes view.
		axesText.setText(text);
	}

	@Override
	public boolean onMotion(int action, float pressure, int x, int y, int delta, int xRel, int yRel)
	{
		// Pointer motion is not displayed; false is returned for every motion event.
		return false;
	}
}

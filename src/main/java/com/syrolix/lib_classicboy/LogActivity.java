/*
 * Shows a controller log text, received as the intent extra "controllerLog", in a full-screen text
 * view, and saves it to a file the user names inside the app's data directory. Export asks for a
 * file name and, if the file exists, asks for confirmation before overwriting it, and then saveLog
 * writes the text. When MOGA mode is on, a MOGA controller is bound and follows resume, pause and
 * destroy.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.FileUtil;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.IOException;

/**
 * Shows a log text passed by intent, mainly data about controller inputs, and exports it to a file.
 */
public class LogActivity extends AppCompatActivity {
	
	public AppConfig settings;
	public AppData emulatorHelper = null;
	public AppSettings prefs = null;
	
	public Controller controller = null;
	public String logText;

	@Override
	public void attachBaseContext(Context newBase) {
		if (LocaleWrapper.isEnabled()) {
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = AppConfig.getInstance();
		// Controller binding depends on MOGA mode; otherwise controller stays null and every later
		// use skips it.
		if (settings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			// Initialize MOGA controller input
			new ControllerInputListener(null, controller);
		}
		
		emulatorHelper = new AppData(this);
		prefs = new AppSettings(this, emulatorHelper);
		
		setTitle(getString(R.string.controllerDebug_buttonLog));
		
		setContentView(R.layout.log_activity);
		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		TextView text = (TextView) findViewById(R.id.TextView01);

		// The extra may be absent, in which case logText is null and the view shows nothing.
		logText = getIntent().getStringExtra("controllerLog");
		text.setText(logText);
	}

	@Override
	public void onDestroy() {
		// Any input or confirm dialogs still open are closed before the activity goes away.
		DialogUtils.dismissAll();

		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) {
			controller.onPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Click handler that asks for a file name, with a dialog that cannot be cancelled; the text is
	 * written only after the positive button and, for an existing file, a second confirmation.
	 */
	public void onButtonExportClick(View v) {
		final CharSequence title = getText(R.string.menuItem_fileSave);
		final CharSequence message = null;	// no additional message
		final CharSequence prompt = getText(R.string.hintFileSave);
		final int mode = 1;
		boolean cancelable = false;
		DialogUtils.showTextInput(this, title, message, prompt, mode, cancelable, new DialogUtils.TextInputCallback() {
			@Override
			public void onInput(CharSequence enteredText, int which) {
				// Other buttons close the dialog without saving.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					final String fileName = enteredText.toString();
					// The entered name is joined to prefs.dataDir with a slash, so a name like
					// "log.txt" becomes dataDir/log.txt.
					final File target = new File(new StringBuilder().append(prefs.dataDir).append("/").append(fileName).toString());

					// An existing file is overwritten only if the user confirms; declining leaves
					// it unchanged.
					if (target.exists()) {
						final String overwriteTitle = getString(R.string.confirm_title);
						final String overwriteMsg = getString(R.string.confirmOverwriteFile_message, fileName);
						DialogUtils.showConfirmDialog(LogActivity.this, overwriteTitle, overwriteMsg, new DialogUtils.ActionCallback() {
							@Override
							public void onConfirm() {
								saveLog(LogActivity.this, target);
							}
						});
					}
					else {
						saveLog(LogActivity.this, target);
					}
				}
			}
		});
	}

	/**
	 * Static so that both dialog callbacks can save with the activity passed in, reading its
	 * logText.
	 */
	public static void saveLog(LogActivity activity, File target) {
		String errorPrefix = "InputMapActivity";
		try {
			// The saving toast is shown before the write, so a failed write is followed by a
			// second, error toast.
			Messages.showToast(activity, activity.getString(R.string.toast_savingFile, target.getName()));
			FileUtil.writeText(target, activity.logText);

		} catch (IOException e) {	// includes FileNotFoundException
			Log.e(errorPrefix, "Error saving profile: ", e);
			Messages.showToast(activity, activity.getString(R.string.toast_fileWriteError, new Object[0]));
		}
	}

}

/*
 * Lets the user bind physical controller keys to one player's emulated pad buttons and special
 * functions, and keeps those bindings in settings. onCreate reads the player number, parses that
 * player's stored binding string into inputMap, and loads the skin images. It then builds
 * drawableMap for pad buttons and specialIcons for hotkeys. configurePreferences turns those two
 * maps into one clickable preference per id and records each key in prefKeyToId. A click opens a
 * binding dialog through onPreferenceClick, while menu presets replace every binding at once
 * through applyProfile, which stores the result and calls refreshSummaries. saveProfile writes the
 * bindings and two tuning values to a text file.
 */
package com.syrolix.lib_classicboy.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.ui.DeviceInfoUtils;
import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.core.touch.BluetoothKeyMapper;
import app.core.touch.ClearDismissListener;
import app.core.touch.InputBindingListener;
import app.core.touch.MappingValueListener;
import app.core.touch.ProfileApplyListener;
import app.core.touch.ProfileFileListener;
import app.core.touch.ResetDismissListener;
import app.core.touch.SaveProfileListener;
import app.core.touch.TurboValueListener;
import app.input.controller.ControllerInputListener;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.Sprite;
import app.ui2.Messages;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.dialog.BaseActivity;
import app.util.LocaleWrapper;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.CompatibleListPreference;
import com.syrolix.lib_classicboy.preference.PathPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InputMapActivity extends BaseActivity implements
		androidx.preference.Preference.OnPreferenceClickListener
{
	/**
	 * Maps each button or function id to the suffix of its preference key. Ids 0 to 25 are pad
	 * controls and ids 26 to 40 are special functions. Ids 29, 33 and 36 have no entry here.
	 */
	public static final SparseArray<String> keyNames = new SparseArray<>();

	public List<Integer> playerIds;
	/**
	 * Player number, 1-based and 1 by default. It selects the stored binding string and the
	 * per-player preference keys. Player 1 also ignores the skin's right-analog and trigger lock
	 * flags.
	 */
	public int playerIndex;
	/**
	 * Has one slot per pad id from 0 to 25. Only ids 0 to 3 and 16 to 25 get file names, so the
	 * face and shoulder slots stay null.
	 */
	public Drawable[] buttonDrawables;
	public Sprite[] buttonImages;
	public Sprite dpadImages;
	public Sprite analogImages; //this contains left analog directions and right analog directions if available
	public ControllerSkin imageSet;
	/**
	 * SparseArray keeps its keys sorted, so the game-input preferences appear in ascending id
	 * order.
	 */
	public SparseArray<Drawable> drawableMap; // all layout Drawables mapped to ids
	/**
	 * Its key set decides which special-function preferences exist. An id with a key name but no
	 * icon, such as 32, gets no preference.
	 */
	public SparseIntArray specialIcons; // click-able special hotkey drawables
	public SparseArray<String> labels; // button names

	public boolean hasRightAnalog;
	public boolean hasTriggers;
	public String[] buttonFileNames;

	public CoreRegistry gameSettings;
	public AppConfig appSettings;
	public AppData inputSettings = null;
	public AppSettings mappingPaths = null;
	public PreferenceGroup mappingGroup = null;
	/**
	 * Built in configurePreferences and read by onPreferenceClick and refreshSummaries. It stays
	 * null if configurePreferences returns early.
	 */
	public HashMap<String, Integer> prefKeyToId;

	/**
	 * Holds the bindings in memory. parseBindings replaces them all, and serializeBindings gives
	 * back the string form that is stored and saved.
	 */
	public final ControllerPresetMap inputMap = new ControllerPresetMap();

	public Controller controller = null;
	/**
	 * Only the most recent info dialog is kept, and onDestroy dismisses it.
	 */
	public AlertDialog infoDialog;

	static
	{
		keyNames.put(0, "inputDirDigitalUp");
		keyNames.put(1, "inputDirDigitalDown");
		keyNames.put(2, "inputDirDigitalLeft");
		keyNames.put(3, "inputDirDigitalRight");
		keyNames.put(4, "inputFunStart");
		keyNames.put(5, "inputFunSelect");
		keyNames.put(6, "inputButtonCtrl1");
		keyNames.put(7, "inputButtonCtrl2");
		keyNames.put(8, "inputButtonCtrl3");
		keyNames.put(9, "inputButtonCtrl4");
		keyNames.put(10, "inputButtonCtrl5");
		keyNames.put(11, "inputButtonCtrl6");
		keyNames.put(12, "inputShoulderL1");
		keyNames.put(13, "inputShoulderR1");
		keyNames.put(14, "inputShoulderL2");
		keyNames.put(15, "inputShoulderR2");
		keyNames.put(16, "inputDirAnalogUp");
		keyNames.put(17, "inputDirAnalogDown");
		keyNames.put(18, "inputDirAnalogLeft");
		keyNames.put(19, "inputDirAnalogRight");
		keyNames.put(20, "inputDirRightAnalogUp");
		keyNames.put(21, "inputDirRightAnalogDown");
		keyNames.put(22, "inputDirRightAnalogLeft");
		keyNames.put(23, "inputDirRightAnalogRight");
		keyNames.put(24, "inputTriggerLeft");
		keyNames.put(25, "inputTriggerRight");
		// From here on the ids are hotkeys, which onPreferenceClick shows with a resource icon
		// instead of a skin image.
		keyNames.put(26, "specialFunctionGameShark");
		keyNames.put(27, "specialFunctionSaveSlot");
		keyNames.put(28, "specialFunctionLoadSlot");
		keyNames.put(30, "specialFunctionStop");
		keyNames.put(31, "specialFunctionPause");
		keyNames.put(32, "specialFunctionFastForward");
		keyNames.put(34, "specialFunctionSpeedUp");
		keyNames.put(35, "specialFunctionSpeedDown");
		keyNames.put(37, "specialFunctionBack");
		keyNames.put(38, "specialFunctionMenu");
		keyNames.put(39, "specialFunctionSolarInc");
		keyNames.put(40, "specialFunctionSolarDec");
	}

	/**
	 * Wraps the base context through LocaleWrapper when it is enabled, before any resource or
	 * string is read through this activity.
	 */
	@Override
	public void attachBaseContext(Context newBase)
	{
		if (LocaleWrapper.isEnabled())
		{
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		}
		else
		{
			super.attachBaseContext(newBase);
		}
	}

	/**
	 * Writes four lines: the serialized bindings, the deadzone percent (0 to 20 in its picker),
	 * the sensitivity percent (50 to 200), and the literal marker "ver2". For example: bindings,
	 * then 5, then 100, then ver2. The "saving" toast is shown before the write, so a failed write
	 * shows it followed by the error toast.
	 */
	public static void saveProfile(InputMapActivity activity, File file)
	{
		try
		{
			// show feedback message
			Messages.showToast(activity, activity.getString(R.string.toast_savingFile, file.getName()));

			// Both tuning values are read for the currently selected core index and this
			// activity's player.
			String contents = activity.inputMap.serializeBindings() +
					"\n" +
					activity.mappingPaths.getMappedInt(activity.gameSettings.selectedIndex, activity.playerIndex) +
					"\n" +
					activity.mappingPaths.getMappedInt100(activity.gameSettings.selectedIndex, activity.playerIndex) +
					"\nver2";

			FileUtil.writeText(file, contents);
		}
		catch (IOException e)
		{
			Log.e("InputMapActivity", "Error saving profile: ", e);
			Messages.showToast(activity, activity.getString(R.string.toast_fileWriteError, new Object[0]));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned ahead of super.onCreate, so the flag is already true for anything the base
		// class does while it is being created.
		settingsMode = true;
		super.onCreate(savedInstanceState);

		// load app and game settings
		appSettings = AppConfig.getInstance();
		gameSettings = CoreRegistry.getInstance();

		// The MOGA path runs only in that mode. Otherwise controller stays null, which the
		// lifecycle methods check for and the binding dialog receives as is.
		if (appSettings.mogaAModeEnabled)
		{
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			// attach an input listener to the controller
			new ControllerInputListener(null, controller);
		}

		BluetoothKeyMapper.hasICadeConnected(this);

		inputSettings = new AppData(this);
		mappingPaths = new AppSettings(this, inputSettings);
		// Makes sure the directory that the load chooser opens exists. The return value of mkdirs
		// is not checked.
		new File(mappingPaths.controllerDir).mkdirs(); // auto-create controller file directory

		final Bundle extras = getIntent().getExtras();
		// Player 1 is used when there are no extras or when the extra is missing.
		int extraPlayerIndex = 1;
		if (extras != null)
		{
			extraPlayerIndex = extras.getInt("com.syrolix.classicboy.EXTRA_PLAYER", 1);
		}

		playerIndex = extraPlayerIndex;
		// Uses the same value just stored in playerIndex, so the bindings loaded belong to the
		// player shown in the title.
		inputMap.parseBindings(mappingPaths.getInputMapValue(gameSettings.selectedIndex, extraPlayerIndex));
		playerIds = mappingPaths.hiddenButtonIds;

		buttonDrawables = new Drawable[26];
		for (int i = 0; i < buttonDrawables.length; i++)
		{
			buttonDrawables[i] = null;
		}

		buttonFileNames = new String[26];
		for (int i = 0; i < buttonFileNames.length; i++)
		{
			buttonFileNames[i] = null;
		}

		// Only the directional and trigger ids load images from files. The face buttons 4 to 15
		// take theirs from the layout's buttonImages further down.
		buttonFileNames[0] = "dir_digital_up";
		buttonFileNames[1] = "dir_digital_down";
		buttonFileNames[2] = "dir_digital_left";
		buttonFileNames[3] = "dir_digital_right";

		buttonFileNames[16] = "dir_analog_up";
		buttonFileNames[17] = "dir_analog_down";
		buttonFileNames[18] = "dir_analog_left";
		buttonFileNames[19] = "dir_analog_right";

		// The right analog ids 20 to 23 reuse the left analog image files.
		buttonFileNames[20] = "dir_analog_up";
		buttonFileNames[21] = "dir_analog_down";
		buttonFileNames[22] = "dir_analog_left";
		buttonFileNames[23] = "dir_analog_right";

		buttonFileNames[24] = "trigger_analog_l";
		buttonFileNames[25] = "trigger_analog_r";

		// construct path to skin folder
		String imagePath = inputSettings.controllerImagesPath + "/" +
				mappingPaths.touchscreenStyle;

		// load button images
		for (int i = 0; i < buttonDrawables.length; i++)
		{
			// An exception for one image is swallowed and leaves that slot null. That id then maps
			// to a null drawable in drawableMap and shows no icon.
			try
			{
				if (buttonFileNames[i] == null)
				{
					continue;
				}

				app.util.Sprite sprite = new app.util.Sprite(
					getResources(),
					imagePath + "/" + buttonFileNames[i] + ".png",
					true);

				sprite.setScale(1.0f);
				if (sprite.drawable != null)
				{
					buttonDrawables[i] = sprite.drawable;
				}
			}
			catch (Exception ignored) { }
		}

		// The entries and values arrays are paired by index. Each value must parse as an int, and
		// entries must be at least as long as values, or creation throws.
		final String[] dialogLabels = getResources().getStringArray(R.array.inputMenuActivity_entries);
		String[] dialogValues = getResources().getStringArray(R.array.inputMenuActivity_values);
		labels = new SparseArray<>();
		for (int i = 0; i < dialogValues.length; i++)
		{
			labels.put(Integer.parseInt(dialogValues[i]), dialogLabels[i]);
		}

		// Uses the selected style when the touchscreen is enabled, and the default style
		// otherwise.
		String styleId = mappingPaths.touchscreenEnabled ? mappingPaths.touchscreenStyleSelected : mappingPaths.touchscreenStyle;

		imageSet = new ControllerSkin(this.getResources(), styleId, mappingPaths.touchscreenAlpha, 1, 0, true);
		imageSet.load(mappingPaths.getFullIniPath(), inputSettings.controllerImagesPath, null, mappingPaths.isPortrait());
		buttonImages = imageSet.createButtonLabels(1.0f);
		analogImages = imageSet.createAnalogLabel(1.0f);
		dpadImages = imageSet.createDigitalLabel(1.0f);
		// For example, player 2 with the right analog locked gets false. Player 1 gets true
		// whenever the layout makes the right analog available. hasTriggers follows the same rule.
		hasRightAnalog = !(playerIndex != 1 && imageSet.rightAnalogLocked) && imageSet.rightAnalogAvailable;
		hasTriggers = !(playerIndex != 1 && imageSet.triggersLocked) && imageSet.triggersAvailable;

		// map each available button id to its drawable
		drawableMap = new SparseArray<>();

		// Analog directions are listed only when the layout has an analog image. The right-stick
		// ids also need hasRightAnalog.
		if (analogImages != null)
		{
			drawableMap.put(16, buttonDrawables[16]);
			drawableMap.put(17, buttonDrawables[17]);
			drawableMap.put(18, buttonDrawables[18]);
			drawableMap.put(19, buttonDrawables[19]);

			if (hasRightAnalog)
			{
				drawableMap.put(20, buttonDrawables[20]);
				drawableMap.put(21, buttonDrawables[21]);
				drawableMap.put(22, buttonDrawables[22]);
				drawableMap.put(23, buttonDrawables[23]);
			}
		}

		if (dpadImages != null)
		{
			drawableMap.put(0, buttonDrawables[0]);
			drawableMap.put(1, buttonDrawables[1]);
			drawableMap.put(2, buttonDrawables[2]);
			drawableMap.put(3, buttonDrawables[3]);
		}

		// The index is the button id. Index 20 is skipped so the right-analog-up entry put above
		// is not replaced. For any other index, put overwrites an earlier drawable with the same
		// id.
		for (int i = 0; i < buttonImages.length; i++)
		{
			if (buttonImages[i] == null || i == 20)
			{
				continue;
			}

			drawableMap.put(i, buttonImages[i].view.drawable);
		}

		if (hasTriggers)
		{
			drawableMap.put(24, buttonDrawables[24]);
			drawableMap.put(25, buttonDrawables[25]);
		}

		specialIcons = new SparseIntArray();
		// The solar ids 39 and 40 are offered only for cores flagged hasCheat. The other seven
		// hotkeys are always offered.
		if (gameSettings.getSelectedCore().hasCheat)
		{
			specialIcons.put(39, R.drawable.ic_brightness_high);
			specialIcons.put(40, R.drawable.ic_brightness_medium);
		}
		specialIcons.put(26, R.drawable.ic_input_gameshark);
		specialIcons.put(27, R.drawable.ic_save_slot);
		specialIcons.put(28, R.drawable.ic_load_slot);
		specialIcons.put(30, R.drawable.ic_stop);
		specialIcons.put(31, R.drawable.ic_pause);
		specialIcons.put(37, R.drawable.ic_back);
		specialIcons.put(38, R.drawable.ic_menu);

		// setup title
		setTitle(mappingPaths.getLocalizedString(gameSettings.getSelectedTitle()) + " " + getResources().getString(R.string.inputMapActivity_title, playerIndex));

		// open the default preferences and load the preference screen
		PreferenceManager.getDefaultSharedPreferences(this);
		// configurePreferences reads drawableMap, specialIcons, labels and inputMap, so all of
		// them are filled before the preference screen is loaded here.
		loadPreferences(null, R.xml.preferences_emu_input);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.input_map_activity, menu);

		// With the switch on, the key has the form coreId + "_InputMapCustomEnabled" + player,
		// such as "gb_InputMapCustomEnabled2". It defaults to true and is written on every toggle.
		if (appSettings.settingsSwitchEnabled)
		{
			final SwitchCompat toggle = (SwitchCompat) menu.findItem(R.id.toggleSwitch).getActionView();
			final String key = mappingPaths.coreId + "_InputMapCustomEnabled" + playerIndex;
			toggle.setChecked(mappingPaths.getBooleanPref(key, true));
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					isChecked = toggle.isChecked();
					mappingPaths.setBooleanPref(key, isChecked);
				}
			});
		}
		else
		{
			menu.removeItem(R.id.toggleSwitch);
		}

		// The axis info item needs Honeycomb MR1 or later. The OUYA preset item is always hidden.
		menu.findItem(R.id.menuItem_axisInfo).setVisible(AppData.isHoneycombMr1OrLater);
		menu.findItem(R.id.menuItem_ouya).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		// Closes the dialogs first, then releases the controller and the skin images, and only
		// then lets the base class finish.
		if (infoDialog != null)
		{
			infoDialog.dismiss();
		}

		DialogUtils.dismissAll();

		if (controller != null)
		{
			controller.exit();
		}

		if (imageSet != null)
		{
			imageSet.reset();
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (controller != null)
		{
			controller.onPause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (controller != null)
		{
			controller.onResume();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Every preset item goes through applyProfile, which asks for confirmation first. An empty
		// string means unmap all: the empty map is parsed and stored.
		if (itemId == R.id.menuItem_unmapAll)
		{
			applyProfile("", item.getTitle());
		}
		else if (itemId == R.id.menuItem_default)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("DEFAULT"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_ouya)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("OUYA"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_n64Adapter)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("N64"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_ps3)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("PS3"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_xbox360)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("XBOX360"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_xperiaPlay)
		{
			applyProfile(mappingPaths.getSelectedDefaultInputMap("XPERIA"), item.getTitle());
		}
		else if (itemId == R.id.menuItem_load)
		{
			// Opens the chooser at controllerDir, which onCreate creates. ProfileFileListener
			// handles the file that is picked.
			DialogUtils.showFileChooser(this,
				getText(R.string.menuItem_fileLoad), null,
				new File(mappingPaths.controllerDir), null,
				new ProfileFileListener(this)
			);
		}
		else if (itemId == R.id.menuItem_save)
		{
			// SaveProfileListener receives the entered name as plain text input.
			DialogUtils.showTextInput(this,
				getText(R.string.menuItem_fileSave), null,
				getText(R.string.hintFileSave), InputType.TYPE_CLASS_TEXT,
				false, new SaveProfileListener(this)
			);
		}
		else if (itemId == R.id.menuItem_deadzone)
		{
			// direction deadzone dialog
			DialogUtils.showNumberPicker(this,
				getText(R.string.menuItem_deadzone),
				"%1$d %%", mappingPaths.getMappedInt(gameSettings.selectedIndex, playerIndex),
				0,
				20,
				new MappingValueListener(this)
			);
		}
		else if (itemId == R.id.menuItem_sensitivity)
		{
			// sensitivity percent dialog
			DialogUtils.showNumberPicker(this,
				getText(R.string.menuItem_sensitivity),
				"%1$d %%", mappingPaths.getMappedInt100(gameSettings.selectedIndex, playerIndex),
				50, 200, new TurboValueListener(this));
		}
		else if (itemId == R.id.menuItem_axisInfo)
		{
			// axis info dialog
			String title = getString(R.string.menuItem_axisInfo);
			String message = DeviceInfoUtils.describeInputDevices();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			// Replaces any earlier info dialog reference, so onDestroy dismisses only the newest
			// one.
			infoDialog = builder.create();
			infoDialog.setOnDismissListener(new ClearDismissListener(this));
			infoDialog.show();
		}
		else if (itemId == R.id.menuItem_controllerInfo)
		{
			// controller info dialog
			String title = getString(R.string.menuItem_controllerInfo);
			String message = DeviceInfoUtils.describeMotionDevices();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			infoDialog = builder.create();
			infoDialog.setOnDismissListener(new ResetDismissListener(this));
			infoDialog.show();
		}
		else if (itemId == R.id.menuItem_controllerDiagnostics)
		{
			Intent intent = new Intent(this, InputDebugActivity.class);
			startActivity(intent);
		}
		else if (itemId == R.id.menuItem_exit)
		{
			finish();
		}
		else if (itemId == R.id.menuItem_gamepadDefault)
		{
			// Builds the same message that applyProfile builds for the DEFAULT map. Confirmation
			// goes to ProfileApplyListener instead of the inline callback.
			String inputMapValue = mappingPaths.getSelectedDefaultInputMap("DEFAULT");
			CharSequence profileName = item.getTitle();
			String message = TextUtils.isEmpty(inputMapValue) ?
				getString(R.string.confirmUnmapAll_message, getTitle()) :
				getString(R.string.confirmLoadProfile_message, profileName, getTitle());
			DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title),
				message, new ProfileApplyListener(this, inputMapValue)
			);
		}
		else // other menu items do not need handling
		{
			// Handled items return true. Only unknown items reach the base class.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onPreferenceClick(androidx.preference.Preference preference)
	{
		String key = preference.getKey();
		// A preference without a title is ignored, but the click is still reported as consumed.
		if (preference.getTitle() != null)
		{
			// Unboxing throws NullPointerException if the key was never registered in
			// configurePreferences. Only the per-button and per-special-function preferences built
			// there may route clicks here.
			int id = prefKeyToId.get(key);
			String title = getString(R.string.inputMapActivity_popupMessage1);
			String message = getString(R.string.inputMapActivity_popupMessage2, inputMap.describeKeys(id));
			String neutralButtonLabel = getString(R.string.inputMapActivity_popupUnmap);
			int iconId = 0;
			ArrayList<Drawable> drawables = null;
			// Ids below 26 show their skin drawable, which may be null. Ids 26 to 40 show a
			// resource icon, and SparseIntArray.get gives 0 for an id with no icon. Larger ids
			// show neither.
			if (id < 26)
			{
				drawables = new ArrayList<>();
				drawables.add(drawableMap.get(id));
			}
			else if (id < 41)
			{
				iconId = specialIcons.get(id);
			}
			// InputBindingListener is tied to this id and receives the outcome of the dialog.
			DialogUtils.showBindingDialog(this, id, controller, preference.getTitle(), title, message,
				neutralButtonLabel, null, drawables, iconId, new InputBindingListener(this, id)
			);
		}
		return true;
	}

	@Override
	public void configurePreferences(String rootKey)
	{
		// Without the mapping screen nothing is built, and prefKeyToId stays null.
		mappingGroup = (PreferenceGroup) preferenceScreen.findPreference("screenEmuInputMapping");

		if (mappingGroup == null)
		{
			return;
		}

		prefKeyToId = new HashMap<>();

		androidx.preference.Preference categoryGameInput = preferenceScreen.findPreference("categoryEmuGameInput");
		// instanceof already rejects null, so the null test adds nothing to the check.
		if (categoryGameInput instanceof PreferenceGroup && categoryGameInput != null)
		{
			PreferenceGroup preferenceGroup = (PreferenceGroup) categoryGameInput;
			// Both categories are emptied and refilled, so calling this again rebuilds them rather
			// than adding duplicates.
			preferenceGroup.removeAll();
			preferenceGroup.setOrderingAsAdded(true);
			for (int i = 0, max = drawableMap.size(); i < max; i++)
			{
				int id = drawableMap.keyAt(i);
				String label = labels.get(id);
				// For a coreId of "gb" and id 6, the key is "gb_inputButtonCtrl1". The same key
				// goes into prefKeyToId so clicks and refreshes can find the id.
				String key = mappingPaths.coreId + "_" + keyNames.get(id);
				prefKeyToId.put(key, id);
				Drawable drawable = drawableMap.get(id);
				// Only bitmap icons are scaled, to a 30dp square. Any other drawable is used as
				// is, and a null image stays null.
				if (drawable instanceof BitmapDrawable)
				{
					Bitmap b = ((BitmapDrawable) drawable).getBitmap();
					int size = Utility.dpToPx(this, 30);
					Bitmap scaledIcon = Bitmap.createScaledBitmap(b, size, size, true);
					drawable = new BitmapDrawable(getResources(), scaledIcon);
				}
				// An id with no bound keys shows the shared "unmapped" text instead of an empty
				// summary.
				String summary = inputMap.describeKeys(id);
				if (TextUtils.isEmpty(summary))
				{
					summary = getString(R.string.input_unmapping);
				}
				androidx.preference.Preference inputMapOne = new androidx.preference.Preference(this);
				inputMapOne.setKey(key);
				if (AppData.isHoneycombOrLater)
				{
					inputMapOne.setIcon(drawable);
				}
				inputMapOne.setTitle(label);
				inputMapOne.setSummary(summary);
				inputMapOne.setSelectable(true);
				preferenceGroup.addPreference(inputMapOne);

				// bind listeners so everything is ready for preference 'onClick' override
				androidx.preference.Preference inputMapPref = preferenceScreen.findPreference(key); // find loaded preference
				if (inputMapPref != null)
				{
					inputMapPref.setOnPreferenceClickListener(this);
				}
			}
		}

		androidx.preference.Preference categorySpecialFunction = preferenceScreen.findPreference("categoryEmuSpecialFunction");
		if (categorySpecialFunction instanceof PreferenceGroup && categorySpecialFunction != null)
		{
			// add a preference for each special function in 'specialIcons'
			PreferenceGroup preferenceGroup = (PreferenceGroup) categorySpecialFunction;
			preferenceGroup.removeAll();
			preferenceGroup.setOrderingAsAdded(true);
			for (int i = 0, max = specialIcons.size(); i < max; i++)
			{
				int id = specialIcons.keyAt(i);
				String label = labels.get(id);
				String key = mappingPaths.coreId + "_" + keyNames.get(id);
				prefKeyToId.put(key, id);
				int iconId = specialIcons.get(id);
				String summary = inputMap.describeKeys(id);
				if (TextUtils.isEmpty(summary))
				{
					summary = getString(R.string.input_unmapping);
				}
				androidx.preference.Preference inputMapOne = new androidx.preference.Preference(this);
				inputMapOne.setKey(key);
				if (AppData.isHoneycombOrLater)
				{
					inputMapOne.setIcon(iconId);
				}
				inputMapOne.setTitle(label);
				inputMapOne.setSummary(summary);
				inputMapOne.setSelectable(true);
				preferenceGroup.addPreference(inputMapOne);

				// bind listeners so everything is ready for preference 'onClick' override
				androidx.preference.Preference inputMapPref = preferenceScreen.findPreference(key); // find loaded preference
				if (inputMapPref != null)
				{
					inputMapPref.setOnPreferenceClickListener(this);
				}
			}
		}

		// The XML parser only supplies an AttributeSet for building the custom preferences, and it
		// is closed after the last one is added. The accessories category is created if the screen
		// does not have one.
		if (gameSettings.isSelectedN64())
		{
			XmlResourceParser parser = getResources().getXml(R.xml.preferences_emu_advanced);
			AttributeSet attrs = Xml.asAttributeSet(parser);

			PreferenceCategory categoryAccessories = (PreferenceCategory) mappingGroup.findPreference("categoryEmuAccessories");
			if (categoryAccessories == null)
			{
				categoryAccessories = new PreferenceCategory(this);
				categoryAccessories.setKey("categoryEmuAccessories");
				categoryAccessories.setTitle(getString(R.string.category_accessory));
				mappingGroup.addPreference(categoryAccessories);
			}

			// Keys are per player, for example "inputPakTypeNew2" for player 2.
			String pakTypeKey = "inputPakTypeNew" + playerIndex;
			CompatibleListPreference pakType = new CompatibleListPreference(this, attrs);
			pakType.setKey(pakTypeKey);
			pakType.setTitle(getString(R.string.menuItem_paks));
			pakType.setDialogTitle(getString(R.string.menuItem_paks));
			pakType.setSummary(getString(R.string.selectedValue));
			if (AppData.isHoneycombOrLater)
			{
				pakType.setIcon(R.drawable.ic_controller_paks);
			}

			Resources resources = getResources();
			CharSequence[] pakEntries = resources.getTextArray(R.array.pakType_entries);
			CharSequence[] pakValues = resources.getTextArray(R.array.pakType_values);
			String pakDefault = getString(R.string.pakType_default);
			// getStringSafe returns the stored value or the default. A value equal to the default
			// is written back, so the key exists in storage even on the first visit.
			String pakValue = mappingPaths.getStringSafe(pakTypeKey, pakDefault);
			// explicitly set if not set
			if (pakValue.equals(pakDefault))
			{
				mappingPaths.setStringPref(pakTypeKey, pakValue);
			}
			pakType.setPersistent(true);
			pakType.setEntries(pakEntries);
			pakType.setEntryValues(pakValues);
			pakType.setValue(pakValue);
			categoryAccessories.addPreference(pakType);

			PathPreference transferpakRom = new PathPreference(this, attrs);
			String transferpakRomKey = "transferPakRom" + playerIndex;
			transferpakRom.setKey(transferpakRomKey);
			transferpakRom.setTitle(getString(R.string.menuItem_paks_transfer, getString(R.string.menuItem_paks_transfer_rom)));
			// The core's data subdirectory is the default for both transfer pak paths, ROM and
			// RAM.
			String defaultData = gameSettings.getSelectedSubDirectory(this, "data");
			transferpakRom.attach(this, mappingPaths);
			transferpakRom.defaultPath = defaultData;
			if (AppData.isHoneycombOrLater)
			{
				transferpakRom.setIcon(R.drawable.ic_controller_paks);
			}
			transferpakRom.setPersistent(true);
			transferpakRom.pickerMode = 2;
			String romValue = mappingPaths.getStringSafe(transferpakRomKey, defaultData);
			// explicitly set if not set
			if (romValue.equals(defaultData))
			{
				mappingPaths.setStringPref(transferpakRomKey, romValue);
			}
			transferpakRom.setValue(romValue);
			transferpakRom.setSummary(romValue);
			categoryAccessories.addPreference(transferpakRom);

			PathPreference transferpakRam = new PathPreference(this, attrs);
			String transferpakRamKey = "transferPakRam" + playerIndex;
			transferpakRam.setKey(transferpakRamKey);
			transferpakRam.setTitle(getString(R.string.menuItem_paks_transfer, getString(R.string.menuItem_paks_transfer_ram)));
			transferpakRam.attach(this, mappingPaths);
			transferpakRam.defaultPath = defaultData;
			if (AppData.isHoneycombOrLater)
			{
				transferpakRam.setIcon(R.drawable.ic_controller_paks);
			}
			transferpakRam.setPersistent(true);
			transferpakRam.pickerMode = 2;
			String ramValue = mappingPaths.getStringSafe(transferpakRamKey, defaultData);
			// explicitly set if not set
			if (ramValue.equals(defaultData))
			{
				mappingPaths.setStringPref(transferpakRamKey, ramValue);
			}
			transferpakRam.setValue(ramValue);
			transferpakRam.setSummary(ramValue);
			categoryAccessories.addPreference(transferpakRam);
			parser.close();
		}
	}

	/**
	 * The message depends on the input: an empty value gives the unmap-all text, and anything else
	 * names the profile. Cancelling changes nothing. On confirm, the re-serialized form of the
	 * parsed map is stored, not the raw input, and then the summaries are refreshed.
	 */
	public final void applyProfile(final String inputMapValue, CharSequence profileName)
	{
		String message = TextUtils.isEmpty(inputMapValue) ?
			getString(R.string.confirmUnmapAll_message, getTitle()) :
			getString(R.string.confirmLoadProfile_message, profileName, getTitle());
		DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title),
			message, new DialogUtils.ActionCallback()
			{
				@Override
				public void onConfirm()
				{
					inputMap.parseBindings(inputMapValue);
					mappingPaths.setInputMapString(
						gameSettings.selectedIndex, playerIndex, inputMap.serializeBindings()
					);
					refreshSummaries();
				}
			}
		);
	}

	/**
	 * Requires prefKeyToId to have been built by configurePreferences. The keys come from a
	 * HashMap, so the update order is arbitrary, but each row is set on its own.
	 */
	public final void refreshSummaries()
	{
		// update summaries for all buttons
		for (String name : prefKeyToId.keySet())
		{
			// Only keys whose preference can still be found are updated. Empty bindings show the
			// same "unmapped" text that configurePreferences uses.
			androidx.preference.Preference pref = findPreference(name);
			if (pref != null)
			{
				String summary = inputMap.describeKeys(prefKeyToId.get(name));
				if (!TextUtils.isEmpty(summary))
				{
					pref.setSummary(summary);
				}
				else
				{
					pref.setSummary(pref.getContext().getString(R.string.input_unmapping));
				}
			}
		}
	}
}

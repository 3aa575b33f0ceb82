/*
 * Builds a settings screen for one emulator core that lists its touchscreen controller buttons
 * and, for each, shows which touch gestures are bound to it. onCreate parses the saved gesture
 * bindings into inputMapper, loads the controller skin to get its button sprites, and keeps their
 * icons in iconDrawables and their labels in entryLabels before loading the preference XML.
 * configurePreferences then adds one preference per icon and records its key and input code in
 * prefKeyToCode. A click opens a dialog whose sample area captures a touch gesture, with
 * ActivityIndexCallback carrying that input code.
 */
package com.syrolix.lib_classicboy.controllers.mapping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.core.touch.GamepadTouchHandler;
import app.input.controller.ControllerInputListener;
import app.core.touch.layout.ActivityIndexCallback;
import app.core.touch.layout.ActivityNameCallback;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.GestureState;
import app.core.touch.layout.Sprite;
import app.dialog.BaseActivity;
import app.dialog2.DialogUtils;
import app.dialog2.DismissClearListener;
import app.dialog2.GestureMapClickListener;
import app.dialog2.GestureNameListener;
import app.gl.AbiUtils;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.util.HashMap;

/**
 * Handles clicks on the mapping preferences and, between onResume and onPause only, changes to the
 * default shared preferences.
 */
public class GestureMapActivity extends BaseActivity implements
	Preference.OnPreferenceClickListener,	// for handling preference onClick
	SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Supplies selectedIndex, which chooses the gesture map to load and reset, and the core title.
   */
  public CoreRegistry appConfig;
  public AppData controllerHelper = null;
  public AppSettings prefs = null;
  public AppConfig settings;
  /**
   * Stays null unless MOGA mode is enabled, so every lifecycle call on it is null-checked.
   */
  public Controller controller = null;

  // Graphics and Input for Touchscreen Controller renderer
  public ControllerSkin layoutBuilder;
  /**
   * Holds the bindings parsed in onCreate; each summary comes from its describeGestures for one
   * input code.
   */
  public final ControllerPresetMap inputMapper = new ControllerPresetMap();
  public SparseArray<String> entryLabels;
  /**
   * Keys are sprite indices from mappingTable, and the same numbers serve as input codes for
   * entryLabels and inputNames.
   */
  public SparseArray<Drawable> iconDrawables;
  public Sprite[] mappingTable;
  
  // We need the Preference to make modifications
  public Preference layoutPreference;

  // Gesture Mapping target preference key -> input code
  public HashMap<String, Integer> prefKeyToCode;
  /**
   * Set back to -1 each time a mapping dialog is opened.
   */
  public int pendingIndex = -1;

  /**
   * Swaps in the wrapped context before super.attachBaseContext, so later resource lookups go
   * through the wrapped one when LocaleWrapper is enabled.
   */
  @Override
  public void attachBaseContext(Context base) {
    if (LocaleWrapper.isEnabled()) {
        base = LocaleWrapper.wrap(base);
    }
    super.attachBaseContext(base);
  }
  
  /**
   * Gives the name part of each preference key per input code, for codes 4 to 15. For example code
   * 6 gives "<coreId>_gesture_inputButtonCtrl1". For a code without an entry, get returns null,
   * which string concatenation writes as "null".
   */
  public static final SparseArray<String> inputNames;
  static {
    inputNames = new SparseArray<String>();
    inputNames.put(4,		"inputFunStart");
    inputNames.put(5,	"inputFunSelect");
    inputNames.put(6, 			"inputButtonCtrl1");
    inputNames.put(7, 			"inputButtonCtrl2");
    inputNames.put(8, 			"inputButtonCtrl3");
    inputNames.put(9, 			"inputButtonCtrl4");
    inputNames.put(10, 			"inputButtonCtrl5");
    inputNames.put(11, 			"inputButtonCtrl6");
    inputNames.put(12, 			"inputShoulderL1");
    inputNames.put(13, 			"inputShoulderR1");
    inputNames.put(14, 			"inputShoulderL2");
    inputNames.put(15, 			"inputShoulderR2");
  }

  // Refreshes the summaries of all gesture mapping preferences
  public static void refreshSummaries(GestureMapActivity activity) {
    // prefKeyToCode is filled in configurePreferences, so this must run after it.
    for (String prefKey : activity.prefKeyToCode.keySet()) {
      // Keys with no preference on the current screen are skipped.
      Preference preference = activity.findPreference(prefKey);
      if (preference != null) {
        // The key comes from the map's own key set, so get finds it and unboxing gets a value.
        int keyCode = activity.prefKeyToCode.get(prefKey);
        String summary = activity.inputMapper.describeGestures(activity, keyCode);
        // An empty description means no gesture is bound, so the unmapped text is shown instead.
        if (TextUtils.isEmpty(summary)) {
          summary = activity.getString(R.string.input_unmapping);
        }
        preference.setSummary(summary);
      }
    }
  }
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Reading the field makes sure the logger class is initialized
    settingsMode = true;
    // settingsMode is assigned before super.onCreate, so it is already set when the base class
    // runs its own onCreate.
    super.onCreate(savedInstanceState);

    settings = AppConfig.getInstance();
    appConfig = CoreRegistry.getInstance();

    // Setup MOGA input
    if (settings.mogaAModeEnabled) {
      controller = Controller.getInstance(this);
      FileUtil.rebindMogaController(controller,this);
      new ControllerInputListener(null, controller);
    }

    // Load Controller related files
    controllerHelper = new AppData(this);

    // Setup Preferences access
    prefs = new AppSettings(this, controllerHelper);

    //Setup input mapper class
    inputMapper.parseBindings(prefs.getGestureCustomMap(appConfig.selectedIndex));

    // Setup Renderer for Controller icons
    String[] labels = getResources().getStringArray(R.array.inputMenuActivity_entries);
    // Labels and values are paired by position. Each value must parse as an int, or parseInt
    // throws NumberFormatException.
    String[] values = getResources().getStringArray(R.array.inputMenuActivity_values);
    
    entryLabels = new SparseArray<String>();
    for (int i=0; i < values.length; i++) {
    	entryLabels.put(Integer.parseInt(values[i]), labels[i]);
    }

    // The skin is built with the user's style and alpha and then loaded for the current
    // orientation, so its button sprites exist before createButtonLabels runs.
    layoutBuilder = new ControllerSkin(getResources(),
      prefs.touchscreenStyleSelected,
      prefs.touchscreenAlpha,
      1,
      0,
			true);

    layoutBuilder.load(
      prefs.getFullIniPath(),
      controllerHelper.controllerImagesPath,
      null,
      prefs.isPortrait());

    mappingTable = this.layoutBuilder.createButtonLabels(1.0f);
    
    // Compile the icons to use later (when changing list)
    iconDrawables = new SparseArray<Drawable>();
    // Null sprites and index 20 get no icon, and with no icon they get no mapping preference
    // either.
    for (int i=0; i < mappingTable.length; i++) {
    	if (mappingTable[i] == null || i == 20)
    		continue;
    	
    	iconDrawables.put(i, mappingTable[i].view.drawable);
    }
    
    // Build Title
    int pageIndex = (0);
    // The localized core name is joined with the formatted title, using page index 0.
    String activityTitle = prefs.getLocalizedString(appConfig.getSelectedTitle()) + " " + getResources().getString(
    		R.string.inputMapActivity_title,
    		pageIndex
    		);
    setTitle(activityTitle);

    // Copy the current gesture settings to the shared preference keys
    prefs.prefs.edit().putBoolean("gestureDpadEnabled", prefs.gestureDpadEnabled).apply();
    // These writes happen in onCreate, before onResume registers the change listener, so they only
    // seed the widgets and do not fire onSharedPreferenceChanged.
    prefs.prefs.edit().putBoolean("gestureHideButtonEnabled", prefs.gestureHideButtonEnabled).apply();
    prefs.prefs.edit().putBoolean("gestureHideBorderEnabled", prefs.gestureHideBorderEnabled).apply();
    prefs.prefs.edit().putBoolean("gestureAreaSwapEnabled", prefs.gestureAreaSwapEnabled).apply();
    prefs.prefs.edit().putString("gestureLayout", prefs.gestureLayout).apply();

    // Load and setup Preferences
    PreferenceManager.getDefaultSharedPreferences(this);
    // configurePreferences reads iconDrawables, entryLabels and prefs, so these must be built
    // before the preferences are.
    loadPreferences(null, R.xml.preferences_emu_gestures_map);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	getMenuInflater().inflate(R.menu.gesture_map_activity, menu);
  	
  	// When enabled, the toolbar switch shows and saves the per-core flag
  	// "<coreId>_GesturesCustomEnabled", which defaults to true. Otherwise the item is removed from
  	// the menu.
  	if (settings.settingsSwitchEnabled) {
  		String prefKey = prefs.coreId + "_GesturesCustomEnabled";
  		
			SwitchCompat item = (SwitchCompat) menu.findItem(R.id.toggleSwitch).getActionView();
			item.setChecked(prefs.getBooleanPref(prefKey, true));
	    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	      @Override
	      public void onCheckedChanged(CompoundButton v, boolean isChecked) {
	        // item.isChecked() matches the isChecked argument here, so the saved value is the new
	        // switch state.
	        prefs.setBooleanPref(prefKey, item.isChecked());
	      }
	    });
  	} else {
  		menu.removeItem(R.id.toggleSwitch);
  	}
  	
  	return super.onCreateOptionsMenu(menu);
  }
  
	@Override
	public void onDestroy() {
    // Open dialogs are dismissed first, then the MOGA controller and the skin are released, all
    // before super.onDestroy.
    DialogUtils.dismissAll();

    if (controller != null)
      controller.exit();

    if (layoutBuilder != null)
      layoutBuilder.reset();

    super.onDestroy();
	}

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	int itemId = item.getItemId();

		if (itemId == R.id.menuItem_gestureDefault) {
			// The default map file depends on the selected index. An empty name means resetting
			// clears every binding, so the message warns about unmapping all. Otherwise it names
			// the profile to load.
			String defaultFile = prefs.getGestureDefaultMap(appConfig.selectedIndex);

			CharSequence subtitle = item.getTitle();
			String message, title = this.getString(R.string.confirm_title);

			if (TextUtils.isEmpty(defaultFile))
				message = getString(R.string.confirmUnmapAll_message, this.getTitle());
			else
				message = getString(R.string.confirmLoadProfile_message, subtitle, this.getTitle());

			// Nothing changes until the user confirms. ActivityNameCallback then gets this
			// activity and the default file name.
			DialogUtils.showConfirmDialog(
				this,
				title,
				message,
				new ActivityNameCallback(this, defaultFile));

			return true;
		} else if (itemId == R.id.menuItem_gestureCalibration) {
			// This local Intent hides the prefs field for the rest of this branch.
			Intent prefs = new Intent(this, GestureSettingsActivity.class);
			prefs.putExtra("launcher", "core");
			startActivity(prefs);
			return true;
		}

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    
    if (controller != null)
      controller.onPause();

    // Unregistering here mirrors the registration in onResume, so changes made while paused are
    // not copied.
    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    mPrefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    if (controller != null)
      controller.onResume();
    
    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    mPrefs.registerOnSharedPreferenceChangeListener(this);
  }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Reads the generic keys with their defaults, for example "half_bottom" for the layout. Each
    // is then copied to the matching "<coreId>_..." key, whatever key changed.
    boolean gestureDpadEnabled = this.prefs.getBooleanPref("gestureDpadEnabled", true);
    boolean gestureHideButtonEnabled = this.prefs.getBooleanPref("gestureHideButtonEnabled", true);
    boolean gestureHideBorderEnabled = this.prefs.getBooleanPref("gestureHideBorderEnabled", false);
    boolean gestureAreaSwapEnabled = this.prefs.getBooleanPref("gestureAreaSwapEnabled", false);
    String gestureLayout = this.prefs.getStringSafe("gestureLayout", "half_bottom");

    // Store the values under the core specific keys
    this.prefs.setBooleanPref(this.prefs.coreId + "_GestureDpadEnabled", gestureDpadEnabled);
    this.prefs.setBooleanPref(this.prefs.coreId + "_GestureHideButtonEnabled", gestureHideButtonEnabled);
    this.prefs.setBooleanPref(this.prefs.coreId + "_GestureHideBorderEnabled", gestureHideBorderEnabled);
    this.prefs.setBooleanPref(this.prefs.coreId + "_GestureAreaSwapEnabled", gestureAreaSwapEnabled);
    this.prefs.setStringPref(this.prefs.coreId + "_GestureLayout", gestureLayout);

    // A new AppSettings is built so its fields, gestureLayout among them, show the values just
    // written.
    this.prefs = new AppSettings(this, controllerHelper);

    // Update display text
    if (layoutPreference != null) {
      String[] values = getResources().getStringArray(R.array.gestureLayout_values);
      String[] entries = getResources().getStringArray(R.array.gestureLayout_entries);
      // When the stored value is not in the values array, the raw value is shown as the summary.
      String selected = findLabelForValue(this.prefs.gestureLayout, entries, values);

      if (selected != null)
        layoutPreference.setSummary(selected);
      else
        layoutPreference.setSummary(this.prefs.gestureLayout);
    }
	}
	
  /* Initializes the keys to cover gesture mapping. */
	@Override
	public void configurePreferences(String rootKey) {
    // Without screenGestureMap nothing is built, and prefKeyToCode keeps whatever value it had
    // before.
    if (preferenceScreen.findPreference("screenGestureMap") == null)
      return;

    prefKeyToCode = new HashMap<String, Integer>();

		// The instanceof test already rejects null, so the null check adds nothing.
		Preference mapContainer = preferenceScreen.findPreference("categoryGestureMapping");
		if (mapContainer instanceof PreferenceGroup && mapContainer != null) {
			PreferenceGroup container = (PreferenceGroup) mapContainer;

			container.removeAll();	// so that they would not be duplicated
			// SparseArray.keyAt walks keys in ascending order, so the rows appear in input-code
			// order.
			container.setOrderingAsAdded(true);

			for (int i = 0; i < iconDrawables.size(); i++) {
				int keyCode = iconDrawables.keyAt(i);
				String keyLabel = entryLabels.get(keyCode);
				// The key has the form "<coreId>_gesture_inputFunStart". It is the same key that
				// onPreferenceClick looks up in prefKeyToCode.
				String prefKey = prefs.coreId + "_" + "gesture_" + inputNames.get(keyCode);
				Drawable currentIcon = iconDrawables.get(keyCode);

				// Bitmap icons are scaled to a 30dp square with filtering. Other drawable types
				// are used at their own size.
				if (currentIcon instanceof BitmapDrawable) {
					android.graphics.Bitmap iconBitmap = ((BitmapDrawable) currentIcon).getBitmap();
					int iconSize = Utility.dpToPx(this, 30);

					currentIcon = new BitmapDrawable(
            getResources(),
            android.graphics.Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true));
				}

				// Only the keys put here get this activity as click handler, so onPreferenceClick always finds
				// its key.
				prefKeyToCode.put(prefKey, keyCode);
				// The summary uses the same rule as refreshSummaries: an empty description shows
				// the unmapped text.
				String prefValue = inputMapper.describeGestures(this, keyCode);
				if (TextUtils.isEmpty(prefValue)) {
					prefValue = getString(R.string.input_unmapping);
				}

				Preference buttonMapping = new Preference(this);
				buttonMapping.setKey(prefKey);
				// The icon is set only on Honeycomb or later, and the title and summary are set
				// either way.
				if (AppData.isHoneycombOrLater)
					buttonMapping.setIcon(currentIcon);
				buttonMapping.setTitle(keyLabel);
				buttonMapping.setSummary(prefValue);
				buttonMapping.setSelectable(true);
				container.addPreference(buttonMapping);

				// This activity handles the clicks on the mapping preferences
				Preference listener = preferenceScreen.findPreference(prefKey);
				if (listener != null)
					listener.setOnPreferenceClickListener(this);
			}
		}

		// Store the preference for Screen layout
		Preference display = preferenceScreen.findPreference("categoryGestureSettings");
		if (display instanceof PreferenceGroup && display != null) {
			PreferenceGroup container = (PreferenceGroup) display;

			// Update summary
			layoutPreference = container.findPreference("gestureLayout");

			String[] values = getResources().getStringArray(R.array.gestureLayout_values);
			String[] entries = getResources().getStringArray(R.array.gestureLayout_entries);
			String selected = findLabelForValue(prefs.gestureLayout, entries, values);

			if (selected != null)
				layoutPreference.setSummary(selected);
			else
				layoutPreference.setSummary(prefs.gestureLayout);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String dataKey = preference.getKey();
		CharSequence labelName = preference.getTitle();
		
		// A preference with no title opens no dialog, but the click still counts as handled.
		if (labelName != null) {
			// Prompt the popup here
			int keyCode = prefKeyToCode.get(dataKey);
			
			String titleKey = getString(R.string.promptGestureInput);
			String unmapKey = getString(R.string.inputMapActivity_popupUnmap);

      // ActivityIndexCallback receives this activity and the input code, and both the dialog
      // buttons and the gesture listener use it.
      pendingIndex = -1;
      ActivityIndexCallback onClick = new ActivityIndexCallback(this, keyCode);

      // Configure reusable viewer component
      FrameLayout sampleView = new FrameLayout(this);
      // The sample picture is at least 80dp tall. On short screens it is also fixed to that height
      // with smaller padding.
      int sampleHeight = Utility.dpToPx(this, 80);
      ImageView displayMap = new ImageView(this);

      displayMap.setImageResource(R.drawable.ic_prompt_gestures);
      
      displayMap.setMinimumHeight(sampleHeight);
      Point realScreenSize = AbiUtils.getDisplaySize(this, false);

      // Smaller image on short screens
      if (realScreenSize.y < 600) {
        FrameLayout.LayoutParams sampleMarginParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          sampleHeight);

        sampleMarginParams.setMargins(0,0,0,0);

        displayMap.setLayoutParams(sampleMarginParams);

        displayMap.setPadding(
          Utility.dpToPx(this, 4),
          Utility.dpToPx(this, 4),
          Utility.dpToPx(this, 4),
          Utility.dpToPx(this, 0));
      } else {
        displayMap.setPadding(
          Utility.dpToPx(this, 16),
          Utility.dpToPx(this, 16),
          Utility.dpToPx(this, 16),
          Utility.dpToPx(this, 0));
      }
      sampleView.addView(displayMap);

      // The sample view takes focus so that input reaches it while the dialog is open.
      sampleView.setFocusable(true);
      sampleView.setFocusableInTouchMode(true);
      sampleView.requestFocus();

      // One listener serves both the cancel button from createBuilder and the neutral unmap
      // button.
      GestureMapClickListener cancel = new GestureMapClickListener(onClick);

      // Build a dialog to enable custom interactions
      AlertDialog.Builder dialogBuilder = DialogUtils.createBuilder(this, labelName, titleKey, cancel);
      dialogBuilder.setNeutralButton(unmapKey, cancel);
      dialogBuilder.setView(sampleView);

      // The dialog goes into the shared DialogUtils.dialog field before show is called, and
      // dismissAll in onDestroy runs from the same class.
      DialogUtils.dialog = dialogBuilder.create();

      // Capture and process the multi-touch events
      Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      Point screenSize = new Point();
      if (AppData.isIceCreamSandwichOrLater) {
        defaultDisplay.getSize(screenSize);
      } else {
        screenSize.x = defaultDisplay.getWidth();
        screenSize.y = defaultDisplay.getHeight();
      }
      // The whole screen, from the origin to the display size, is used as the gesture area.
      Rect tempBox = new Rect(0, 0, screenSize.x, screenSize.y);
      GestureState inputState = new GestureState(this, null, tempBox, null, false, false, true);
      GestureNameListener afterGesture = new GestureNameListener(inputState, this, titleKey, onClick);
      // The touch handler is attached to sampleView and feeds inputState. afterGesture holds the
      // same state and the onClick callback, using the "8ways" direction mode.
      GamepadTouchHandler inputDetector = new GamepadTouchHandler(null,
        inputState, 
        sampleView,
        afterGesture,
        false,
        null,
        0,
        false,
        null, 
        true,
        "8ways");

      DialogUtils.dialog.setOnDismissListener(new DismissClearListener());

      DialogUtils.dialog.show();
    }
    
		// Returning true tells the preference framework that the click was handled.
		return true;
	}


	// Find the text label for GestureLayout in strings.xml
	public final String findLabelForValue(String targetValue, String[] entries, String[] values) {
		// Arrays of different lengths give null at once. Otherwise the first value equal to
		// targetValue picks its entry: for values {"a","half_bottom"} and target "half_bottom" the
		// loop returns entries[1]. A null target matches nothing and also gives null.
		if (entries.length != values.length)
			return null;
		
		for (int j=0; j < values.length; j++) {
			if (values[j].equals(targetValue))
				return entries[j];
		}
		return null;
	}
}

/*
 * Shows the per-core controller settings screen. The touch, gesture, sensor and gamepad options
 * are stored under keys built from the current core id, and tapping an option opens its own
 * mapping screen. onCreate builds the AppData and AppSettings helpers and then loads the
 * preference XML. configurePreferences then rewrites the keys and values of positional children in
 * the touch, assist and gamepad categories and wires the click listeners. While resumed, the
 * activity rebuilds AppSettings on matching preference changes and refreshes summaries and the
 * player map; a background task renders the skin's button icons for a multi-select dialog, and
 * controller left/right keys are routed to the toggle at the focused row.
 */
package com.syrolix.lib_classicboy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.ui.ControllerResetCallback;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.DeviceInfoUtils;
import app.dialog.BaseActivity;
import app.emulator.core.dialog.PreferenceKeyNavigator;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.dialog2.MultiSelectListDialog;
import app.input.controller.ControllerInputListener;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.Sprite;
import app.gl.AbiUtils;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.LocaleWrapper;
import app.util.StringUtil;
import app.util.Utility;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.InputMapActivity;
import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;
import com.syrolix.lib_classicboy.controllers.mapping.SensorSettingsActivity;
import com.syrolix.lib_classicboy.controllers.mapping.TouchMapActivity;
import com.syrolix.lib_classicboy.preference.CompatibleListPreference;
import com.syrolix.lib_classicboy.preference.PlayerMapPreference;
import com.syrolix.lib_classicboy.preference.TogglePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Acts as click, shared-preference, player-slot, multi-select and controller-key listener for its
 * own screen, so most behaviour arrives through these callbacks rather than through direct calls.
 */
public class EmuMenuControllerActivity extends BaseActivity
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener,
        PlayerMapPreference.PlayerSlotListener, MultiSelectListDialog.MultiSelectListener,
        PreferenceKeyNavigator.Listener {
    /**
     * Flags value passed unchanged to the ControllerSkin built in TouchButtonsTask.
     */
    public static final int defaultFlags = 0;
    public AppConfig settings;
    public CoreRegistry appConfig;
    /**
     * Created in onCreate and shared with every AppSettings built here; the skin loader also takes
     * its controllerImagesPath.
     */
    public AppData inputHelper = null;
    /**
     * Rebuilt in onSharedPreferenceChanged to reread stored values, so any object handed the old
     * instance must be set up again, as the player map preference is.
     */
    public AppSettings playerSettings = null;
    /**
     * Only created in onCreate when settings.mogaAModeEnabled is set; otherwise it stays null,
     * which the pause, resume and destroy hooks check before using it.
     */
    public Controller controller = null;
    /**
     * True when the launching intent carried the settings flag; only then can leaving the screen
     * be interrupted by the player map reminder.
     */
    public boolean fromGame;
    /**
     * Null when the loaded screen has no "screenControllers" group; the category and preference
     * fields below are only looked up when it is present.
     */
    public PreferenceGroup screenGroup;
    public PreferenceGroup touchCategory;
    public PreferenceGroup assistCategory;
    public PreferenceGroup gamepadCategory;
    public CompatibleListPreference dpadModePreference;
    public CompatibleListPreference dpadWaysPreference;
    public PlayerMapPreference playerMapPreference;
    public Preference touchButtonsPreference;
    /**
     * Set once a player slot toggle changes, kept across recreation through onSaveInstanceState,
     * and one of the conditions for the reminder dialog in onBackPressed.
     */
    public boolean playerChanged;

    /* Find the option label for a custom value that matches one of the values in the values array */
    public final String findMatchingEntry(String value, String[] entries, String[] values) {
        // Arrays that do not pair one to one give null, as does a value found nowhere; callers
        // then show the raw value as the summary. Example: value "2" with values {"1","2"} and
        // entries {"Pad","Stick"} returns "Stick".
        if (entries.length != values.length) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return entries[i];
            }
        }
        return null;
    }

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context for a locale override only when LocaleWrapper reports it enabled;
        // otherwise the context is used as given.
        if (LocaleWrapper.isEnabled())
            super.attachBaseContext(LocaleWrapper.wrap(base));
        else
            super.attachBaseContext(base);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations closes the screen with no transition; it runs after
        // super.finish().
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used both for the touch map screen and for the settings screen, so a
        // RESULT_OK return from either one shows the file-saved toast.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Messages.showToast(this, getString(R.string.toast_savingFile,
                    getString(R.string.touchscreenCustomFile)));
        }
    }

    @Override
    public void onBackPressed() {
        // The reminder appears only when all five hold: opened from a game, player-controller
        // input not yet enabled, the reminder setting on, some input mapped, and a slot toggle
        // changed during this visit. onSlotMapped later resumes the back navigation after a
        // successful mapping.
        if (fromGame) {
            if (!playerSettings.playerControllerMap.inputEnabled
                    && playerSettings.isPlayerMapReminder()
                    && playerSettings.hasAnyInputMapped() && playerChanged) {
                // The preference is set up again here because playerSettings may have been
                // replaced since configurePreferences ran.
                PlayerMapPreference pref = (PlayerMapPreference) preferenceScreen.findPreference("playerControllerMap");
                pref.setUp(this, playerSettings);
                pref.playerSlot = 1;
                pref.showDialog();
            } else {
                // Handing off to the dispatcher lets any registered back callbacks run before the
                // default behaviour.
                getOnBackPressedDispatcher().onBackPressed();
            }
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // settingsMode is assigned before super.onCreate so it already holds while the base class
        // initialises.
        settingsMode = true;
        super.onCreate(savedInstanceState);
        settings = AppConfig.getInstance();
        appConfig = CoreRegistry.getInstance();
        // Defaults to false, so screens opened any other way skip the back reminder.
        fromGame = getIntent().getBooleanExtra(ExtraKeys.coreIsSettingsHackKey, false);

        // The controller obtained and rebound here is paused and resumed with the activity and
        // released in onDestroy.
        if (settings.mogaAModeEnabled) {
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, controller);
        }

        // configurePreferences dereferences playerSettings, so both helpers must exist before the
        // preference screen is built below.
        inputHelper = new AppData(this);
        playerSettings = new AppSettings(this, inputHelper);
        // Restores playerChanged after recreation, so the back reminder still fires for slot
        // changes made before, for example, a rotation.
        if (savedInstanceState != null)
            playerChanged = savedInstanceState.getBoolean("BUNDLE_KEY_PLAYER_CHANGED");
        String titleSelected = appConfig.getSelectedTitle();
        // The title is the localized selected title, a space, and the input screen title.
        setTitle(playerSettings.getLocalizedString(titleSelected) + ' ' + getString(R.string.screenInput_title));

        loadPreferences(null, R.xml.preferences_emu_controllers);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Standalone mode inflates the main menu resource and any other mode the settings one;
        // onOptionsItemSelected handles the items from either.
        if (appConfig.settings.standAloneEnabled)
            getMenuInflater().inflate(R.menu.menu_main, menu);
        else
            getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before the activity goes away, and the controller is exited
        // only if it was created.
        DialogUtils.dismissAll();
        if (controller != null)
            controller.exit();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Each handled item returns true and anything else falls through to the base class. Reset
        // only opens a confirm dialog, so nothing is reset until its callback runs.
        if (itemId == R.id.menuItem_help) {
            DialogUtils.showHelp(this, inputHelper, playerSettings);
            return true;
        } else if (itemId == R.id.menuItem_reset) {
            DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title),
                    getString(R.string.actionResetModulePrefs_popupMessage,
                            getString(R.string.screenInput_title)),
                    new ControllerResetCallback(this));
            return true;
        } else if (itemId == R.id.menuItem_browser) {
            Intent intent = new Intent(this, BrowserActivity.class);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.menuItem_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 1);
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onResume, so no change events arrive while this screen is
        // in the background; onResume resynchronises the toggles instead.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (controller != null)
            controller.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (controller != null)
            controller.onResume();

        String isEnabledKey;
        boolean isEnabled;

        // Gestures
        isEnabledKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_GesturesCustomEnabled");
        // The gesture, sensor and four gamepad toggles are reread from storage on every resume,
        // because their values can change while this screen is paused and not listening;
        // setCheckedInternal puts the stored value on the toggle.
        TogglePreference togglePreference = (TogglePreference) findPreference(isEnabledKey);
        if (togglePreference != null) {
            isEnabled = playerSettings.getBooleanPref(isEnabledKey, true);
            togglePreference.setCheckedInternal(isEnabled);
        }

        // Sensor Input
        isEnabledKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_SensorInputEnabled");
        togglePreference = (TogglePreference) findPreference(isEnabledKey);
        if (togglePreference != null) {
            isEnabled = playerSettings.getBooleanPref(isEnabledKey, true);
            togglePreference.setCheckedInternal(isEnabled);
        }

        // Defaults match those used in configurePreferences: slot 1 on, slots 2 to 4 off. Example:
        // "<coreId>_InputMapCustomEnabled3" with nothing stored reads false.
        for (int i = 1; i <= 4; i++) {
            isEnabledKey = playerSettings.coreId + "_InputMapCustomEnabled" + i;
            togglePreference = (TogglePreference) findPreference(isEnabledKey);
            if (togglePreference != null) {
                isEnabled = playerSettings.getBooleanPref(isEnabledKey, i == 1);
                togglePreference.setCheckedInternal(isEnabled);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("BUNDLE_KEY_PLAYER_CHANGED", playerChanged);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only keys starting with the selected name are handled; any other key is ignored.
        if (!key.startsWith(appConfig.getSelectedName()))
            return;
        // Matches by suffix because the key carries a runtime prefix.
        if (key.endsWith("_TouchscreenCustomDirModeNew")) {
            // refresh AppSettings for updated player settings
            playerSettings = new AppSettings(this, inputHelper);
            if (screenGroup != null && dpadModePreference != null) {
                // The stored mode is looked up in the values array and the label at the same
                // position in the entries array is shown, falling back to the raw stored string.
                String[] entries = getResources().getStringArray(R.array.touchscreenDpad_values);
                String[] entryValues = getResources().getStringArray(R.array.touchscreenDpad_entries);
                String value = findMatchingEntry(playerSettings.touchscreenDirMode, entryValues, entries);
                if (value != null)
                    dpadModePreference.setSummary(value);
                else
                    dpadModePreference.setSummary(playerSettings.touchscreenDirMode);
            }
        } else if (key.endsWith("_TouchscreenCustomDirWays")) {
            // refresh AppSettings for updated player settings
            playerSettings = new AppSettings(this, inputHelper);
            if (screenGroup != null && dpadWaysPreference != null) {
                String[] entries = getResources().getStringArray(R.array.touchscreenDpadWays_values);
                String[] entryValues = getResources().getStringArray(R.array.touchscreenDpadWays_entries);
                String value = findMatchingEntry(playerSettings.touchscreenDirWays, entryValues, entries);
                if (value != null)
                    dpadWaysPreference.setSummary(value);
                else
                    dpadWaysPreference.setSummary(playerSettings.touchscreenDirWays);
            }
        } else if (key.substring(0, key.length() - 1).endsWith("_InputMapCustomEnabled")) {
            // refresh AppSettings for updated player settings
            playerSettings = new AppSettings(this, inputHelper);
            playerChanged = true;
            int playerSlot = Integer.valueOf(key.substring(key.length() - 1));
            boolean playerChecked = prefs.getBoolean(key, false);
            // Devices are pruned before the slot check, so a slot bound only to a removed device
            // counts as unbound and the toast warns that the enabled player has no controller.
            playerSettings.playerControllerMap.removeMissingDevices();
            if (playerChecked && !playerSettings.playerControllerMap.hasPlayer(playerSlot)) {
                Messages.showToast(this, getString(R.string.toast_playerControllerNotBind, playerSlot));
            }
            if (playerMapPreference != null) {
                playerMapPreference.setUp(this, playerSettings);
                // The player map stays editable only while player-controller input is off.
                playerMapPreference.setEnabled(!playerSettings.playerControllerMap.inputEnabled);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void configurePreferences(String rootKey) {
        // These groups are found by fixed XML keys; the children inside each category are reached
        // by position, not by key.
        screenGroup = (PreferenceGroup) preferenceScreen.findPreference("screenControllers");
        touchCategory = (PreferenceGroup) preferenceScreen.findPreference("categoryTouchController");
        assistCategory = (PreferenceGroup) preferenceScreen.findPreference("categoryAssistController");
        gamepadCategory = (PreferenceGroup) preferenceScreen.findPreference("categoryGamepadController");
        // When the group exists, the three categories and the positional children read below must
        // exist too, and the casts expect touch children 0 to 3 to be a toggle, two list
        // preferences and a checkbox.
        if (screenGroup != null) {
            // Touch Controller
            dpadModePreference = (CompatibleListPreference) touchCategory.getPreference(1);
            String prefKey;

            // set key for touch dpad mode
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_TouchscreenCustomDirModeNew");
            // The key is rewritten to start with the core id before the value is set, so each core
            // keeps its own stored choice.
            dpadModePreference.setKey(prefKey);
            dpadModePreference.setValue(playerSettings.touchscreenDirMode);
            String[] entries = getResources().getStringArray(R.array.touchscreenDpad_values);
            String[] entryValues = getResources().getStringArray(R.array.touchscreenDpad_entries);
            String value = findMatchingEntry(playerSettings.touchscreenDirMode, entryValues, entries);
            if (value != null)
                dpadModePreference.setSummary(value);
            else
                dpadModePreference.setSummary(playerSettings.touchscreenDirMode);
            // Disabled only; nothing here enables it again.
            if (!playerSettings.touchscreenEnabled)
                dpadModePreference.setEnabled(false);

            // set key for touch dpad ways
            dpadWaysPreference = (CompatibleListPreference) touchCategory.getPreference(2);
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_TouchscreenCustomDirWays");
            dpadWaysPreference.setKey(prefKey);
            dpadWaysPreference.setValue(playerSettings.touchscreenDirWays);
            entries = getResources().getStringArray(R.array.touchscreenDpadWays_values);
            entryValues = getResources().getStringArray(R.array.touchscreenDpadWays_entries);
            value = findMatchingEntry(playerSettings.touchscreenDirWays, entryValues, entries);
            if (value != null)
                dpadWaysPreference.setSummary(value);
            else
                dpadWaysPreference.setSummary(playerSettings.touchscreenDirWays);
            if (!playerSettings.touchscreenEnabled)
                dpadWaysPreference.setEnabled(false);

            // set key for touch analog dpad octagonal constraints
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) touchCategory.getPreference(3);
            checkBoxPreference.setKey(playerSettings.coreId + "_AnalogDpadOctagonConstraints");
            checkBoxPreference.setChecked(playerSettings.isAnalogDpadOctagonConstrained());
            // The arguments after the suffix are the default when nothing is stored and whether
            // the toggle stays enabled. The touch toggle defaults off, and gestures and sensor
            // input stay enabled only with the touchscreen on and isExternalNotPaid false.
            setupTogglePreference(touchCategory, 0, "_TouchscreenCustomEnabled",
                    false, playerSettings.touchscreenEnabled);

            // Assist Controller
            setupTogglePreference(assistCategory, 0, "_GesturesCustomEnabled",
                    true, playerSettings.touchscreenEnabled && playerSettings.gestureInputEnabled
                            && !appConfig.isExternalNotPaid());

            setupTogglePreference(assistCategory, 1, "_SensorInputEnabled",
                    true, playerSettings.touchscreenEnabled
                            && !appConfig.isExternalNotPaid());

            touchButtonsPreference = preferenceScreen.findPreference("touchscreenButtonsSel");
            if (touchButtonsPreference != null)
                updateTouchButtonsSummary();

            // Gamepad Controller
            setupTogglePreference(gamepadCategory, 0, "_InputMapCustomEnabled1",
                    true, true);
            setupTogglePreference(gamepadCategory, 1, "_InputMapCustomEnabled2",
                    false, true);
            setupTogglePreference(gamepadCategory, 2, "_InputMapCustomEnabled3",
                    false, true);
            setupTogglePreference(gamepadCategory, 3, "_InputMapCustomEnabled4",
                    false, true);

            // Global Options
            if (!playerSettings.touchscreenEnabled) {
                DeviceInfoUtils.removeFromGroup(this, "screenControllers", playerSettings.coreId + "_TouchscreenCustomEnabled");
                DeviceInfoUtils.removeFromGroup(this, "screenControllers", playerSettings.coreId + "_GesturesCustomEnabled");
                DeviceInfoUtils.removeFromGroup(this, "screenControllers", playerSettings.coreId + "_SensorInputEnabled");
                DeviceInfoUtils.removeFromGroup(this, "screenControllers", playerSettings.coreId + "_TouchscreenCustomDirModeNew");
                DeviceInfoUtils.removeFromGroup(this, "screenControllers", playerSettings.coreId + "_TouchscreenCustomDirWays");
            }

            // Find PlayerMapPreference
            playerMapPreference = (PlayerMapPreference) preferenceScreen.findPreference("playerControllerMap");
            if (playerMapPreference != null) {
                playerMapPreference.setUp(this, playerSettings);
                playerMapPreference.setEnabled(!playerSettings.playerControllerMap.inputEnabled);
                playerMapPreference.controller = controller;
                playerMapPreference.mappingKey = playerMapPreference.getSharedPreferences().getString(playerMapPreference.getKey(), "");
                playerMapPreference.buttonMapping.parseBindings(playerMapPreference.mappingKey);
                playerMapPreference.refreshButtonLabels();
            }

            Preference preference;
            // The lookups below depend on the core-prefixed keys set by the setup calls above, so
            // they must stay after them.
            preference = preferenceScreen.findPreference("touchscreenButtonsSel");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            // Sensor settings
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_SensorInputEnabled");
            // The null checks matter because the touch-dependent entries may have been removed
            // above.
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            // Touch Controls
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_TouchscreenCustomEnabled");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            // Gestures
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_GesturesCustomEnabled");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            // Input Settings
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_InputMapCustomEnabled1");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_InputMapCustomEnabled2");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_InputMapCustomEnabled3");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
            prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, "_InputMapCustomEnabled4");
            preference = preferenceScreen.findPreference(prefKey);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    public void onSlotMapped(boolean mapSuccessful, int buttonIndex) {
        // A successful mapping reported with index 1 resumes the back navigation that
        // onBackPressed held for the reminder dialog; any other result keeps the screen open.
        if (mapSuccessful && buttonIndex == 1) {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are compared by suffix because configurePreferences prefixed them with the core id.
        // The result tells the framework whether the click was consumed; it is false for any other
        // key.
        String key = preference.getKey();
        boolean ret = false;
        // The button list is built off the main thread by TouchButtonsTask, which opens the
        // selection dialog when it finishes.
        if (key.equals("touchscreenButtonsSel")) {
            TouchButtonsTask task = new TouchButtonsTask();
            task.execute();
            ret = true;
        } else if (key.endsWith("_SensorInputEnabled")) {
            Intent intent = new Intent(this, SensorSettingsActivity.class);
            // The sensor and touch map screens receive the core index under "EXTRA_PLAYER", while
            // the gamepad screens get a player number under their own extra key.
            intent.putExtra("EXTRA_PLAYER", playerSettings.emuCoreIndex);
            startActivity(intent);
            ret = true;
        } else if (key.endsWith("_TouchscreenCustomEnabled")) {
            Intent intent = new Intent(this, TouchMapActivity.class);
            intent.putExtra("EXTRA_PLAYER", playerSettings.emuCoreIndex);
            // Only the touch map screen is started for a result; its RESULT_OK shows the saved
            // toast in onActivityResult.
            startActivityForResult(intent, 1);
            ret = true;
        } else if (key.endsWith("_GesturesCustomEnabled")) {
            Intent intent = new Intent(this, GestureMapActivity.class);
            startActivity(intent);
            ret = true;
        } else if (key.endsWith("_InputMapCustomEnabled1")) {
            // The four gamepad slots open the same mapping screen and differ only in the player
            // number, 1 to 4, put in the extra.
            Intent intent = new Intent(this, InputMapActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 1);
            startActivity(intent);
            ret = true;
        } else if (key.endsWith("_InputMapCustomEnabled2")) {
            Intent intent = new Intent(this, InputMapActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 2);
            startActivity(intent);
            ret = true;
        } else if (key.endsWith("_InputMapCustomEnabled3")) {
            Intent intent = new Intent(this, InputMapActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 3);
            startActivity(intent);
            ret = true;
        } else if (key.endsWith("_InputMapCustomEnabled4")) {
            Intent intent = new Intent(this, InputMapActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 4);
            startActivity(intent);
            ret = true;
        }
        return ret;
    }

    /**
     * Reads the stored flag with defaultOn as fallback, renames the preference to the
     * core-prefixed key and sets its checked state. It returns false and changes nothing when
     * getPreference gives null, otherwise true; configurePreferences ignores the result.
     */
    public final boolean setupTogglePreference(PreferenceGroup category, int order, String keySuffix,
                                               boolean defaultOn, boolean isEnabled) {
        TogglePreference preference;
        preference = (TogglePreference) category.getPreference(order);
        if (preference == null)
            return false;
        String prefKey = StringUtils.appendAndBuild(new StringBuilder(), playerSettings.coreId, keySuffix);

        boolean isChecked = playerSettings.getBooleanPref(prefKey, defaultOn);
        preference.setKey(prefKey);
        preference.setCheckedSilently(isChecked);
        // A false isEnabled only disables; a true one leaves the current enabled state as it is.
        if (!isEnabled)
            preference.setEnabled(false);
        return true;
    }

    /**
     * Runs in three steps. onPreExecute fixes the orientation and may show a progress dialog.
     * doInBackground loads the skin, builds one icon-and-label row per skin button and stores
     * which skin index each row stands for. onPostExecute restores the orientation and shows the
     * multi-select dialog with the saved selection.
     */
    public class TouchButtonsTask extends AsyncTask<Void, String, List<SpannableStringBuilder>> {
        public ProgressDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            // Orientation stays fixed for the task's lifetime and is released in onPostExecute.
            Utility.setOrientationFromRotation(EmuMenuControllerActivity.this);
            // The progress dialog is shown only when GL is supported, so it may stay null;
            // onPostExecute checks for that before dismissing.
            if (AbiUtils.isGlSupported()) {
                progressDialog = ProgressDialog.show(EmuMenuControllerActivity.this,
                        "", "... ...", true, false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
        }

        @Override
        public List<SpannableStringBuilder> doInBackground(Void... params) {
            String[] inputValues = getResources().getStringArray(R.array.inputMenuActivity_entries);
            String[] inputKeys = getResources().getStringArray(R.array.inputMenuActivity_values);
            String key;
            String label;
            SparseArray<String> inputArray = new SparseArray<>();
            // Maps each numeric code from the values array to the label at the same position in
            // the entries array; a non-numeric value makes parseInt throw.
            for (int i = 0; i < inputKeys.length; i++) {
                key = inputKeys[i];
                label = inputValues[i];
                inputArray.put(Integer.parseInt(key), label);
            }
            // With the touchscreen on, the selected style is loaded, otherwise touchscreenStyle.
            String prevTouchscreenStyle = playerSettings.touchscreenEnabled ?
                    playerSettings.touchscreenStyleSelected : playerSettings.touchscreenStyle;
            ControllerSkin skin = new ControllerSkin(getResources(), prevTouchscreenStyle,
                    playerSettings.touchscreenAlpha, 1, defaultFlags, true);
            skin.load(playerSettings.getFullIniPath(), inputHelper.controllerImagesPath,
                    null, playerSettings.isPortrait());
            // A scale of 1 keeps the sprites at the skin's own size; the icons are resized to the
            // dialog icon size below anyway.
            final float scale = 1.0f;
            Sprite[] buttonLabels = skin.createButtonLabels(scale);
            ArrayList<SpannableStringBuilder> labels = new ArrayList<>();
            int size = getResources().getDimensionPixelSize(R.dimen.dialog_item_icon_size);
            int[] buttonIndexes = new int[buttonLabels.length];
            int buttonCount = 0;
            for (int i = 0; i < buttonLabels.length; i++) {
                Sprite buttonLabel = buttonLabels[i];
                // Null sprites are skipped, so dialog row numbers can differ from skin indexes,
                // and buttonIndexes records the mapping. Example: sprites only at indexes 0, 3 and
                // 20 give rows 0, 1 and 2 with stored indexes starting 0, 3, 20.
                if (buttonLabel != null) {
                    Drawable drawable = buttonLabel.view.drawable;
                    if (drawable == null)
                        drawable = new ColorDrawable(Color.TRANSPARENT);
                    drawable.setBounds(0, 0, size, size);
                    ImageSpan span = new ImageSpan(drawable);
                    // button 20 is the on-screen menu
                    if (i != 20)
                        label = inputArray.get(i);
                    else
                        label = getString(R.string.onScreenMenu_title);
                    // The label gets seven leading spaces, and the image span over character 1
                    // replaces the second space with the icon, leaving padding on both sides.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(
                            StringUtils.concat("       ", label));
                    ssb.setSpan(span, 1, 2, 0);
                    labels.add(ssb);
                    buttonIndexes[buttonCount++] = i;
                }
            }
            String touchscreenButtonIndexes = playerSettings.coreId + "_TouchscreenButtonsIndexes";
            SharedPreferences editor = playerSettings.prefs;
            // The index list is joined with "~" and stored under the core-prefixed key, giving the
            // link from a dialog row back to a skin button.
            StringUtils.putString(editor, touchscreenButtonIndexes,
                    Arrays.stream(buttonIndexes).mapToObj(String::valueOf).collect(Collectors.joining("~")));
            return labels;
        }

        @Override
        public void onPostExecute(List<SpannableStringBuilder> added) {
            Utility.unlockOrientation(EmuMenuControllerActivity.this);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            String title = getString(R.string.touchButtonsSelection_title);
            CharSequence[] labels = added.toArray(new CharSequence[0]);
            String customButtonsSel;
            boolean[] checkedValues;
            customButtonsSel =
                    playerSettings.getTouchscreenButtonsSel();
            // Saved flags are parsed to exactly as many entries as there are rows; with nothing
            // saved, every row starts unchecked.
            if (!TextUtils.isEmpty(customButtonsSel))
                checkedValues = StringUtil.parseFlags(customButtonsSel, "~", labels.length);
            else
                checkedValues = new boolean[labels.length];
            // Dialog id 2 is what onMultiSelect checks before saving, so the two values must
            // match.
            MultiSelectListDialog dialog = MultiSelectListDialog.newInstance(2,
                    title, labels, checkedValues);
            dialog.show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
        }

        @Override
        public void onCancelled(List<SpannableStringBuilder> added) {
        }
    }

    @Override
    public void onMultiSelect(int dialogId, boolean[] checkedItems, int res) {
        // Only confirming dialog 2 saves; cancelling leaves the stored selection unchanged.
        // Example: with rows 1 and 2 of three checked, the formatted "~"-separated flags are saved
        // and the summary is rebuilt.
        if (dialogId == 2 && res == DialogInterface.BUTTON_POSITIVE) {
            // saved in AppSettings
            String customButtonsSel = StringUtil.formatFlags(checkedItems, "~");
            playerSettings.setTouchscreenButtonsSel(customButtonsSel);
            updateTouchButtonsSummary();
        }
    }

    /**
     * Builds a comma-separated list of button names from the saved selection. Each checked row
     * maps through the stored index list to a skin index, which picks the label from the entries
     * array. Indexes past the array are skipped, and with nothing to show the default summary text
     * is used. Example: rows 0 and 2 checked with indexes [0, 3, 20] give entries[0] and the
     * on-screen menu title.
     */
    public final void updateTouchButtonsSummary() {
        String customButtonsSel;
        boolean[] checkedValues;
        ArrayList<String> list = new ArrayList<>();
        customButtonsSel = playerSettings.getTouchscreenButtonsSel();
        int[] indexes = playerSettings.getTouchscreenButtonIndexes();
        // Both the saved flags and the index list are needed; without the index list no row can be
        // tied to a button, so the default summary is shown.
        if (!TextUtils.isEmpty(customButtonsSel) && indexes != null) {
            checkedValues = StringUtil.parseFlags(customButtonsSel, "~", indexes.length);
            String[] inputValues = getResources().getStringArray(R.array.inputMenuActivity_entries);
            for (int i = 0; i < checkedValues.length; i++) {
                if (checkedValues[i]) {
                    int button = indexes[i];
                    if (button < inputValues.length) {
                        String label;
                        // button 20 is the on-screen menu
                        if (button != 20)
                            label = inputValues[button];
                        else
                            label = getString(R.string.onScreenMenu_title);
                        list.add(label);
                    }
                }
            }
        }
        if (!list.isEmpty()) {
            String summary = TextUtils.join(", ", list);
            touchButtonsPreference.setSummary(summary);
        } else {
            touchButtonsPreference.setSummary(getString(R.string.touchButtonsSelection_summary));
        }
    }

    @Override
    public void onControllerKey(int prefIndex, int keyCode, KeyEvent event) {
        // Only left and right keys act, and only for rows after the first while the controller
        // group exists.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && prefIndex > 0 && screenGroup != null) {
            PreferenceGroup curPref;
            int curPrefIndex;
            // prefIndex counts rows over the whole screen with one extra slot before each
            // category. Touch items are 1 to count1, assist items start at count1 + 2, and gamepad
            // items start at count1 + count2 + 3. Example: with count1 4 and count2 2, index 3 is
            // touch child 2, index 6 is assist child 0 and index 9 is gamepad child 0.
            int count1 = touchCategory.getPreferenceCount();
            int count2 = assistCategory.getPreferenceCount();
            if (prefIndex <= count1) {
                // judge in touchscreenCategory
                curPrefIndex = prefIndex - 1;
                curPref = touchCategory;
            } else if (prefIndex <= count1 + count2 + 1) {
                curPrefIndex = prefIndex - count1 - 2;
                curPref = assistCategory;
            } else {
                curPrefIndex = prefIndex - count1 - count2 - 3;
                curPref = gamepadCategory;
            }
            if (curPrefIndex < curPref.getPreferenceCount()) {
                // The slot just before a category gives -1, which is clamped to that category's
                // first child; only toggles react to the key.
                Preference preference = curPref.getPreference(curPrefIndex < 0 ? 0 : curPrefIndex);
                if (preference instanceof TogglePreference) {
                    ((TogglePreference) preference).handleDpadKey(keyCode);
                }
            }
        }
    }
}

/*
 * Input settings screen built from a preference XML through BaseActivity's loadPreferences. Before
 * loading, onCreate forces some boolean preferences off when the device lacks a touchscreen, a
 * sensor or vibrate permission, or is a television; configurePreferences (the base class hook this
 * class overrides) removes entries for absent hardware and attaches click listeners that open
 * sub-screens or show a device report. Between onResume and onPause it listens to the default
 * SharedPreferences: each change rebuilds AppSettings and refreshes the toggles, and a
 * navigationMode change restarts the activity. Controller keys are mapped by position onto the
 * toggles of the system and peripheral categories captured in configurePreferences.
 */
package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.ui.DeviceInfoUtils;
import app.ui.FileUtil;
import app.dialog.BaseActivity;
import app.emulator.core.dialog.PreferenceKeyNavigator;
import app.dialog2.DialogUtils;
import app.gl.AbiUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.mapping.GestureSettingsActivity;
import com.syrolix.lib_classicboy.controllers.mapping.SensorSettingsActivity;
import com.syrolix.lib_classicboy.preference.TogglePreference;

public class SettingsInputActivity extends BaseActivity implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        PreferenceKeyNavigator.Listener
{

    public AppConfig settings;
    public AppData inputConfig = null;
    public AppSettings inputState = null;
    public Controller controller = null;

    @Override
    public void attachBaseContext(final Context newBase) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base class creates
        // itself.
        settingsMode = true;
        super.onCreate(savedInstanceState);

        settings = AppConfig.getInstance();
        if (settings.mogaAModeEnabled)
        {
            this.controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, this.controller);
        }

        this.setTitle(R.string.screenInput_title);

        this.inputConfig = new AppData(this);
        this.inputState = new AppSettings(this, inputConfig);

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(this);

// バイブレーションのパーミッションの有無による設定の上書き
        if (!inputState.isTelevision)
        {
            if (inputState.hasTouchscreen == false)
            {
                StringUtils.putBoolean(prefs, "touchscreenEnabled", false);
            }
        }
        else
        {
            StringUtils.putBoolean(prefs, "touchscreenEnabled", false);
        }

        if (inputConfig.hasVibratePermission == false)
        {
            StringUtils.putBoolean(prefs, "touchscreenFeedback", false);
        }
        // Sensor input is forced off when no sensor is present, matching the removal of that entry
        // in configurePreferences.
        if (inputState.hasSensor == false)
        {
            StringUtils.putBoolean(prefs, "sensorInputEnabled", false);
        }

        loadPreferences(null, R.xml.preferences_settings_input);
    }


    @Override
    public void onDestroy()
    {
        // Open dialogs are dismissed before the activity goes away.
        DialogUtils.dismissAll();

        if (this.controller != null)
        {
            this.controller.exit();
        }
        super.onDestroy();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        if (this.controller != null)
        {
            this.controller.onPause();
        }

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistering here, paired with registering in onResume, means preference changes are
        // handled only while this screen is in the foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(this);
        // Toggles are refreshed before the listener is registered, so changes made in a sub-screen
        // while this one was paused show up on return.
        updateToggles();
        prefs.registerOnSharedPreferenceChangeListener(this);


        if (this.controller != null)
        {
            this.controller.onResume();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // A navigationMode change restarts the activity with its own intent so the whole screen is
        // rebuilt; any other key rebuilds AppSettings before updateToggles reads from it.
        if ( key.equals("navigationMode") )
        {
            finish();
            startActivity(getIntent());
        }
        else
        {
            this.inputState = new AppSettings(this, inputConfig);
            updateToggles();
        }
    }

    @Override
    public void configurePreferences(String key)
    {


        // All setup runs only when the root "screenInput" entry is found.
        Preference displayCategory = preferenceScreen.findPreference("screenInput");
        if ( displayCategory != null )
        {

            // Without a touchscreen the whole categoryInputSystem group is removed, so its
            // touchscreen and gesture listeners are never attached.
            if ( inputState.hasTouchscreen == false )
            {
                DeviceInfoUtils.removeFromGroup(this, "screenInput", "categoryInputSystem");
            }
            else
            {
                Preference touchScreenEnabled = preferenceScreen.findPreference("touchscreenEnabled");
                if ( touchScreenEnabled != null )
                {
                    touchScreenEnabled.setOnPreferenceClickListener(this);
                }

                Preference gestureInputEnabled = preferenceScreen.findPreference("gestureInputEnabled");
                if ( gestureInputEnabled != null )
                {
                    gestureInputEnabled.setOnPreferenceClickListener(this);
                }
            }


            // Without a sensor only the sensorInputEnabled entry is removed from the system group;
            // otherwise a click on it opens the sensor settings.
            if ( inputState.hasSensor == false )
            {
                DeviceInfoUtils.removeFromGroup(this, "categoryInputSystem", "sensorInputEnabled");
            }
            else
            {
                Preference sensorInputEnabled =  preferenceScreen.findPreference("sensorInputEnabled");
                if ( sensorInputEnabled != null )
                {
                    sensorInputEnabled.setOnPreferenceClickListener(this);
                }
            }

            AbiUtils abiInfo = AbiUtils.getInstance();
            // The back-button mapping entry is offered only when AbiUtils reports back-button
            // support.
            if (!abiInfo.backButtonSupported)
            {
                DeviceInfoUtils.removeFromGroup(this, "categoryInputPeripheral", "inputBackMappable");
            }

            // These groups are what onControllerKey indexes into; either can be null if its key is
            // absent, and onControllerKey checks for that.
            systemCategory = (PreferenceGroup)preferenceScreen.findPreference("categoryInputSystem");
            peripheralCategory = (PreferenceGroup)preferenceScreen.findPreference("categoryInputPeripheral");

            // The four player entries each open the per-player input menu in onPreferenceClick.
            Preference input1Enabled = preferenceScreen.findPreference("inputEnabled1");
            if ( input1Enabled != null )
            {
                input1Enabled.setOnPreferenceClickListener(this);
            }
            Preference input2Enabled = preferenceScreen.findPreference("inputEnabled2");
            if ( input2Enabled != null )
            {
                input2Enabled.setOnPreferenceClickListener(this);
            }
            Preference input3Enabled = preferenceScreen.findPreference("inputEnabled3");
            if ( input3Enabled != null )
            {
                input3Enabled.setOnPreferenceClickListener(this);
            }
            Preference input4Enabled = preferenceScreen.findPreference("inputEnabled4");
            if ( input4Enabled != null )
            {
                input4Enabled.setOnPreferenceClickListener(this);
            }
            Preference actionDeviceInfo = preferenceScreen.findPreference("actionDeviceInfo");
            if ( actionDeviceInfo != null )
            {
                actionDeviceInfo.setOnPreferenceClickListener(this);
            }

        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Dispatches on the preference key; a key with no branch does nothing, and true is
        // returned for all keys so the click counts as handled.
        String key = preference.getKey();

        // Shows the report from DeviceInfoUtils.buildDeviceReport in a plain alert dialog titled
        // with the device-info string.
        if ( key.equals("actionDeviceInfo") )
        {
            String deviceInfoTitle = this.getString(R.string.actionDeviceInfo_title);
            String deviceInfoText = DeviceInfoUtils.buildDeviceReport();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(deviceInfoTitle);
            builder.setMessage(deviceInfoText);
            builder.create().show();
        }
        else  if ( key.equals("touchscreenEnabled") )
        {
            // Opens the touchscreen settings screen (SettingsInputTpActivity).
            Intent intent = new Intent(this, SettingsInputTpActivity.class);
            startActivity(intent);
        }
        else if ( key.equals("gestureInputEnabled") )
        {
            Intent intent = new Intent(this, GestureSettingsActivity.class);
            startActivity(intent);
        }
        else if ( key.equals("sensorInputEnabled") )
        {
            Intent intent = new Intent(this, SensorSettingsActivity.class);
            startActivity(intent);
        }
        else if ( key.equals("inputEnabled1") )
        {
            Intent intent = new Intent(this, InputMenuActivity.class);
            // The player extra carries the number that ends the key, 1 for "inputEnabled1" up to 4
            // for "inputEnabled4".
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 1);
            startActivity(intent);
        }
        else if ( key.equals("inputEnabled2") )
        {
            Intent intent = new Intent(this, InputMenuActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 2);
            startActivity(intent);
        }
        else if ( key.equals("inputEnabled3") )
        {
            Intent intent = new Intent(this, InputMenuActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 3);
            startActivity(intent);
        }
        else if ( key.equals("inputEnabled4") )
        {
            Intent intent = new Intent(this, InputMenuActivity.class);
            intent.putExtra("com.syrolix.classicboy.EXTRA_PLAYER", 4);
            startActivity(intent);
        }

        return true;

    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void updateToggles()
    {
        // Values are read through inputState.prefs, so they reflect the AppSettings built most
        // recently.
        SharedPreferences prefs
                = inputState.prefs;
        boolean touchscreenEnabled = prefs.getBoolean("touchscreenEnabled", true);
        // Gesture and sensor entries are enabled only while touchscreen input is on; an unset
        // value counts as on.
        DeviceInfoUtils.updatePreferenceState(this, "gestureInputEnabled", touchscreenEnabled);
        DeviceInfoUtils.updatePreferenceState(this, "sensorInputEnabled", touchscreenEnabled);

        TogglePreference touchscreenEnabledPref
                = (TogglePreference)preferenceScreen.findPreference("touchscreenEnabled");
        if (touchscreenEnabledPref != null)
        {
            // Resyncs each visible toggle with the stored value, since a sub-screen may have
            // changed it.
            touchscreenEnabledPref.setCheckedInternal(prefs.getBoolean("touchscreenEnabled", true));
        }
        TogglePreference gestureInputEnabled
                = (TogglePreference)preferenceScreen.findPreference("gestureInputEnabled");
        if (gestureInputEnabled != null)
        {
            gestureInputEnabled.setCheckedInternal(prefs.getBoolean("gestureInputEnabled", true));
        }

        TogglePreference sensorInputEnabled
                = (TogglePreference)preferenceScreen.findPreference("sensorInputEnabled");
        if (sensorInputEnabled != null)
        {
            sensorInputEnabled.setCheckedInternal(inputState.isSensorInputEnabled());
        }

        TogglePreference vibrationEnabled
                = (TogglePreference)preferenceScreen.findPreference("sensorInputEnabled");
        if (vibrationEnabled != null)
        {
            vibrationEnabled.setCheckedInternal(inputState.isSensorInputEnabled());
        }

        // Keys run "inputEnabled1" to "inputEnabled4"; each toggle is set from
        // AppSettings.isInputEnabled for that player.
        for(int player=1; player<=4; player++)
        {
            String key = "inputEnabled" + player;
            TogglePreference inputEnabled = (TogglePreference)findPreference(key);
            if (inputEnabled != null)
            {
                inputEnabled.setCheckedInternal(inputState.isInputEnabled(player));
            }
        }
    }

    /**
     * Assigned in configurePreferences; null before then or when the group is not on the screen.
     */
    public PreferenceGroup systemCategory;
    public PreferenceGroup peripheralCategory;

    @Override
    public void onControllerKey(int keyCode, int action, KeyEvent event)
    {

        // Zero and negative key codes are ignored.
        if (keyCode <= 0)
        {
            return;
        }
        // keyCode is a 1-based position running through the system category, then the peripheral one
        int curCategory = 0;

        // Example: with 3 system entries curCategory becomes 4, and keyCodes 1 to 3 map to system
        // indices 0 to 2. With 2 peripheral entries maxCategory is 3, so keyCodes 5 and 6 map to
        // peripheral indices 0 and 1, and keyCode 4 matches neither range. If systemCategory is
        // null, curCategory stays 0 and keyCode 1 maps to peripheral index 0.
        if (systemCategory != null)
        {
            curCategory = systemCategory.getPreferenceCount() + 1;
            if (keyCode < curCategory)
            {
                Preference pref = systemCategory.getPreference(keyCode-1);
                if (pref instanceof TogglePreference)
                {
                    ((TogglePreference)pref).handleDpadKey(action);
                }
                // Returns even when the entry at that position is not a toggle, so a system-range
                // code never reaches the peripheral group.
                return;
            }
        }
        if (peripheralCategory != null)
        {
            int maxCategory = peripheralCategory.getPreferenceCount()+1;
            if ((keyCode>curCategory) && (keyCode<curCategory+maxCategory))
            {
                Preference pref = peripheralCategory.getPreference(keyCode-curCategory-1);
                if (pref instanceof TogglePreference)
                {
                    ((TogglePreference)pref).handleDpadKey(action);
                }
            }
        }
    }

}

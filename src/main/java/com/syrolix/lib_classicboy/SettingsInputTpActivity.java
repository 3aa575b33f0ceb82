/*
 * Touchscreen settings screen built from its own preference XML through BaseActivity. onCreate
 * forces touchscreen feedback off when vibrate permission is missing, and configurePreferences
 * removes that entry in the same case. While resumed it listens to the default SharedPreferences:
 * each change rebuilds AppSettings and passes it to updateToggles, which enables the auto-hold
 * entry and the screen entry according to the touchscreen state; a navigationMode change restarts
 * the activity. An optional action-bar switch writes touchscreenEnabled directly, and a MOGA
 * controller follows the activity lifecycle when that mode is on.
 */
package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.ui.DeviceInfoUtils;
import app.ui.FileUtil;
import app.dialog.BaseActivity;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

public class SettingsInputTpActivity extends BaseActivity implements
        Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener{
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

        this.setTitle(R.string.screenTouchscreen_title);

        this.inputConfig = new AppData(this);
        this.inputState = new AppSettings(this, inputConfig);

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(this);

// バイブレーションのパーミッションの有無による設定の上書き
        if (inputConfig.hasVibratePermission == false)
        {
            StringUtils.putBoolean(prefs, "touchscreenFeedback", false);
        }


        loadPreferences(null, R.xml.preferences_settings_input_tp);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The switch item is kept only when settingsSwitchEnabled is set and is removed otherwise.
        // Its initial state comes from the AppSettings current when the menu is created.
        getMenuInflater().inflate(R.menu.menu_input_tp, menu);

        if (settings.settingsSwitchEnabled)
        {
            final SwitchCompat toggle = (SwitchCompat)menu.findItem(R.id.toggleSwitch).getActionView();

            toggle.setChecked(this.inputState.touchscreenEnabled);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    boolean checked = toggle.isChecked();

                    // Reads inputState through the outer activity at click time, so the write goes
                    // to the prefs of the AppSettings rebuilt most recently.
                    SharedPreferences prefs = SettingsInputTpActivity.this.inputState.prefs;
                    StringUtils.putBoolean(prefs, "touchscreenEnabled", checked);
                }
            });
        }
        else
        {
            menu.removeItem(R.id.toggleSwitch);
        }
        return super.onCreateOptionsMenu(menu);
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
        // Unregistering here, paired with registering in onResume, limits change handling to when
        // this screen is in the foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(this);
        // AppSettings is rebuilt on every resume, so values changed while this screen was paused
        // reach updateToggles.
        this.inputState = new AppSettings(this, inputConfig);
        updateToggles(inputState);
        prefs.registerOnSharedPreferenceChangeListener(this);

        if (this.controller != null)
        {
            this.controller.onResume();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A navigationMode change restarts the activity with its own intent; any other key
        // rebuilds AppSettings and refreshes the entries.
        if ( key.equals("navigationMode") )
        {
            finish();
            startActivity(getIntent());
        }
        else
        {
            this.inputState = new AppSettings(this, inputConfig);
            updateToggles(inputState);
        }
    }

    @Override
    public void configurePreferences(String key)
    {


        Preference displayCategory = preferenceScreen.findPreference("screenTouchscreen");
        if ( displayCategory != null )
        {

            // Without vibrate permission the feedback entry is removed from the behavior group,
            // matching the forced-off value from onCreate.
            if ( inputConfig.hasVibratePermission == false )
            {
                DeviceInfoUtils.removeFromGroup(this, "categoryTouchscreenBehavior", "touchscreenFeedback");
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
        String key = preference.getKey();

        if ( key.equals("actionDeviceInfo") )
        {
            String deviceInfoTitle = this.getString(R.string.actionDeviceInfo_title);
            String deviceInfoText = DeviceInfoUtils.buildDeviceReport();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(deviceInfoTitle);
            builder.setMessage(deviceInfoText);
            builder.create().show();
        }

        // Returning true marks every click as handled, including keys with no branch.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void updateToggles(AppSettings inputState)
    {
        // Auto-hold is enabled only when touchscreen input is on and touchscreenAutoHold is
        // nonzero; for example, touchscreen on with auto-hold 0 leaves it disabled.
        DeviceInfoUtils.updatePreferenceState(this, "touchscreenAutoHoldables", (inputState.touchscreenEnabled != false )&&(inputState.touchscreenAutoHold != 0));

        Preference displayCategory = preferenceScreen.findPreference("screenTouchscreen");
        if ( displayCategory != null )
        {
            // The "screenTouchscreen" entry follows touchscreenEnabled, so turning touchscreen
            // input off disables it.
            displayCategory.setEnabled(inputState.touchscreenEnabled);
        }
    }
}

/*
 * Edits five gesture values held in fields. Each value is changed through a number picker whose
 * confirm callback updates the field, sets settingChanged and relabels the buttons through
 * refreshControls. Starting values come from AppSettings after loadGestureSettings, or from the
 * saved-instance bundle when the activity is recreated. The options menu restores defaults, saves
 * or navigates up, while the action-bar switch writes its boolean pref the moment it is toggled.
 * saveSettings writes the five values both on Save and in onDestroy.
 */
package com.syrolix.lib_classicboy.controllers.mapping;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.FileUtil;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

/**
 * Settings screen for touch gestures: angle tolerance, stroke dead zone, debounce time and the
 * analog stroke range, the values AppSettings.loadGestureSettings reads for the game. They are
 * global. Started from a core's gesture map ("launcher" extra "core") the switch turns that core's
 * gestures on and off, otherwise gesture input as a whole.
 */
public class GestureSettingsActivity extends AppCompatActivity {
    public AppConfig settings;
    public Controller gamepadController = null;
    /**
     * prefs is built on this store in onCreate; every read and write on this screen goes through
     * prefs.
     */
    public AppData settingsStore;
    public AppSettings prefs;
    /**
     * Decides which pref the action-bar switch controls.
     */
    public boolean fromCore;

    /**
     * Held as a fraction; the label and the picker show it times 100, e.g. 0.8 shows as 80.
     */
    public float angleTolerance;
    public int strokeDeadZone;
    public int debounceTime;
    public int analogStrokeMin;
    public int analogStrokeMax;
    /**
     * Set by each confirmed pick and by Defaults, cleared by Save, and carried through the
     * instance bundle.
     */
    public boolean settingChanged = false;

    public void attachBaseContext(Context c) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(c));
        } else {
            super.attachBaseContext(c);
        }
    }

    public void buttonAngleTolerance(View v) {
        // Held as a fraction from 0 to 1, edited as a whole percent.
        DialogUtils.showNumberPicker(this, getText(R.string.gesturesAngleTolerance_button), "%1$d %%", Math.round(100 * angleTolerance), 0, 100,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onValueSelected(Integer value, int which) {
                        // Only the positive button applies the pick; a cancel leaves both the
                        // field and settingChanged unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The cast makes this float division: confirming 65 stores 0.65, where
                            // integer division would have stored 0.
                            angleTolerance = (float) value / 100;
                            settingChanged = true;
                            refreshControls();
                        }
                    }
                });
    }

    public void buttonStrokeDeadZone(View v) {
        // The picker allows a dead zone from 1 to 20.
        DialogUtils.showNumberPicker(this, getText(R.string.gesturesStrokeDeadZone_button), "%1$d", strokeDeadZone, 1, 20,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            strokeDeadZone = value;
                            settingChanged = true;
                            refreshControls();
                        }
                    }
                });
    }

    public void buttonDebounceTime(View v) {
        // The picker allows a debounce time from 1 to 10.
        DialogUtils.showNumberPicker(this, getText(R.string.gesturesDebounceTime_button), "%1$d", debounceTime, 1, 10,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            debounceTime = value;
                            settingChanged = true;
                            refreshControls();
                        }
                    }
                });
    }

    public void buttonAnalogStrokeMin(View v) {
        // The minimum stays at or below the maximum: the picker stops at the current maximum.
        DialogUtils.showNumberPicker(this, getText(R.string.sensorAnalogStrokeMin_button), "%1$d", analogStrokeMin, 1, analogStrokeMax,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            analogStrokeMin = value;
                            settingChanged = true;
                            refreshControls();
                        }
                    }
                });
    }

    public void buttonAnalogStrokeMax(View v) {
        // The lower bound is the current minimum, so with the minimum picker capped at the maximum
        // the two cannot cross. For example, with 4 and 10 the minimum picker spans 1 to 10 and
        // this one spans 4 to 30.
        DialogUtils.showNumberPicker(this, getText(R.string.sensorAnalogStrokeMax_button), "%1$d", analogStrokeMax, analogStrokeMin, 30,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            analogStrokeMax = value;
                            settingChanged = true;
                            refreshControls();
                        }
                    }
                });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = AppConfig.getInstance();
        if (this.settings.mogaAModeEnabled) {
            gamepadController = Controller.getInstance(this);
            FileUtil.rebindMogaController(gamepadController, this);
            new ControllerInputListener(null, gamepadController);
        }

        this.settingsStore = new AppData(this);
        this.prefs = new AppSettings(this, this.settingsStore);
        // A missing extra gives null, and "core".equals(null) is false, so the global switch is
        // used.
        this.fromCore = "core".equals(getIntent().getStringExtra("launcher"));
        // Must run before the prefs fields are copied below and before coreId builds the switch
        // key in onCreateOptionsMenu.
        this.prefs.loadGestureSettings();

        // A recreated activity keeps the values being edited, saved or not.
        if (savedInstanceState != null) {
            // These keys are the ones onSaveInstanceState writes, so a recreated activity finds
            // all six.
            this.angleTolerance = savedInstanceState.getFloat("angleTolerance");
            this.strokeDeadZone = savedInstanceState.getInt("strokeDeadZone");
            this.debounceTime = savedInstanceState.getInt("debounceTime");
            this.analogStrokeMin = savedInstanceState.getInt("analogStrokeMin");
            this.analogStrokeMax = savedInstanceState.getInt("analogStrokeMax");
            this.settingChanged = savedInstanceState.getBoolean("settingChanged");
        } else {
            this.angleTolerance = this.prefs.gesturesAngleTolerance;
            this.strokeDeadZone = this.prefs.gesturesStrokeDeadZone;
            this.debounceTime = this.prefs.gesturesDebounceTime;
            this.analogStrokeMin = this.prefs.gesturesAnalogStrokeMin;
            this.analogStrokeMax = this.prefs.gesturesAnalogStrokeMax;
        }

        setTitle(R.string.gesturesSettings_title);
        setContentView(R.layout.gesture_settings_activity);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs after setContentView because setLabel looks its buttons up in the inflated layout.
        refreshControls();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gestures, menu);

        if (this.settings.settingsSwitchEnabled) {
            final SwitchCompat toggleSwitch = (SwitchCompat) menu.findItem(R.id.toggleSwitch).getActionView();
            // From a core's gesture map the switch is that core's (true when never set), otherwise
            // it is the global "gestureInputEnabled".
            final String key = this.fromCore ? this.prefs.coreId + "_GesturesCustomEnabled" : "gestureInputEnabled";
            toggleSwitch.setChecked(this.fromCore ? prefs.getBooleanPref(key, true) : prefs.gestureInputEnabled);
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Written on every toggle, independent of Save and of settingChanged.
                    prefs.setBooleanPref(key, isChecked);
                }
            });
        } else {
            // With the switch setting off, the menu shows no switch at all.
            menu.removeItem(R.id.toggleSwitch);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        // Open pickers are dismissed before saving; their pending choices are not applied.
        DialogUtils.dismissAll();
        // As on the tilt settings screen, edits are kept on leaving whether or not Save was chosen.
        saveSettings();
        if (this.gamepadController != null) {
            this.gamepadController.exit();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.gesturesDefault) {
            // The defaults loadGestureSettings uses when nothing is stored
            angleTolerance = 0.8f;
            strokeDeadZone = 4;
            debounceTime = 1;
            analogStrokeMin = 4;
            analogStrokeMax = 10;
            // The defaults are only shown here; they reach the stored prefs on Save or in
            // onDestroy.
            refreshControls();
            settingChanged = true;
        } else if (i == R.id.gesturesSave) {
            saveSettings();
            settingChanged = false;
        } else if (i == android.R.id.home) {
            // The up arrow behaves like Back.
            onBackPressed();
        } else {
            // Unhandled items return false so Android's normal menu handling continues.
            return false;
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        if (this.gamepadController != null) {
            this.gamepadController.onPause();
        }
    }

    public void onResume() {
        super.onResume();
        if (this.gamepadController != null) {
            this.gamepadController.onResume();
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putFloat("angleTolerance", this.angleTolerance);
        savedInstanceState.putInt("strokeDeadZone", this.strokeDeadZone);
        savedInstanceState.putInt("debounceTime", this.debounceTime);
        savedInstanceState.putInt("analogStrokeMin", this.analogStrokeMin);
        savedInstanceState.putInt("analogStrokeMax", this.analogStrokeMax);
        savedInstanceState.putBoolean("settingChanged", this.settingChanged);
        super.onSaveInstanceState(savedInstanceState);
    }

    /** Writes the keys loadGestureSettings reads; the stroke range is stored in order. */
    public final void saveSettings() {
        this.prefs.setFloatPref("gesturesAngleTolerance", this.angleTolerance);
        this.prefs.setIntPref("gesturesStrokeDeadZone", this.strokeDeadZone);
        this.prefs.setIntPref("gesturesDebounceTime", this.debounceTime);
        // Min and max write the smaller and larger of the pair, so a restored 12 and 10 is stored
        // as min 10 and max 12.
        this.prefs.setIntPref("gesturesAnalogStrokeMin", Math.min(this.analogStrokeMin, this.analogStrokeMax));
        this.prefs.setIntPref("gesturesAnalogStrokeMax", Math.max(this.analogStrokeMin, this.analogStrokeMax));
    }

    public final void refreshControls() {
        // Rounds the fraction to a whole percent, e.g. 0.805 shows as 81%.
        setLabel(R.id.gestureAngleTolerance, getString(R.string.gesturesAngleTolerance_button) + " : " + Math.round(100 * this.angleTolerance) + "%");
        setLabel(R.id.gestureStrokeDeadZone, getString(R.string.gesturesStrokeDeadZone_button) + " : " + this.strokeDeadZone);
        setLabel(R.id.gestureDebounceTime, getString(R.string.gesturesDebounceTime_button) + " : " + this.debounceTime);
        setLabel(R.id.gestureStrokeMin, getString(R.string.sensorAnalogStrokeMin_button) + " : " + this.analogStrokeMin);
        setLabel(R.id.gestureStrokeMax, getString(R.string.sensorAnalogStrokeMax_button) + " : " + this.analogStrokeMax);
    }

    public final void setLabel(int buttonId, String label) {
        // The id must name a Button in the gesture layout; any other view type makes this cast
        // throw.
        Button button = (Button) findViewById(buttonId);
        button.setText(label);
    }
}

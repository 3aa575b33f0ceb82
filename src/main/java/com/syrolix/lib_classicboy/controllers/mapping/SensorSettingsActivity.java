/*
 * Lets the user tune the accelerometer tilt control for directional input while watching a live
 * preview of its effect. Settings are held in this activity's fields. On creation they are seeded
 * from the saved instance state, or else from AppSettings. Each edit is pushed straight into the
 * TiltSensorController, which reports tilt back through the two notify callbacks that move the
 * DpadSettingsOverlay ball and refresh the angle labels. saveSettings persists the fields under
 * per-core keys when the launching player matches the current core. It runs on creation, from the
 * Save menu and on destroy.
 */
package com.syrolix.lib_classicboy.controllers.mapping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.ui.FileUtil;
import app.dialog2.DialogHelper;
import app.dialog2.DialogUtils;
import app.core.touch.TiltSensorController;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

/**
 * Implements TiltCallback, so the sensor controller created in onCreate calls notifyAnalogChanged
 * or notifyDirectionsChanged here with each tilt update.
 */
public class SensorSettingsActivity
        extends AppCompatActivity
        implements TiltSensorController.TiltCallback {
    public AppConfig settings;
    public Controller gamepadController = null;
    public AppData settingsStore;
    public AppSettings prefs;

    /**
     * True when tilt drives an analog stick, false for a digital d-pad. Set from
     * touchscreenDirectionMode or the mode toggle.
     */
    public boolean analogDirectional;
    /**
     * When true the controller uses only the dominant axis (dominantAxisOnly), and the tolerance
     * setting becomes editable.
     */
    public boolean analogOctagonal;
    public boolean pitchEnabled;
    public boolean rollEnabled;
    /**
     * A fraction from 0 to 1, edited and shown as a whole percent (0.8 is shown as 80 %) and
     * passed to setSmoothing.
     */
    public float angleTolerance;
    /**
     * Picked in the range 1 to 90 and passed to setGestureThreshold. Editable only in digital
     * mode.
     */
    public float angleDeadZone;
    /**
     * The stroke bounds are picked in the range 1 to 90. The pickers keep min no greater than max,
     * and saveSettings orders them again before storing.
     */
    public float analogStrokeMin;
    public float analogStrokeMax;

    public DpadSettingsOverlay dpadOverlay;
    /**
     * Center of the sensor direction view, computed in onWindowFocusChanged. It stays at (0,0)
     * until the window first gains focus.
     */
    public Point overlayCenter;
    /**
     * Latest analog stick position reported by the controller. Reset to (0,0) when analog mode is
     * shown.
     */
    public PointF analogPosition;
    public Drawable digitalBallDrawable;
    public Drawable analogBallDrawable;

    /**
     * Three mode caption views. Only the first receives text, and the other two are cleared.
     */
    public TextView[] modeLabels;
    public ToggleButton directionalModeToggle;
    public Button analogStrokeMinButton;
    public Button analogStrokeMaxButton;
    public Button angleToleranceButton;
    public Button angleDeadZoneButton;
    public ProgressBar analogStrengthBar;
    public CheckBox leftRightCheck;
    public CheckBox upDownCheck;
    public CheckBox octagonalCheck;
    public TextView pitchText;
    public TextView rollText;
    /**
     * True only when the EXTRA_PLAYER extra equals prefs.emuCoreIndex. It selects the
     * core-prefixed preference keys for loading, saving and the enable switch.
     */
    public boolean playerMatched;

    public SensorManager sensorManager;
    public TiltSensorController sensorListener;

    public long lastSensorTime = 0;
    /**
     * Picked in the range 1 to 10 and passed to setFilterSize.
     */
    public int debounceTime;
    public View sensorDirView;
    /**
     * Marks unsaved edits. Set by each setting change, cleared by the Save menu item, and carried
     * across recreation in the Bundle.
     */
    public boolean settingChanged = false;

    /**
     * Wraps the base context with LocaleWrapper only when it is enabled, so resources load in the
     * chosen locale.
     */
    public void attachBaseContext(Context c) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(c));
        } else {
            super.attachBaseContext(c);
        }
    }

    /**
     * Recenters the preview and stops sensor updates while the picker is open. The picker offers
     * the current min up to 90. onValueSelected restarts listening at its end, whichever button it
     * reports.
     */
    public void buttonAnalogStrokeMax(View v) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
        this.sensorListener.sensorManager.unregisterListener(this.sensorListener);

        DialogUtils.showNumberPicker(this, getText(R.string.sensorAnalogStrokeMax_button), "%1$d", Math.round(analogStrokeMax), Math.round(analogStrokeMin), 90,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onButtonClicked(int which) {
                        DialogHelper.apply(this, which);
                    }

                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Guards a value below the current min by collapsing the range: with
                            // min 5 and a pick of 3, both min and max become 3.
                            if (value < analogStrokeMin) {
                                analogStrokeMin = value;
                                analogStrokeMax = analogStrokeMin;
                            } else {
                                analogStrokeMax = value;
                            }
                            // The new range goes to the controller at once, so the preview uses it
                            // before anything is saved.
                            sensorListener.setAnalogRange(analogStrokeMin, analogStrokeMax);
                            settingChanged = true;
                            updateStrokeMinLabel();
                            updateStrokeMaxLabel();

                            if (dpadOverlay != null) {
                                dpadOverlay.resetPosition();
                            }
                        }
                        sensorListener.startListening();
                    }
                });
    }

    /**
     * Same flow as the max picker. The picker offers 1 up to the current max, so min is never
     * offered above max.
     */
    public void buttonAnalogStrokeMin(View v) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
        this.sensorListener.sensorManager.unregisterListener(this.sensorListener);

        DialogUtils.showNumberPicker(this, getText(R.string.sensorAnalogStrokeMin_button), "%1$d", Math.round(analogStrokeMin), 1, Math.round(analogStrokeMax),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onButtonClicked(int which) {
                        DialogHelper.apply(this, which);
                    }

                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Guards a value above max by shifting the range up: with min 5, max
                            // 25 and a pick of 30, min becomes 25 and max becomes 30.
                            if (value > analogStrokeMax) {
                                analogStrokeMin = analogStrokeMax;
                                analogStrokeMax = value;
                            } else {
                                analogStrokeMin = value;
                            }
                            sensorListener.setAnalogRange(analogStrokeMin, analogStrokeMax);
                            settingChanged = true;
                            updateStrokeMinLabel();
                            updateStrokeMaxLabel();

                            if (dpadOverlay != null) {
                                dpadOverlay.resetPosition();
                            }
                        }
                        sensorListener.startListening();
                    }
                });
    }

    /**
     * Picks the dead zone in the range 1 to 90, with sensor updates paused while the dialog is
     * open.
     */
    public void buttonAngleDeadZone(View v) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
        this.sensorListener.sensorManager.unregisterListener(this.sensorListener);

        DialogUtils.showNumberPicker(this, getText(R.string.gesturesStrokeDeadZone_button), "%1$d", Math.round(angleDeadZone), 1, 90,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onButtonClicked(int which) {
                        DialogHelper.apply(this, which);
                    }

                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            angleDeadZone = value;
                            sensorListener.setGestureThreshold(angleDeadZone);
                            settingChanged = true;
                            updateDeadZoneLabel();
                        }
                        // Listening restarts even when the dialog is cancelled, because it was
                        // unregistered before the picker opened.
                        sensorListener.startListening();
                    }
                });
    }

    /**
     * Tolerance is shown in the picker as a whole percent from 0 to 100. The current fraction is
     * scaled by 100 and truncated.
     */
    public void buttonAngleTolerance(View v) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
        this.sensorListener.sensorManager.unregisterListener(this.sensorListener);

        DialogUtils.showNumberPicker(this, getText(R.string.gesturesAngleTolerance_button), "%1$d %%", (int) (100 * angleTolerance), 0, 100,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onButtonClicked(int which) {
                        DialogHelper.apply(this, which);
                    }

                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Converts back to a fraction: a pick of 65 gives 0.65.
                            angleTolerance = (float) value / 100;
                            sensorListener.setSmoothing(angleTolerance);
                            settingChanged = true;
                            updateToleranceLabel();
                        }
                        sensorListener.startListening();
                    }
                });
    }

    /**
     * The tolerance button is usable only while octagonal constraint is on. refreshFilters is
     * called after the flag changes so the controller picks up the new value.
     */
    public void buttonCheckOctagonal(final View v) {
        final CheckBox cb = (CheckBox) v;
        if (cb.isChecked()) {
            analogOctagonal = true;
            angleToleranceButton.setEnabled(true);
        } else {
            analogOctagonal = false;
            angleToleranceButton.setEnabled(false);
        }
        settingChanged = true;
        sensorListener.dominantAxisOnly = analogOctagonal;
        sensorListener.refreshFilters();

        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
    }

    /**
     * Mirrors the checkbox into both this activity and the controller, then rebuilds the
     * controller filters. No dialog is involved, so listening is not paused.
     */
    public void buttonCheckPitch(final View v) {
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            pitchEnabled = true;
        } else {
            pitchEnabled = false;
        }
        // The controller field must be set before refreshFilters, which reads the current flags.
        sensorListener.pitchEnabled = pitchEnabled;
        sensorListener.refreshFilters();
        settingChanged = true;

        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
    }

    /**
     * Same pattern as pitch, for the roll axis.
     */
    public void buttonCheckRoll(final View v) {
        boolean checked = ((CheckBox) v).isChecked();
        if (checked) {
            rollEnabled = true;
        } else {
            rollEnabled = false;
        }
        sensorListener.rollEnabled = rollEnabled;
        sensorListener.refreshFilters();
        settingChanged = true;

        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
    }

    /**
     * Debounce is an integer from 1 to 10, passed to the controller as its filter size.
     */
    public void buttonDebounceTime(final View v) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
        this.sensorListener.sensorManager.unregisterListener(this.sensorListener);

        DialogUtils.showNumberPicker(this, getText(R.string.gesturesDebounceTime_button), "%1$d", (int) debounceTime, 1, 10,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onButtonClicked(int which) {
                        DialogHelper.apply(this, which);
                    }

                    @Override
                    public void onValueSelected(Integer value, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            debounceTime = value;
                            sensorListener.setFilterSize(debounceTime);
                            settingChanged = true;
                            updateDebounceLabel();
                        }
                        sensorListener.startListening();
                    }
                });
    }

    /**
     * Sensor updates are unregistered while the mode and filters change, then restarted once the
     * buttons and ball drawable match the new mode.
     */
    public void buttonToggleDirectionalMode(final View v) {
        ToggleButton tb = (ToggleButton) v;
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }

        sensorListener.sensorManager.unregisterListener(sensorListener);

        if (tb.isChecked()) {
            analogDirectional = true;
            sensorListener.analogMode = true;
            sensorListener.refreshFilters();
        } else {
            analogDirectional = false;
            sensorListener.analogMode = false;
            sensorListener.refreshFilters();
        }
        updateDirectionalUi();
        updateModeLabels();
        sensorListener.startListening();
    }

    /**
     * Order matters here. Sensor settings are loaded before fields are read from prefs. The layout
     * is set before any findViewById. The UI refresh helpers run before the controller exists,
     * because they do not touch it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = AppConfig.getInstance();
        // The Moga controller is connected only when the A-mode option is on. gamepadController
        // stays null otherwise, and the lifecycle methods check for that.
        if (this.settings.mogaAModeEnabled) {
            gamepadController = Controller.getInstance(this);
            FileUtil.rebindMogaController(gamepadController, this);
            new ControllerInputListener(null, gamepadController);
        }

        this.settingsStore = new AppData(this);
        this.prefs = new AppSettings(this, this.settingsStore);

        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_PLAYER")) {
            int player = intent.getIntExtra("EXTRA_PLAYER", -1);
            // A negative or missing player never matches, so the global, unprefixed preference
            // keys are used.
            if (player >= 0 && player == prefs.emuCoreIndex) {
                this.playerMatched = true;
            }
        }
        this.prefs.loadSensorSettings(playerMatched);

        // A recreated activity restores the unsaved working values from the Bundle instead of
        // reloading prefs, so edits survive a rotation.
        if (savedInstanceState != null) {
            this.analogDirectional = savedInstanceState.getBoolean("isAnalogDir");
            this.analogOctagonal = savedInstanceState.getBoolean("isAnalogOctagonal");
            this.pitchEnabled = savedInstanceState.getBoolean("isPitchEnabled");
            this.rollEnabled = savedInstanceState.getBoolean("isRollEnabled");
            this.angleTolerance = savedInstanceState.getFloat("angleTolerance");
            this.angleDeadZone = savedInstanceState.getFloat("angleDeadZone");
            this.debounceTime = savedInstanceState.getInt("debounceTime");
            this.analogStrokeMax = savedInstanceState.getFloat("analogStrokeMax");
            this.analogStrokeMin = savedInstanceState.getFloat("analogStrokeMin");
            this.settingChanged = savedInstanceState.getBoolean("settingChanged");
        } else {
            // Any direction mode string other than "analog" selects digital mode.
            if (this.prefs.touchscreenDirectionMode.equals("analog")) {
                this.analogDirectional = true;
            } else {
                this.analogDirectional = false;
            }
            this.analogOctagonal = this.prefs.isAnalogDpadOctagonConstrained();

            this.pitchEnabled = this.prefs.sensorPitchEnabled;
            this.rollEnabled = this.prefs.sensorRollEnabled;
            this.angleTolerance = this.prefs.sensorAngleTolerance;
            this.angleDeadZone = this.prefs.sensorAngleDeadZone;
            this.debounceTime = this.prefs.sensorDebounceTime;
            this.analogStrokeMin = this.prefs.sensorAnalogStrokeMin;
            this.analogStrokeMax = this.prefs.sensorAnalogStrokeMax;
            this.settingChanged = false;
        }
        setContentView(R.layout.sensor_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            getDelegate().setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        }
        this.dpadOverlay = (DpadSettingsOverlay) findViewById(R.id.dpadOverlay);

        this.overlayCenter = new Point();
        this.analogPosition = new PointF();
        // The returned Resources object is discarded.
        getResources();
        this.digitalBallDrawable = ContextCompat.getDrawable(this, R.drawable.ic_digital_ball);
        this.analogBallDrawable = ContextCompat.getDrawable(this, R.drawable.ic_analog_ball);

        this.sensorDirView = findViewById(R.id.sensorDirView);
        this.directionalModeToggle = (ToggleButton) findViewById(R.id.sensorDirMode);
        this.analogStrengthBar = (ProgressBar) findViewById(R.id.analogStrength);
        this.pitchText = (TextView) findViewById(R.id.textViewPitch);
        this.rollText = (TextView) findViewById(R.id.textViewRoll);
        this.leftRightCheck = (CheckBox) findViewById(R.id.selectLeftRight);
        // The left/right checkbox reflects pitchEnabled and the up/down checkbox reflects roll,
        // matching the fields refreshControls writes to them.
        this.leftRightCheck.setChecked(this.pitchEnabled);
        this.upDownCheck = (CheckBox) findViewById(R.id.selectUpDown);
        this.upDownCheck.setChecked(this.rollEnabled);
        this.octagonalCheck = (CheckBox) findViewById(R.id.selectOctagonal);
        this.octagonalCheck.setChecked(this.analogOctagonal);
        this.modeLabels = new TextView[3];
        this.modeLabels[0] = (TextView) findViewById(R.id.textView1);
        this.modeLabels[1] = (TextView) findViewById(R.id.textView2);
        this.modeLabels[2] = (TextView) findViewById(R.id.textView3);

        this.analogStrokeMinButton = (Button) findViewById(R.id.analogStrokeMin);
        this.analogStrokeMaxButton = (Button) findViewById(R.id.analogStrokeMax);
        this.angleToleranceButton = (Button) findViewById(R.id.angleToleranceSetting);
        this.angleDeadZoneButton = (Button) findViewById(R.id.angleDeadZone);

        // The mode UI is drawn with overlayCenter still at (0,0). onWindowFocusChanged later moves
        // the ball to the real center.
        updateModeLabels();
        updateDirectionalUi();
        refreshControls();

        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer, sensorListener stays null and the activity finishes. That is
        // why the pause, resume and save paths check for null.
        if (this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            this.sensorListener =
                    new TiltSensorController(this, this.sensorManager, this, this.debounceTime, this.analogDirectional, this.analogOctagonal, true);

            this.sensorListener.setEnabled(true);
            // Pushes the current values into the new controller and writes them back to prefs, so
            // the controller matches what the screen shows.
            saveSettings();
        } else {
            Messages.showToast(this, "Acceleromenter not found.");
            finish();
        }
    }

    /**
     * The enable switch is shown only when settingsSwitchEnabled is set, otherwise its menu item
     * is removed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_gestures, menu);

        if (this.settings.settingsSwitchEnabled) {
            MenuItem toggleItem = menu.findItem(R.id.toggleSwitch);
            final SwitchCompat toggleSwitch = (SwitchCompat) toggleItem.getActionView();
            if (this.playerMatched) {
                // The per-core switch key defaults to true when it has never been stored.
                final String key = this.prefs.coreId + "_SensorInputEnabled";
                toggleSwitch.setChecked(prefs.getBooleanPref(key, true));
                toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        prefs.setBooleanPref(key, toggleSwitch.isChecked());
                    }
                });
            } else {
                toggleSwitch.setChecked(this.prefs.isSensorInputEnabled());
                toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AppSettings settingsPrefs = prefs;
                        boolean checked = toggleSwitch.isChecked();
                        // The global toggle writes the "sensorInputEnabled" key directly through
                        // the SharedPreferences editor instead of the setter used for per-core
                        // keys.
                        settingsPrefs.prefs.edit().putBoolean("sensorInputEnabled", checked).apply();
                    }
                });
            }
        } else {
            menu.removeItem(R.id.toggleSwitch);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Open dialogs are dismissed first. Settings are then saved, so leaving the screen keeps the
     * edits even without using the Save menu item.
     */
    public void onDestroy() {
        DialogUtils.dismissAll();
        saveSettings();
        if (this.gamepadController != null) {
            this.gamepadController.exit();
        }
        super.onDestroy();
    }

    /**
     * Returns true for the three handled items and false for others, so the framework continues
     * its normal dispatch.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.gesturesDefault) {
            // The defaults reset tolerance, dead zone, debounce, stroke range and axes. Analog
            // mode and octagonal constraint keep their current values.
            angleTolerance = 0.8f;
            angleDeadZone = 5;
            debounceTime = 4;
            analogStrokeMin = 5;
            analogStrokeMax = 25;

            rollEnabled = false;
            pitchEnabled = true;
            // Each axis flag is followed by refreshFilters, mirroring the checkbox handlers.
            sensorListener.pitchEnabled = pitchEnabled;
            sensorListener.refreshFilters();

            sensorListener.rollEnabled = rollEnabled;
            sensorListener.refreshFilters();

            sensorListener.setSmoothing(angleTolerance);
            sensorListener.setGestureThreshold(angleDeadZone);
            sensorListener.setFilterSize(debounceTime);
            sensorListener.setAnalogRange(analogStrokeMin, analogStrokeMax);

            // Rewrites the labels and axis checkboxes from the new defaults and recenters the
            // preview. Nothing is persisted until Save or destroy.
            refreshControls();

            settingChanged = true;

        } else if (i == R.id.gesturesSave) {
            saveSettings();
            settingChanged = false;

        } else if (i == android.R.id.home) {
            // Emulate "Back" button.
            onBackPressed();

        } else {
            return false;
        }
        return true;
    }

    /**
     * Sensor updates stop while the activity is not in the foreground, and onResume restarts them.
     */
    public void onPause() {
        super.onPause();
        if (this.gamepadController != null) {
            this.gamepadController.onPause();
        }
        if (this.sensorListener != null) {
            this.sensorListener.sensorManager.unregisterListener(this.sensorListener);
        }
    }

    public void onResume() {
        super.onResume();
        if (this.gamepadController != null) {
            this.gamepadController.onResume();
        }
        if (this.sensorListener != null) {
            this.sensorListener.startListening();
        }
    }

    /**
     * Stores every working value, including settingChanged, under the same keys onCreate reads
     * back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isAnalogDir", this.analogDirectional);
        savedInstanceState.putBoolean("isAnalogOctagonal", this.analogOctagonal);
        savedInstanceState.putBoolean("isPitchEnabled", this.pitchEnabled);
        savedInstanceState.putBoolean("isRollEnabled", this.rollEnabled);
        savedInstanceState.putFloat("angleTolerance", this.angleTolerance);
        savedInstanceState.putFloat("angleDeadZone", this.angleDeadZone);
        savedInstanceState.putInt("debounceTime", this.debounceTime);
        savedInstanceState.putFloat("analogStrokeMax", this.analogStrokeMax);
        savedInstanceState.putFloat("analogStrokeMin", this.analogStrokeMin);
        savedInstanceState.putBoolean("settingChanged", this.settingChanged);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The center is recomputed each time focus is gained, because view sizes are known only after
     * layout.
     */
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            int[] origin = new int[2];
            this.sensorDirView.getLocationInWindow(origin);

            // cx is the view's horizontal middle in window coordinates, and cy is half the view's
            // height. Both the start point and the ball point of the overlay are set to this
            // center.
            int cx = origin[0] + (this.sensorDirView.getWidth() / 2);
            int cy = (this.sensorDirView.getHeight() / 2);
            if (this.overlayCenter != null) {
                this.overlayCenter.x = cx;
                this.overlayCenter.y = cy;
            }
            if (this.dpadOverlay != null) {
                this.dpadOverlay.startPoint.x = cx;
                this.dpadOverlay.ballPoint.x = cx;
                this.dpadOverlay.startPoint.y = cy;
                this.dpadOverlay.ballPoint.y = cy;
                this.dpadOverlay.refresh();
            }
        }
    }

    /**
     * Writes every tuned value except direction mode and octagonal constraint. With a matching
     * player the keys take the form coreId + "_sensorPitchEnabled", and otherwise the bare names
     * are used.
     */
    public final void saveSettings() {
        String prefix = "";
        // Min and max are ordered here, so stored prefs always have min no greater than max,
        // whatever the fields hold.
        float min = Math.min(this.analogStrokeMin, this.analogStrokeMax);
        float max = Math.max(this.analogStrokeMin, this.analogStrokeMax);
        if (this.playerMatched) {
            prefix = prefs.coreId + "_";
        }
        this.prefs.setBooleanPref(prefix + "sensorPitchEnabled", this.pitchEnabled);
        this.prefs.setBooleanPref(prefix + "sensorRollEnabled", this.rollEnabled);
        this.prefs.setFloatPref(prefix + "sensorAngleTolerance", this.angleTolerance);
        this.prefs.setFloatPref(prefix + "sensorAngleDeadZone", this.angleDeadZone);
        this.prefs.setIntPref(prefix + "sensorDebounceTime", this.debounceTime);
        this.prefs.setFloatPref(prefix + "sensorAnalogStrokeMin", min);
        this.prefs.setFloatPref(prefix + "sensorAnalogStrokeMax", max);

        // No accelerometer: there is no sensor listener to update.
        if (this.sensorListener == null) {
            return;
        }

        // After storing, the same values are reapplied to the controller, with refreshFilters
        // after each axis flag.
        this.sensorListener.pitchEnabled = this.pitchEnabled;
        this.sensorListener.refreshFilters();

        this.sensorListener.rollEnabled = this.rollEnabled;
        this.sensorListener.refreshFilters();

        this.sensorListener.setSmoothing(this.angleTolerance);
        this.sensorListener.setGestureThreshold(this.angleDeadZone);
        this.sensorListener.setFilterSize(this.debounceTime);
        this.sensorListener.setAnalogRange(min, max);
    }

    /**
     * Analog mode: the ball follows the tilt stick, and the bar shows its length in percent.
     */
    public void notifyAnalogChanged(float x, float y, float pitch, float roll) {
        // The position is stored even when the overlay or bar views are null.
        this.analogPosition.x = x;
        this.analogPosition.y = y;
        if (this.dpadOverlay != null) {
            this.dpadOverlay.moveByAnalog(x, y);
        }
        if (this.analogStrengthBar != null) {
            // The bar shows the stick length as a percent, capped at 100: (0.3, 0.4) gives 50,
            // while (0.6, 0.8) or anything longer gives 100.
            this.analogStrengthBar.setProgress(Math.round(100 * Math.min(1.0f, (float) Math.hypot(x, y))));
        }
        updateAngleLabels(pitch, roll);
    }

    /**
     * Digital mode: the ball steps in the pressed directions {up, down, left, right}.
     */
    public void notifyDirectionsChanged(boolean[] directions, float pitch, float roll) {
        if (this.dpadOverlay != null) {
            this.dpadOverlay.moveByDpad(directions);
        }
        updateAngleLabels(pitch, roll);
    }

    /**
     * Shows the raw float angles appended to their localized captions, and skips a label whose
     * view is missing.
     */
    public final void updateAngleLabels(float pitch, float roll) {
        if (this.pitchText != null) {
            String label = getString(R.string.sensorAnglePitch) + " : " + pitch;
            this.pitchText.setText(label);
        }

        if (this.rollText != null) {
            String label = getString(R.string.sensorAngleRoll) + " : " + roll;
            this.rollText.setText(label);
        }
    }

    /**
     * Rewrites the five value labels and both axis checkboxes from the fields, then recenters the
     * preview. The octagonal checkbox and mode toggle are left as they are.
     */
    public final void refreshControls() {
        updateToleranceLabel();
        updateDeadZoneLabel();
        updateDebounceLabel();
        updateStrokeMinLabel();
        updateStrokeMaxLabel();
        this.leftRightCheck.setChecked(this.pitchEnabled);
        this.upDownCheck.setChecked(this.rollEnabled);
        if (this.dpadOverlay != null) {
            this.dpadOverlay.resetPosition();
        }
    }

    /**
     * Analog mode enables the stroke range, strength bar and octagonal checkbox, and disables the
     * dead zone. Digital mode reverses this and also disables tolerance.
     */
    public final void updateDirectionalUi() {
        if (this.analogDirectional) {
            this.directionalModeToggle.setChecked(true);
            this.angleDeadZoneButton.setEnabled(false);
            this.analogStrokeMinButton.setEnabled(true);
            this.analogStrokeMaxButton.setEnabled(true);
            // In analog mode, tolerance is usable only with octagonal constraint, the same rule
            // buttonCheckOctagonal applies.
            if (this.analogOctagonal) {
                this.angleToleranceButton.setEnabled(true);
            } else {
                this.angleToleranceButton.setEnabled(false);
            }

            this.octagonalCheck.setEnabled(true);
            this.analogStrengthBar.setEnabled(true);

            this.analogPosition.x = 0;
            this.analogPosition.y = 0;
            // The ball drawable is swapped to suit the mode and placed at the stored center.
            this.dpadOverlay.setBall(this.analogBallDrawable, this.overlayCenter.x, this.overlayCenter.y);
            this.dpadOverlay.postInvalidate();
        } else {
            this.directionalModeToggle.setChecked(false);
            this.angleDeadZoneButton.setEnabled(true);
            this.analogStrokeMinButton.setEnabled(false);
            this.analogStrokeMaxButton.setEnabled(false);
            this.angleToleranceButton.setEnabled(false);
            this.octagonalCheck.setEnabled(false);
            this.analogStrengthBar.setEnabled(false);
            this.dpadOverlay.setBall(this.digitalBallDrawable, this.overlayCenter.x, this.overlayCenter.y);
            this.dpadOverlay.postInvalidate();
        }
    }

    /**
     * Each label helper looks its button up by id rather than using the cached field, and appends
     * the raw value to the localized caption.
     */
    public final void updateStrokeMaxLabel() {
        String label = getString(R.string.sensorAnalogStrokeMax_button) + " : " + this.analogStrokeMax;
        Button button = (Button) findViewById(R.id.analogStrokeMax);
        button.setText(label);
    }

    public final void updateStrokeMinLabel() {
        String label = getString(R.string.sensorAnalogStrokeMin_button) + " : " + this.analogStrokeMin;
        Button button = (Button) findViewById(R.id.analogStrokeMin);
        button.setText(label);
    }

    public final void updateDeadZoneLabel() {
        String label = getString(R.string.sensorAngleDeadZone_button) + " : " + this.angleDeadZone;
        Button button = (Button) findViewById(R.id.angleDeadZone);
        button.setText(label);
    }

    public final void updateToleranceLabel() {
        // Tolerance is shown rounded to a whole percent: 0.8 appears as 80%.
        String label = getString(R.string.sensorAngleTolerance_button) + " : " + Math.round(100 * this.angleTolerance) + "%";
        Button button = (Button) findViewById(R.id.angleToleranceSetting);
        button.setText(label);
    }

    /**
     * The debounce button has no cached field, so it is always found by id.
     */
    public final void updateDebounceLabel() {
        String label = getString(R.string.gesturesDebounceTime_button) + " : " + this.debounceTime;
        Button button = (Button) findViewById(R.id.debounceTime);
        button.setText(label);
    }

    /**
     * The first caption names the active mode, analog strength or digital d-pad.
     */
    public final void updateModeLabels() {
        if (this.analogDirectional) {
            this.modeLabels[0].setText(R.string.analogStrength);
        } else {
            this.modeLabels[0].setText(R.string.digitalDpad);
        }
        this.modeLabels[1].setText("");
        this.modeLabels[2].setText("");
    }
}

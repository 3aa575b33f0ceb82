/*
 * Shows a settings screen where one player's controller bindings can be viewed and edited. On
 * creation it reads the player number from the launching Intent, parses that player's saved
 * binding string into mappingProfile and loads the preference screen. Tapping a binding preference
 * opens a capture dialog, fed with button images built in configurePreferences. Menu items replace
 * the whole binding set from a preset string, load or save a profile file, tune the deadzone and
 * sensitivity, or show device diagnostics. Every change goes through mappingProfile and is
 * persisted by its serialized form, after which refreshMappingSummaries updates the preference
 * summaries.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;

import app.ui.DeadzoneListener;
import app.ui.DeviceInfoUtils;
import app.ui.DismissListener;
import app.ui.FileUtil;
import app.ui.GamepadDefaultListener;
import app.ui.InputFileNameListener;
import app.ui.InputMenuDismissListener;
import app.ui.LoadFileListener;
import app.ui.PopupMappingListener;
import app.ui.SensitivityListener;
import app.dialog.BaseActivity;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.core.touch.BluetoothKeyMapper;
import app.input.controller.ControllerInputListener;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.PadLayout;
import app.ui2.Messages;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;
import app.util.Sprite;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.InputDebugActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InputMenuActivity extends BaseActivity implements Preference.OnPreferenceClickListener {

    /**
     * Created in onCreate and passed to the AppSettings constructor; it supplies
     * controllerImagesPath for the button images.
     */
    public AppData inputHelper = null;
    /**
     * Player-scoped store that reads and writes the binding string, the enabled flag, the deadzone
     * and sensitivity, and owns the profile directory.
     */
    public AppSettings profileManager = null;

    /**
     * In-memory bindings for the current player. It is parsed from saved settings in onCreate,
     * replaced wholesale by confirmApplyProfile, and serialized both to persist and to save to
     * file.
     */
    public final ControllerPresetMap mappingProfile = new ControllerPresetMap();

    /**
     * One-based player index taken from the Intent, defaulting to 1. It selects which player's
     * settings every AppSettings call reads or writes.
     */
    public int playerNumber;

    public CoreRegistry gameSlots;
    public AppConfig settings;
    /**
     * One image list per binding index below 26, built by configurePreferences and handed to the
     * binding dialog. It stays null if the mapping screen is absent.
     */
    public ArrayList<Drawable>[] buttonDrawables;
    public String[] buttonNames;
    /**
     * Icons for special-function indices 26 to 40, stored at index minus 26; entries never
     * assigned stay 0.
     */
    public int[] buttonIcons;
    public List<Integer> keyCodes;
    /**
     * Holds the most recent info dialog so onDestroy can dismiss it.
     */
    public AlertDialog dialog;

    /**
     * Only created when MOGA mode is enabled, so every lifecycle method null-checks it before
     * forwarding.
     */
    public Controller gamepadController = null;

    /**
     * Maps each binding preference key to its binding index; onPreferenceClick and
     * refreshMappingSummaries both depend on it. Indices 20 to 25, 29, 33 and 36 have no key, so
     * they never appear on this screen.
     */
    public static final HashMap<String, Integer> preferenceKeyIndex = new HashMap<>();

    static {
        preferenceKeyIndex.put("inputDirDigitalUp", 0);
        preferenceKeyIndex.put("inputDirDigitalDown", 1);
        preferenceKeyIndex.put("inputDirDigitalLeft", 2);
        preferenceKeyIndex.put("inputDirDigitalRight", 3);
        preferenceKeyIndex.put("inputFunStart", 4);
        preferenceKeyIndex.put("inputFunSelect", 5);
        preferenceKeyIndex.put("inputButtonCtrl1", 6);
        preferenceKeyIndex.put("inputButtonCtrl2", 7);
        preferenceKeyIndex.put("inputButtonCtrl3", 8);
        preferenceKeyIndex.put("inputButtonCtrl4", 9);
        preferenceKeyIndex.put("inputButtonCtrl5", 10);
        preferenceKeyIndex.put("inputButtonCtrl6", 11);
        preferenceKeyIndex.put("inputShoulderL1", 12);
        preferenceKeyIndex.put("inputShoulderR1", 13);
        preferenceKeyIndex.put("inputShoulderL2", 14);
        preferenceKeyIndex.put("inputShoulderR2", 15);
        preferenceKeyIndex.put("inputDirAnalogUp", 16);
        preferenceKeyIndex.put("inputDirAnalogDown", 17);
        preferenceKeyIndex.put("inputDirAnalogLeft", 18);
        preferenceKeyIndex.put("inputDirAnalogRight", 19);

        // Special functions start at 26. onPreferenceClick subtracts 26 to find the icon, so Stop
        // at 30 uses buttonIcons[4], while SpeedUp at 34 lands on an unset entry and gets icon 0.
        preferenceKeyIndex.put("specialFunctionGameShark", 26);
        preferenceKeyIndex.put("specialFunctionSaveSlot", 27);
        preferenceKeyIndex.put("specialFunctionLoadSlot", 28);
        preferenceKeyIndex.put("specialFunctionStop", 30);
        preferenceKeyIndex.put("specialFunctionPause", 31);
        preferenceKeyIndex.put("specialFunctionFastForward", 32);
        preferenceKeyIndex.put("specialFunctionSpeedUp", 34);
        preferenceKeyIndex.put("specialFunctionSpeedDown", 35);
        preferenceKeyIndex.put("specialFunctionBack", 37);
        preferenceKeyIndex.put("specialFunctionMenu", 38);
    }

    /**
     * Swaps in a locale-wrapped context before any resources are read, so strings such as the
     * title follow the app's chosen language.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        if (!LocaleWrapper.isEnabled()) {
            super.attachBaseContext(newBase);
        } else {
            Context localeContext = LocaleWrapper.wrap(newBase);
            super.attachBaseContext(localeContext);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already reads true while the base class runs
        // its own onCreate.
        settingsMode = true;
        super.onCreate(savedInstanceState);

        // initialize MOGA controller
        gameSlots = CoreRegistry.getInstance();
        settings = AppConfig.getInstance();
        if (settings.mogaAModeEnabled) {
            gamepadController = Controller.getInstance(this);
            FileUtil.rebindMogaController(gamepadController, this);
            new ControllerInputListener(null, gamepadController);
        }

        BluetoothKeyMapper.hasICadeConnected(this);

        // load profile data based on Intent extras
        inputHelper = new AppData(this);
        profileManager = new AppSettings(this, inputHelper);
        // Creates the profile directory ahead of time because the load menu item opens a file
        // chooser rooted there.
        if (profileManager.internalStorageDir != null) {
            (new File(profileManager.internalStorageDir)).mkdirs();
        }

        // With no extras, or extras lacking the player key, the player number falls back to 1.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            playerNumber = 1;
        } else {
            playerNumber = extras.getInt("com.syrolix.classicboy.EXTRA_PLAYER", 1);
        }

        // Must happen before the preferences load, since the summaries and binding dialogs read
        // mappingProfile.
        mappingProfile.parseBindings(profileManager.getInputMapString(playerNumber));
        keyCodes = profileManager.hiddenButtonIds;

        // configure Activity
        setTitle(getResources().getString(R.string.inputMapActivity_title, playerNumber));
        loadPreferences(null, R.xml.preferences_menu_input);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout may lack a toolbar. In that case no up button is set, and the home item
        // branch in onOptionsItemSelected is never reached.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.input_map_activity, menu);

        // The switch writes straight to the preferences under "inputEnabled" plus the player
        // number, for example "inputEnabled2" for player 2, on every toggle.
        if (settings.settingsSwitchEnabled) {
            MenuItem toggleSwitchItem = menu.findItem(R.id.toggleSwitch);
            final SwitchCompat toggleSwitch = (SwitchCompat) toggleSwitchItem.getActionView();
            toggleSwitch.setChecked(profileManager.isInputEnabled(playerNumber));
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    profileManager.prefs.edit().putBoolean("inputEnabled" + playerNumber, toggleSwitch.isChecked()).apply();
                }
            });
        } else {
            menu.removeItem(R.id.toggleSwitch);
        }

        // Axis info needs the Honeycomb MR1 motion APIs, so it is shown only on that release or
        // later.
        menu.findItem(R.id.menuItem_axisInfo).setVisible(AppData.isHoneycombMr1OrLater);
        menu.findItem(R.id.menuItem_ouya).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Dismisses the open info dialog and any DialogUtils dialogs before the activity goes
        // away, so no window outlives it.
        if (null != dialog) {
            dialog.dismiss();
        }

        DialogUtils.dismissAll();

        // Releases the MOGA controller obtained in onCreate.
        if (null != gamepadController) {
            gamepadController.exit();

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty profile string makes confirmApplyProfile show the unmap-all message and, on
        // confirm, parse an empty binding set.
        if (item.getItemId() == R.id.menuItem_unmapAll) {
            confirmApplyProfile("", item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_default) {
            // Each preset is comma-separated colon pairs given unchanged to
            // mappingProfile.parseBindings; a number may repeat on the left, giving that binding
            // several entries.
            String profileString = "0:19,0:-34,1:20,1:-33,2:21,2:-32,3:22,3:-31,4:108,5:109,6:97,7:96,8:-30,9:100,9:-29,10:99,10:-24,11:-23,12:102,13:103,14:104,14:-35,15:105,16:-4,17:-3,18:-2,19:-1";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_ouya) {
            String profileString = "0:19,1:20,2:21,3:22,4:100,5:99,6:97,7:96,8:-30,9:-29,10:-24,11:-23,12:102,13:103,14:104,15:105,16:-4,17:-3,18:-2,19:-1";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_n64Adapter) {
            String profileString = "0:19,1:20,2:21,3:22,4:197,5:196,6:190,7:189,8:-24,9:-23,10:-29,11:-30,12:194,13:195,16:-4,17:-3,18:-2,19:-1";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_ps3) {
            String profileString = "0:19,1:20,2:21,3:22,4:108,5:109,6:97,7:96,8:-30,9:100,9:-29,10:99,10:-24,11:-23,12:102,13:103,14:104,15:105,16:-4,17:-3,18:-2,19:-1";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_xbox360) {
            String profileString;
            profileString = "0:19,0:-34,1:20,1:-33,2:21,2:-32,3:22,3:-31,4:108,5:110,6:97,7:96,8:-28,9:100,9:-27,10:99,10:-26,11:-25,12:102,13:103,14:104,14:106,15:105,15:107,16:-4,17:-3,18:-2,19:-1";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_xperiaPlay) {
            String profileString = "0:19,1:20,2:21,3:22,4:108,5:109,6:97,6:4,7:96,7:23,9:100,10:99,12:102,13:103";
            confirmApplyProfile(profileString, item.getTitle());
        } else if (item.getItemId() == R.id.menuItem_load) {
            DialogUtils.showFileChooser(this, getText(R.string.menuItem_fileLoad), null,
                    new File(profileManager.internalStorageDir), null, new LoadFileListener(this));
        } else if (item.getItemId() == R.id.menuItem_save) {
            DialogUtils.showTextInput(this, getText(R.string.menuItem_fileSave), null, getText(R.string.hintFileSave), 1, false, new InputFileNameListener(this));
        } else if (item.getItemId() == R.id.menuItem_deadzone) {
            // The picker is bounded to 0 to 20 and formats its value as a percent, so 15 displays
            // as "15 %".
            DialogUtils.showNumberPicker(this, getText(R.string.menuItem_deadzone), "%1$d %%", profileManager.getDefaultInt(playerNumber), 0, 20, new DeadzoneListener(this));
        } else if (item.getItemId() == R.id.menuItem_sensitivity) {
            // Sensitivity is picked between 50 and 200 percent, starting from the player's stored
            // value.
            DialogUtils.showNumberPicker(this, getText(R.string.menuItem_sensitivity), "%1$d %%", profileManager.getDefaultInt100(playerNumber), 50, 200, new SensitivityListener(this));
        } else if (item.getItemId() == R.id.menuItem_axisInfo) {
            final String title = getString(R.string.menuItem_axisInfo);
            final String message = DeviceInfoUtils.describeMotionDevices();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message);

            // Stored in the field so onDestroy can dismiss it if the activity ends while it is
            // showing.
            this.dialog = builder.create();
            this.dialog.setOnDismissListener(new InputMenuDismissListener(this));
            this.dialog.show();
        } else if (item.getItemId() == R.id.menuItem_controllerInfo) {
            final String title = getString(R.string.menuItem_controllerInfo);
            final String message = DeviceInfoUtils.describeInputDevices();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title);
            builder.setMessage(message);

            this.dialog = builder.create();
            this.dialog.setOnDismissListener(new DismissListener(this));
            this.dialog.show();
        } else if (item.getItemId() == R.id.menuItem_controllerDiagnostics) {
            Intent in = new Intent(this, InputDebugActivity.class);
            startActivity(in);
        } else if (item.getItemId() == R.id.menuItem_exit) {
            finish();
        } else if (item.getItemId() == R.id.menuItem_gamepadDefault) {
            // Same string as the Default preset, but confirmed through GamepadDefaultListener
            // rather than confirmApplyProfile. Because the string is non-empty, the load-profile
            // message is always chosen.
            String profileString = "0:19,0:-34,1:20,1:-33,2:21,2:-32,3:22,3:-31,4:108,5:109,6:97,7:96,8:-30,9:100,9:-29,10:99,10:-24,11:-23,12:102,13:103,14:104,14:-35,15:105,16:-4,17:-3,18:-2,19:-1";

            CharSequence title = item.getTitle();
            String msg = TextUtils.isEmpty(profileString)
                    ? getString(R.string.confirmUnmapAll_message, getTitle())
                    : getString(R.string.confirmLoadProfile_message, title, getTitle());

            DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title), msg, new GamepadDefaultListener(this, profileString));
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves like Back and reports the event as handled.
            this.onBackPressed();
            return true;
        } else {
            // Unknown items return false, so other handlers may process them.
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        // Forwards pause and resume to the MOGA controller, which exists only in MOGA mode.
        super.onPause();

        if (null != gamepadController) {
            gamepadController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != gamepadController) {
            gamepadController.onResume();
        }
    }

    @Override
    public void configurePreferences(String rootKey) {
        // Does nothing unless the input-mapping screen is present. The image tables below are then
        // never built, and onPreferenceClick would read a null buttonDrawables.
        if (preferenceScreen.findPreference("screenInputMapping") != null) {

            refreshMappingSummaries();

            // Only keys that exist on the loaded screen get this activity as click listener, so
            // every key that reaches onPreferenceClick is in the map.
            Iterator iterator = preferenceKeyIndex.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Preference mappedPref = preferenceScreen.findPreference(key);

                if (mappedPref != null) {
                    mappedPref.setOnPreferenceClickListener(this);
                }
            }

            AppSettings settings = this.profileManager;
            AppData path = this.inputHelper;

            boolean isValid;

            // Indices 20 to 25 get empty lists, because buttonNames leaves them null; only core
            // image strings can fill them later.
            buttonDrawables = new ArrayList[26];

            for (int i = 0; i < buttonDrawables.length; i++) {
                buttonDrawables[i] = new ArrayList<>();
            }

            // Mirrors buttonDrawables with the image names already added per index, so no image is
            // added twice to the same slot.
            ArrayList[] keySet = new ArrayList[26];

            for (int i = 0; i < keySet.length; i++) {
                keySet[i] = new ArrayList<String>();
            }

            buttonNames = new String[26];

            for (int i = 0; i < buttonNames.length; i++) {
                buttonNames[i] = null;
            }

            buttonNames[0] = "dir_digital_up";
            buttonNames[1] = "dir_digital_down";
            buttonNames[2] = "dir_digital_left";
            buttonNames[3] = "dir_digital_right";
            buttonNames[4] = "fun_start";
            buttonNames[5] = "fun_select";
            buttonNames[6] = "button_A";
            buttonNames[7] = "button_B";
            buttonNames[8] = "button_C";
            buttonNames[9] = "button_X";
            buttonNames[10] = "button_Y";
            buttonNames[11] = "button_Z";
            buttonNames[12] = "trigger_L1";
            buttonNames[13] = "trigger_R1";
            buttonNames[14] = "trigger_L2";
            buttonNames[15] = "trigger_R2";
            buttonNames[16] = "dir_analog_up";
            buttonNames[17] = "dir_analog_down";
            buttonNames[18] = "dir_analog_left";
            buttonNames[19] = "dir_analog_right";

            buttonIcons = new int[15];

            for (int i = 0; i < buttonIcons.length; i++) {
                buttonIcons[i] = 0;
            }

            // indices are offset by 26, the first special function key
            buttonIcons[0] = R.drawable.ic_input_gameshark;
            buttonIcons[1] = R.drawable.ic_save_slot;
            buttonIcons[2] = R.drawable.ic_load_slot;
            buttonIcons[4] = R.drawable.ic_stop;
            buttonIcons[5] = R.drawable.ic_pause;
            buttonIcons[6] = R.drawable.ic_fast_forward;
            buttonIcons[11] = R.drawable.ic_back;
            buttonIcons[12] = R.drawable.ic_menu;

            // Images are read as files named after the button, for example style directory plus
            // "/button_A.png" for index 6.
            String styleDirPath = path.controllerImagesPath + "/" + settings.touchscreenStyle;

            for (int i = 0; i < buttonDrawables.length; i++) {
                try {
                    if (buttonNames[i] != null) {
                        Sprite image = new Sprite(getResources(), styleDirPath + "/" + buttonNames[i] + ".png", true);
                        image.setScale(1.0f);

                        if (image.drawable != null) {
                            buttonDrawables[i].add(image.drawable);
                            keySet[i].add(buttonNames[i]);
                        }
                    }
                } catch (Exception e) {
                    // images that cannot be loaded are skipped
                }
            }

            // Each core may list extra images as comma-separated "key:image" pairs. A pair whose
            // key resolves through PadLayout.KEY_CODES to an index below 26 adds image.png to that
            // index's list, unless keySet shows that name is already there.
            for (int coreIndex = 0; coreIndex < this.gameSlots.coreCount; coreIndex++) {
                String profileString = null;

                // If coreCount exceeds the list size, the error is printed and profileString stays
                // null, so that core is skipped.
                try {
                    profileString = this.gameSlots.cores.get(coreIndex).buttonImages;
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(profileString)) {
                    for (String vPair : profileString.split(",")) {
                        String[] vChunks = vPair.split(":");

                        // Pairs without exactly one colon, unknown keys, indices of 26 or more,
                        // and empty image names are all ignored.
                        if (vChunks.length == 2) {
                            Integer keyCode = PadLayout.KEY_CODES.get(vChunks[0]);

                            if (keyCode != null) {
                                if (keyCode < this.buttonDrawables.length && !TextUtils.isEmpty(vChunks[1])) {
                                    isValid = true;
                                    Iterator iterator1 = keySet[keyCode].iterator();

                                    while (iterator1.hasNext()) {
                                        if (((String) iterator1.next()).equals(vChunks[1])) {
                                            isValid = false;
                                            break;
                                        }
                                    }

                                    if (isValid) {
                                        Sprite image = new Sprite(getResources(), styleDirPath + "/" + vChunks[1] + ".png", true);
                                        image.setScale(1.0f);

                                        if (image.drawable != null) {
                                            this.buttonDrawables[keyCode].add(image.drawable);
                                            keySet[keyCode].add(vChunks[1]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        String prefKey = pref.getKey();
        CharSequence prefTitle = pref.getTitle();

        if (prefTitle != null) {
            int prefIndex = preferenceKeyIndex.get(prefKey);
            String dialogTitle = getString(R.string.inputMapActivity_popupMessage1);
            String dialogMessage = getString(R.string.inputMapActivity_popupMessage2, mappingProfile.describeKeys(prefIndex));
            String addButtonText = getString(R.string.inputMapActivity_popupUnmap);
            ArrayList<Drawable> drawableList = null;
            int iconId = 0;

            // Below 26 the dialog gets the image list for that button; from 26 to 40 it gets one
            // icon instead; beyond that, neither.
            if (prefIndex < 26) {
                drawableList = buttonDrawables[prefIndex];
            } else if (prefIndex < 41) {
                iconId = buttonIcons[prefIndex - 26];
            }

            // PopupMappingListener receives the binding index, so the dialog's result is applied
            // to that slot.
            DialogUtils.showBindingDialog(this, prefIndex, gamepadController, prefTitle, dialogTitle, dialogMessage,
                    addButtonText, null, drawableList, iconId, new PopupMappingListener(this, prefIndex));
        }

        return true;
    }

    /**
     * Asks before replacing every binding. On confirm, the string is parsed into mappingProfile,
     * the serialized result is stored for the player, and the summaries are redrawn; if declined,
     * nothing changes.
     */
    public final void confirmApplyProfile(final String profileString, CharSequence title) {
        String msg;
        if (TextUtils.isEmpty(profileString)) {
            msg = getString(R.string.confirmUnmapAll_message, getTitle());
        } else {
            msg = getString(R.string.confirmLoadProfile_message, title, getTitle());
        }

        DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title), msg, new DialogUtils.ActionCallback() {
            @Override
            public void onConfirm() {
                mappingProfile.parseBindings(profileString);
                profileManager.setInputMapEntry(playerNumber, mappingProfile.serializeBindings());
                refreshMappingSummaries();
            }
        });
    }

    /**
     * Sets each present binding preference's summary to its mapped keys, or to the "unmapped"
     * string when describeKeys returns empty. It must run after any change to mappingProfile, or
     * the screen shows stale bindings.
     */
    public final void refreshMappingSummaries() {
        String vString;

        for (String pref : preferenceKeyIndex.keySet()) {
            Preference pObj = findPreference(pref);

            if (pObj != null) {
                vString = mappingProfile.describeKeys(preferenceKeyIndex.get(pref));

                if (!TextUtils.isEmpty(vString)) {
                    pObj.setSummary(vString);
                } else {
                    pObj.setSummary(pObj.getContext().getString(R.string.input_unmapping));
                }
            }
        }
    }

    /**
     * Writes four lines: serialized bindings, deadzone, sensitivity and the literal "ver2". The
     * saving toast appears before the write; on IOException the error is logged and a write-error
     * toast follows.
     */
    public static void saveProfile(InputMenuActivity obj, File selection) {
        try {
            Messages.showToast(obj, obj.getString(R.string.toast_savingFile, selection.getName()));
            FileUtil.writeText(selection, obj.mappingProfile.serializeBindings() + "\n" + obj.profileManager.getDefaultInt(obj.playerNumber) + "\n" + obj.profileManager.getDefaultInt100(obj.playerNumber) + "\nver2");

        } catch (IOException e) {
            Log.e("InputMapActivity", "Error saving profile: ", e);
            Messages.showToast(obj, obj.getString(R.string.toast_fileWriteError, new Object[0]));
        }
    }

}

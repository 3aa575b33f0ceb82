/*
 * Loads the app's and the selected core's settings from the default SharedPreferences into fields,
 * all in one constructor pass, and offers getters and setters that each read or write single
 * preference keys. The constructor resolves the locale and the list of selectable languages, then
 * checks the stored core and library index against CoreRegistry. It then builds the save directory
 * paths, input maps, audio and video options and touch layout paths, and ends with
 * computeVideoLayout to size and place the picture. Many keys are per core, formed by prefixing
 * coreId, so reloadSelectedCore changes which keys later calls touch. Game state in
 * currentGamePath and currentGameId feeds updatePaths, which rebuilds the save, cheat and state
 * file paths and must run again after either changes.
 */
package app.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import app.archive.ArchiveExtractor2;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.core.CoreRegistry;
import app.core.RomInfo;
import app.core.options.CoreOptionLabels;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.PlayerSlotMap;
import app.files.RomTypes;
import app.gl.AbiUtils;
import app.playlist.art.GameItem;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class AppSettings {
    /**
     * Read once when the class loads, so it keeps the path found at that moment.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Appended to coreId so each core remembers its own current game path; KEY_CURRENT_GAME_ID
     * does the same for the game id.
     */
    public static final String KEY_CURRENT_GAME = "_CurrentGame";
    public static final String KEY_CURRENT_GAME_ID = "_CurrentGameId";

    /**
     * The sensor tuning fields stay at their zero defaults until loadSensorSettings runs; the
     * constructor doesn't call it.
     */
    public float sensorAngleTolerance;
    public float sensorAngleDeadZone;
    public int sensorDebounceTime;
    public float sensorAnalogStrokeMin;
    public float sensorAnalogStrokeMax;
    /**
     * Set by updatePaths from the current game's file name.
     */
    public boolean isTempRom;
    /**
     * cheatFilePath through manualSavePath are all derived by updatePaths and go stale if the game
     * or core changes without it.
     */
    public String cheatFilePath;
    public String stateFilePath;
    public String autoSavePath;
    public String autoSaveConfigPath;
    public String manualSavePath;
    /**
     * The gesture tuning fields stay at zero until loadGestureSettings runs.
     */
    public float gesturesAngleTolerance;
    /**
     * screenWidth and screenHeight hold the display or surface size that computeVideoLayout last
     * measured.
     */
    public int screenWidth;
    public int gesturesStrokeDeadZone;
    public int screenHeight;
    public int gesturesDebounceTime;
    /**
     * baseWidth and baseHeight keep the core's unscaled picture size as passed to
     * computeVideoLayout, before any multiplying.
     */
    public int baseWidth;
    public int gesturesAnalogStrokeMin;
    public int baseHeight;
    public int gesturesAnalogStrokeMax;
    /**
     * videoWidth, videoHeight, videoX and videoY are the picture size and top-left offset in
     * pixels, written by computeVideoLayout.
     */
    public int videoWidth;
    public int videoHeight;
    public int videoX;
    public int videoY;
    public boolean sensorRollEnabled;
    public boolean sensorPitchEnabled;
    public Activity activity;
    public CoreRegistry coreRegistry; // reference to singleton instance
    public final AppConfig appInfo;   // reference to singleton instance
    /**
     * Either the AppData passed to the constructor or a fresh one built from the context.
     */
    public AppData romConfig;
    public final SharedPreferences prefs;
    public final Locale defaultLocale;
    public final Locale locale;
    /**
     * Either language and country joined by an underscore, such as "pt_BR", or the language alone,
     * such as "fr".
     */
    public final String localeCode;
    /**
     * Runs parallel to localeValues; index 0 holds the system-default label and the rest hold each
     * locale's own title-cased name.
     */
    public final String[] localeDisplayNames;
    public final String[] localeValues;
    /**
     * Index into CoreRegistry; reset to 0 at construction when it falls outside the registered
     * core count.
     */
    public int emuCoreIndex;
    public String coreId;
    /**
     * Which library of the selected core is in use; reset to 0 when it reaches the core's library
     * count.
     */
    public int dllIndex;

    // Touchscreen direction settings
    public final boolean touchscreenCustomEnabled;
    /**
     * touchscreenDirMode is the stored choice and may be "auto"; touchscreenDirectionMode below is
     * the resolved mode that the layout names and getInputFlags use.
     */
    public final String touchscreenDirMode;
    /**
     * Left non-final because updateTouchscreenIni can change it to "both" after construction.
     */
    public String touchscreenDirectionMode;
    public final String touchscreenDirWays;

    public final boolean inputMapCustomEnabled1;
    public final boolean inputMapCustomEnabled2;
    public final boolean inputMapCustomEnabled3;
    public final boolean inputMapCustomEnabled4;
    public final boolean gestureInputEnabled;
    public final boolean gestureCustomEnabled;
    public final boolean gestureDpadEnabled;
    public final boolean gestureHideButtonEnabled;
    public final boolean gestureHideBorderEnabled;
    public final boolean gestureAreaSwapEnabled;
    public final String gestureLayout;
    public boolean hasSensor;
    public boolean sensorEnabled;
    public boolean sensorEnabled1;
    public final String internalStorageDir;
    public final String dataDir;
    public final String baseDir;
    public final String savesDir;
    public final String slotsDir;
    public final String autoSaveDir;
    public final String internalSaveDir;
    public final String controllerDir;
    /**
     * Read from a string pref by getIntPref, so text that isn't a number gives 2.
     */
    public int autoSaveNum;
    public boolean stateCompress;
    public String gameDir;
    public String currentGamePath;
    public String currentGameId;
    public final boolean touchscreenEnabled;
    public final boolean touchscreenFeedback;
    /**
     * 3 when the animation pref is on, 0 otherwise.
     */
    public final int touchscreenAnimationMode;
    public final boolean touchscreenIdleHide;
    public final int touchscreenHideTime;
    public final int touchscreenDpadArea;
    public final int touchscreenAutoHold;
    /**
     * Unmodifiable set of ids parsed from a "~"-separated pref; entries that aren't integers are
     * dropped.
     */
    public final Set<Integer> touchscreenAutoHoldables;
    /**
     * Alpha in 0..255 derived from a 0..100 transparency percentage.
     */
    public final int touchscreenAlpha;
    // buttons invisible
    public final boolean touchscreenInvisible;
    public final int screenMenuTransparency;
    public final int touchscreenDeadzone;
    public final boolean inputEnabled1;
    public final boolean inputEnabled2;
    public final boolean inputEnabled3;
    public final boolean inputEnabled4;
    public final ControllerPresetMap inputMap1;
    /**
     * Each inputMapOffsetN comes from getMappedInt or getDefaultInt (default 0), and each
     * inputMapScaleN from getMappedInt100 or getDefaultInt100 (default 100), chosen by
     * inputMapCustomEnabledN.
     */
    public final int inputMapOffset1;
    public final int inputMapScale1;
    public final ControllerPresetMap inputMap2;
    public final int inputMapOffset2;
    public final int inputMapScale2;
    public final ControllerPresetMap inputMap3;
    public final int inputMapOffset3;
    public final int inputMapScale3;
    public final ControllerPresetMap inputMap4;
    public final int inputMapOffset4;
    public final int inputMapScale4;
    public final PlayerSlotMap playerControllerMap;
    public final boolean gameAudioEnabled;
    public final boolean chanVolAdjustable;
    /**
     * Left and right channel volumes packed into one int; see the constructor.
     */
    public final int audioVolumes;
    public final boolean audioTurboResampleEnabled;
    public final int audioResampleQuality;
    /**
     * The raw pref, where -1 means follow the current display rotation; videoOrientation holds the
     * value actually used.
     */
    public final int videoOrientationSet;
    public int videoOrientation;
    public final int videoPosition;
    public final int videoResolution;
    // 1 = stretch, 0 = zoom
    public final int videoScaling;
    public final int videoFilter;
    /**
     * False only when the stored hardware type is -2 or lower.
     */
    public final boolean hasHardwareType;
    public final int videoHardwareType;
    /**
     * Fixed per hardware type 0..5, or read from its own pref for any other type.
     */
    public final float videoPolygonOffset;
    public final boolean blitScreenWorkaround;
    public final int videoActionBarAlpha;
    public final boolean videoFpsDisplayEnabled;
    /**
     * Fixed at 15; no pref feeds it.
     */
    public final int maxFrameSkip;
    public final boolean audioReverbEnabled;
    public final boolean fileBrowserShowHidden;
    public final boolean fileExtractorPromptEnabled;
    public final boolean fileExtractorSingleSkipEnabled;
    public final boolean isTelevision;
    public final boolean hasTouchscreen;
    public final boolean immersiveEnabled;
    public final boolean immersiveMode;
    public final boolean paddingNavBar;
    public String touchCfgPath;
    public String touchIniPath;
    public String customTouchIniPath;
    public final String touchscreenStyle;
    public final String touchscreenStyleSelected;
    public final float touchscreenScale;
    /**
     * inputNActive is true when player N has an input enabled or custom mapped; player 1 also
     * counts as active when the touchscreen is enabled.
     */
    public final boolean input1Active;
    public final boolean input2Active;
    public final boolean input3Active;
    public final boolean input4Active;
    /**
     * Unmodifiable list of button ids to hide, filled in the constructor.
     */
    public final List<Integer> hiddenButtonIds;
    public float galleryArtScale;
    public int listArtScaleType;

    /**
     * Builds every field in one pass, and the order matters because later steps read earlier
     * fields. coreId must exist before any per-core key is read, and the save directories before
     * updatePaths. videoOrientation must be set before the touch layout names, and
     * videoResolution, videoScaling, videoPosition and immersiveMode before the closing
     * computeVideoLayout call. The context has to be an Activity because the first statement casts
     * it.
     */
    @TargetApi(17)
    public AppSettings(Context context, AppData appData) {
        activity = (Activity) context;
        coreRegistry = CoreRegistry.getInstance();
        appInfo = AppConfig.getInstance();
        // A null appData is replaced by a fresh AppData made from the context.
        if (appData == null) {
            romConfig = new AppData(context);
        } else {
            romConfig = appData;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.getString("gameDataLocation", "external");
        String selectedStyle = "";
        String localeOverrideCode = prefs.getString("localeOverride", "");
        Locale systemDefault = Utility.parseLocale("");
        defaultLocale = systemDefault;
        // Priority is: an override code stored in settings first, then the system configuration
        // locale, then Locale.getDefault() when the configuration has none.
        Locale preferredLocale = Resources.getSystem().getConfiguration().locale;
        Locale systemLocale = Locale.getDefault();
        Locale activeLocale;
        if (preferredLocale != null) {
            activeLocale = preferredLocale;
        } else {
            activeLocale = systemLocale;
        }

        if (!TextUtils.isEmpty(localeOverrideCode)) {
            activeLocale = Utility.parseLocale(localeOverrideCode);
        }

        // Stays systemDefault only when activeLocale is null.
        Locale resolvedLocale = systemDefault;
        if (activeLocale != null) {
            if (activeLocale.getLanguage().equals("")) {
                String country = activeLocale.getCountry();
                resolvedLocale = !country.equals("") && !country.equals("") && !country.equals("")
                        ? Utility.parseLocale("")
                        : Utility.parseLocale("");
            } else {
                resolvedLocale = activeLocale;
            }
        }
        locale = resolvedLocale;
        // For example, Locale("pt", "BR") gives localeCode "pt_BR", and Locale("fr") gives "fr".
        String localeCountry = locale.getCountry();
        if (!TextUtils.isEmpty(localeCountry)) {
            localeCode = locale.getLanguage() + "_" + localeCountry;
        } else {
            localeCode = locale.getLanguage();
        }
        // Saved so the static getLocaleCode can read it without an instance, and handed to
        // LocaleWrapper for the rest of the app.
        prefs.edit().putString("LocaleCode", localeCode).apply();
        LocaleWrapper.setLocale(localeCode);
        String[] localeOverrideCodes = context.getResources().getStringArray(R.array.localeOverride_values);
        String[] displayNames = new String[localeOverrideCodes.length];
        // Title-case each word of every locale's own display name; entry 0 is the system default
        for (int i = localeOverrideCodes.length - 1; i > 0; i--) {
            Locale entryLocale = Utility.parseLocale(localeOverrideCodes[i]);
            String displayName = entryLocale.getDisplayName(entryLocale);
            boolean localeIsEmpty = displayName == null || displayName.length() == 0;
            if (!localeIsEmpty) {
                // Holds only the space code point, which both ends a word and is copied through
                // unchanged.
                HashSet<Integer> skipWords = new HashSet<>();
                skipWords.add(Character.codePointAt(new char[]{' '}, 0));
                int length = displayName.length();
                // Holds at most one code point per char of the name; the String constructor below
                // keeps only the first outIdx entries.
                int[] codePointArray = new int[length];
                int pos = 0;
                int outIdx = 0;
                // A value of 1 means the next code point that isn't a space starts a word and gets
                // title-cased.
                int firstWord = 1;
                while (pos < length) {
                    int cp = displayName.codePointAt(pos);
                    if (skipWords.contains(cp)) {
                        codePointArray[outIdx] = cp;
                        pos += Character.charCount(cp);
                        outIdx++;
                        firstWord = 1;
                    } else if (firstWord != 0) {
                        int titleCp = Character.toTitleCase(cp);
                        codePointArray[outIdx] = titleCp;
                        pos += Character.charCount(titleCp);
                        firstWord = 0;
                        outIdx++;
                    } else {
                        codePointArray[outIdx] = cp;
                        pos += Character.charCount(cp);
                        outIdx++;
                    }
                }
                displayName = new String(codePointArray, 0, outIdx);
            }
            displayNames[i] = displayName;
        }
        // Entry 0 is the system-default choice, so it takes its label from resources rather than
        // from a locale name.
        displayNames[0] = context.getString(R.string.localeOverride_entrySystemDefault);
        localeDisplayNames = displayNames;
        localeValues = localeOverrideCodes;
        // A stored index outside the core range is reset to 0 and saved back, so the next launch
        // also starts with a valid core; with 3 cores, a stored 5 or -1 becomes 0.
        emuCoreIndex = prefs.getInt("emuCoreSelected", 0);
        if (emuCoreIndex >= coreRegistry.getCoreCount() || emuCoreIndex < 0) {
            emuCoreIndex = 0;
            setEmuCoreSelected(0);
        }
        // selectCore must run before getSelectedName, because coreId and every per-core key read
        // after this depend on the selection.
        coreRegistry.selectCore(emuCoreIndex);
        coreId = coreRegistry.getSelectedName();
        // Stored per core under coreId + "_SelectedDll". An index at or past the core's library
        // count, such as 2 when only two libraries exist, resets to 0 both in prefs and on the
        // core object.
        dllIndex = prefs.getInt(coreId + "_SelectedDll", 0);
        if (dllIndex >= coreRegistry.getCoreLibraryCount(emuCoreIndex)) {
            dllIndex = 0;
            prefs.edit().putInt(coreId + "_SelectedDll", 0).apply();
            RomInfo coreInfo = coreRegistry.getCore(emuCoreIndex);
            if (coreInfo != null) {
                coreInfo.setSelectedIndex(dllIndex);
            }
        } else {
            RomInfo coreInfo = coreRegistry.getSelectedCore();
            if (coreInfo != null) {
                coreInfo.setSelectedIndex(dllIndex);
            }
        }

        // Touchscreen info
        touchscreenCustomEnabled = prefs.getBoolean(coreId + "_TouchscreenCustomEnabled", false);
        // A missing or empty mode is written back as "auto", so later readers of the key see a
        // stored value.
        String dirModeKey = coreId + "_TouchscreenCustomDirModeNew";
        String dirMode = prefs.getString(dirModeKey, null);
        if (TextUtils.isEmpty(dirMode)) {
            prefs.edit().putString(dirModeKey, "auto").apply();
            dirMode = "auto";
        }
        touchscreenDirMode = dirMode;
        RomInfo selectedCore = coreRegistry.getSelectedCore();
        // With no selected core, the mode resolves to "digital".
        String coreDirMode = selectedCore != null ? selectedCore.getDirectionMode() : "digital";
        // "auto" defers to the core's own direction mode; any other stored mode is used directly.
        if (touchscreenDirMode.equals("auto")) {
            touchscreenDirectionMode = coreDirMode;
        } else {
            touchscreenDirectionMode = touchscreenDirMode;
        }
        String dirWaysKey = coreId + "_TouchscreenCustomDirWays";
        String dirWays = prefs.getString(dirWaysKey, null);
        // A missing value is written back as well, like the direction mode above.
        if (TextUtils.isEmpty(dirWays)) {
            dirWays = "";
            prefs.edit().putString(dirWaysKey, "").apply();
        }
        touchscreenDirWays = dirWays;

        // Per-core flags; when one is set, that player slot reads its map, offset and scale from
        // core-specific keys instead of global ones.
        inputMapCustomEnabled1 = prefs.getBoolean(coreId + "_InputMapCustomEnabled1", false);
        inputMapCustomEnabled2 = prefs.getBoolean(coreId + "_InputMapCustomEnabled2", false);
        inputMapCustomEnabled3 = prefs.getBoolean(coreId + "_InputMapCustomEnabled3", false);
        inputMapCustomEnabled4 = prefs.getBoolean(coreId + "_InputMapCustomEnabled4", false);

        // gestureInputEnabled is a global key, while the other gesture settings below are per
        // core.
        gestureInputEnabled = prefs.getBoolean("gestureInputEnabled", true);
        gestureCustomEnabled = prefs.getBoolean(coreId + "_GesturesCustomEnabled", true);
        gestureDpadEnabled = prefs.getBoolean(coreId + "_GestureDpadEnabled", true);
        gestureHideButtonEnabled = prefs.getBoolean(coreId + "_GestureHideButtonEnabled", true);
        gestureHideBorderEnabled = prefs.getBoolean(coreId + "_GestureHideBorderEnabled", false);
        gestureAreaSwapEnabled = prefs.getBoolean(coreId + "_GestureAreaSwapEnabled", false);
        gestureLayout = prefs.getString(coreId + "_GestureLayout", "half_bottom");

        // Sensor type 1 is the accelerometer; without one, both sensor flags are forced false
        // whatever the prefs hold.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null && sensorManager.getDefaultSensor(1) != null) {
            hasSensor = true;
            sensorEnabled = prefs.getBoolean("sensorInputEnabled", true);
            sensorEnabled1 = prefs.getBoolean(coreId + "_SensorInputEnabled", true);
        } else {
            hasSensor = false;
            sensorEnabled = false;
            sensorEnabled1 = false;
        }

        AppData.getGameDataBase(context);
        internalStorageDir = AppData.getProfileRoot(context);
        dataDir = AppData.getDebugRoot(context);
        // baseDir depends on the selected core, so each core gets its own saves tree with slots,
        // auto, internal and controller folders under baseDir/saves.
        baseDir = coreRegistry.getSelectedCoreDirectory(context);
        savesDir = baseDir + "/" + "saves";
        slotsDir = savesDir + "/" + "slots";
        autoSaveDir = savesDir + "/" + "auto";
        internalSaveDir = savesDir + "/" + "internal";
        controllerDir = savesDir + "/controller";
        autoSaveNum = getIntPref(prefs, "gameDataAutoSaveNum", 2);
        stateCompress = prefs.getBoolean("gameDataStateCompress", true);
        // All three come from per-core keys, so they must be read after coreId is set and before
        // updatePaths, which builds file paths from them and from autoSaveDir and savesDir.
        gameDir = getGameDir();
        currentGamePath = getCurrentGame();
        currentGameId = getCurrentGameId();
        updatePaths();
        touchscreenEnabled = prefs.getBoolean("touchscreenEnabled", true);
        touchscreenFeedback = prefs.getBoolean("touchscreenFeedback", false);
        if (prefs.getBoolean("touchscreenAnimationEnabled", true)) {
            touchscreenAnimationMode = 3;
        } else {
            touchscreenAnimationMode = 0;
        }
        touchscreenIdleHide = prefs.getBoolean("touchscreenIdleHide", true);
        touchscreenHideTime = prefs.getInt("touchscreenHideTime", 8);
        touchscreenDpadArea = getIntPref(prefs, "touchscreenDpadArea", 0);
        touchscreenAutoHold = getIntPref(prefs, "touchscreenAutoHold", 0);
        // For example, "3~x~7" gives {3, 7}, and an empty pref splits into one empty entry that
        // fails to parse, leaving the set empty.
        HashSet<Integer> autoHoldables = new HashSet<>();
        for (String holdable : Arrays.asList(prefs.getString("touchscreenAutoHoldables", "").split("~"))) {
            try {
                autoHoldables.add(Integer.valueOf(holdable));
            } catch (NumberFormatException nfe) {
            }
        }
        touchscreenAutoHoldables = Collections.unmodifiableSet(autoHoldables);

        // The percentage becomes an alpha with integer division, so the default 90 gives
        // 90*255/100 = 229; a value of 0 also marks the buttons invisible.
        int transparency = prefs.getInt("touchscreenTransparency", 90);
        touchscreenAlpha = transparency * 255 / 100;
        touchscreenInvisible = transparency == 0;
        getIntPref(prefs, "screenMenuButtonPosition", 0);
        screenMenuTransparency = prefs.getInt("screenMenuTransparency", 80);
        touchscreenDeadzone = prefs.getInt("touchscreenAnalogDeadzone", 1);
        // Player 1 defaults to on and players 2 to 4 to off.
        inputEnabled1 = prefs.getBoolean("inputEnabled1", true);
        inputEnabled2 = prefs.getBoolean("inputEnabled2", false);
        inputEnabled3 = prefs.getBoolean("inputEnabled3", false);
        inputEnabled4 = prefs.getBoolean("inputEnabled4", false);
        // With the per-core flag set, the map, offset and scale come from keys built from the core
        // name, through getInputMapValue, getMappedInt and getMappedInt100. Otherwise they come
        // from the global per-slot keys, through getInputMapString, getDefaultInt and
        // getDefaultInt100. The three blocks below repeat this for slots 2 to 4.
        if (inputMapCustomEnabled1) {
            inputMap1 = new ControllerPresetMap(getInputMapValue(emuCoreIndex, 1));
            inputMapOffset1 = getMappedInt(emuCoreIndex, 1);
            inputMapScale1 = getMappedInt100(emuCoreIndex, 1);
        } else {
            inputMap1 = new ControllerPresetMap(getInputMapString(1));
            inputMapOffset1 = getDefaultInt(1);
            inputMapScale1 = getDefaultInt100(1);
        }

        if (inputMapCustomEnabled2) {
            inputMap2 = new ControllerPresetMap(getInputMapValue(emuCoreIndex, 2));
            inputMapOffset2 = getMappedInt(emuCoreIndex, 2);
            inputMapScale2 = getMappedInt100(emuCoreIndex, 2);
        } else {
            inputMap2 = new ControllerPresetMap(getInputMapString(2));
            inputMapOffset2 = getDefaultInt(2);
            inputMapScale2 = getDefaultInt100(2);
        }

        if (inputMapCustomEnabled3) {
            inputMap3 = new ControllerPresetMap(getInputMapValue(emuCoreIndex, 3));
            inputMapOffset3 = getMappedInt(emuCoreIndex, 3);
            inputMapScale3 = getMappedInt100(emuCoreIndex, 3);
        } else {
            inputMap3 = new ControllerPresetMap(getInputMapString(3));
            inputMapOffset3 = getDefaultInt(3);
            inputMapScale3 = getDefaultInt100(3);
        }

        if (inputMapCustomEnabled4) {
            inputMap4 = new ControllerPresetMap(getInputMapValue(emuCoreIndex, 4));
            inputMapOffset4 = getMappedInt(emuCoreIndex, 4);
            inputMapScale4 = getMappedInt100(emuCoreIndex, 4);
        } else {
            inputMap4 = new ControllerPresetMap(getInputMapString(4));
            inputMapOffset4 = getDefaultInt(4);
            inputMapScale4 = getDefaultInt100(4);
        }

        // Parsed from one serialized string; savePlayerControllerMap writes it back with
        // serializeBindings.
        playerControllerMap = new PlayerSlotMap(prefs.getString("playerControllerMap", ""));
        gameAudioEnabled = prefs.getBoolean("gameAudioEnabled", true);
        chanVolAdjustable = prefs.getBoolean("chanVolAdjustable", false);
        // The volume keys are hidden slots left blank, the same blank key the input map slots
        // write their strings under, so a value of another type may stand there.
        int leftVolume = getSafeInt("", 100);
        int rightVolume = getSafeInt("", 100);
        // For example, left 100 and right 50 round to 64 and 32. Shift binds tighter than |, so
        // the packed value is (64 << 16) | 32 = 4194336, with left in the upper half and right in
        // the lower.
        int leftScaled = Math.round(leftVolume * 64.0F / 100.0F);
        // Two channel volumes packed into one int, each scaled to 0..64
        audioVolumes = Math.round(rightVolume * 64.0F / 100.0F) | leftScaled << 16;
        audioTurboResampleEnabled = prefs.getBoolean("audioTurboResampleEnabled", true);
        audioResampleQuality = prefs.getInt("audioTurboResampleQuality", 6);
        // -1 is both the default and the result for text that isn't a number, and it means follow
        // the current display rotation; any other value is used as the orientation directly.
        videoOrientationSet = getIntPref(prefs, "videoOrientationSet", -1);
        if (videoOrientationSet == -1) {
            // Rotation 0 maps to 1 and rotation 2 to 9, the two values isPortrait treats as
            // portrait; rotation 1 maps to 0 and rotation 3 to 8. A context that isn't an Activity
            // assumes 1.
            if (context instanceof Activity) {
                Activity currentActivity = (Activity) context;
                if (currentActivity.getWindowManager().getDefaultDisplay().getRotation() == 0) {
                    videoOrientation = 1;
                } else if (currentActivity.getWindowManager().getDefaultDisplay().getRotation() == 1) {
                    videoOrientation = 0;
                } else if (currentActivity.getWindowManager().getDefaultDisplay().getRotation() == 3) {
                    videoOrientation = 8;
                } else if (currentActivity.getWindowManager().getDefaultDisplay().getRotation() == 2) {
                    videoOrientation = 9;
                }
            } else {
                videoOrientation = 1;
            }
        } else {
            videoOrientation = videoOrientationSet;
        }

        // 16 centres the picture vertically and 80 puts it at the bottom, both in
        // computeVideoLayout and in getVideoRect; any other value puts it at the top.
        videoPosition = getIntPref(prefs, "videoPosition", 16);
        // 0 fits the screen, 1 keeps the core's native size and 2 to 4 multiply it;
        // computeVideoLayout applies the choice.
        videoResolution = getIntPref(prefs, "videoResolution", 0);
        // Any stored value other than "stretch" counts as zoom.
        videoScaling = prefs.getString("videoScaling", "zoom").equals("stretch") ? 1 : 0;
        videoFilter = getIntPref(prefs, "videoFilter", 0);
        // -1, which is also the fallback for text that isn't a number, and any other negative
        // value take the ABI family from AbiUtils. For example, "3" gives type 3 and a polygon
        // offset of -0.2.
        int hardwareType = getIntPref(prefs, "videoHardwareType", -1);
        hasHardwareType = hardwareType > -2;
        videoHardwareType = hardwareType < 0 ? AbiUtils.getInstance().family : hardwareType;
        switch (videoHardwareType) {
            case 0:
                videoPolygonOffset = -3.0F;
                break;
            case 1:
                videoPolygonOffset = 0.2F;
                break;
            case 2:
                videoPolygonOffset = -1.5F;
                break;
            case 3:
                videoPolygonOffset = -0.2F;
                break;
            case 4:
                videoPolygonOffset = -0.001F;
                break;
            case 5:
                videoPolygonOffset = -2.0F;
                break;
            default:
                // Types outside 0..5 read the offset from its own string pref, with -3.0 as the
                // fallback passed in.
                videoPolygonOffset = FileUtil.parseFloatOr(prefs.getString("videoPolygonOffset", "-3.0"), -3.0F);
        }

        blitScreenWorkaround = prefs.getBoolean("enableBlitScreenWorkaround", false);
        // Uses the same percent-to-alpha conversion as the touchscreen, so the default 90 gives
        // 229.
        videoActionBarAlpha = prefs.getInt("videoActionBarTransparency", 90) * 255 / 100;
        videoFpsDisplayEnabled = prefs.getBoolean("videoFpsDisplayEnabled", false);
        maxFrameSkip = 15;
        prefs.getBoolean("videoRgba8888", false);
        // When AppData reports no audio-settings permission, reverb is forced off and an error is
        // logged.
        if (romConfig.hasAudioSettingsPermission) {
            audioReverbEnabled = prefs.getBoolean("audioReverbEnabled", true);
        } else {
            Log.e("APP_JAVA", "Audio reverb permission fail.");
            audioReverbEnabled = false;
        }
        fileBrowserShowHidden = prefs.getBoolean("fileBrowserShowHide", false);
        fileExtractorPromptEnabled = prefs.getBoolean("fileExtractorPromptEnabled", true);
        fileExtractorSingleSkipEnabled = prefs.getBoolean("fileExtractorSingleSkipEnabled", true);
        prefs.getBoolean("fileExtractorNewFolderEnabled", false);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService("uimode");
        // UI mode type 4 is the television mode, and immersiveEnabled below is never true on a
        // television.
        if (uiModeManager.getCurrentModeType() == 4) {
            isTelevision = true;
        } else {
            isTelevision = false;
        }
        if (context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")) {
            hasTouchscreen = true;
        } else {
            hasTouchscreen = false;
        }
        immersiveEnabled = AppData.isKitKatOrLater && !isTelevision;
        immersiveMode = prefs.getBoolean("videoImmersiveMode", true);
        paddingNavBar = prefs.getBoolean("videoPaddingNavBar", true);
        String touchLayout;
        // The layout name is the resolved direction mode plus a size suffix. A stored
        // touchscreenHeight is appended as it is. Otherwise phones get "_full" in landscape and
        // "_half" in portrait, and tablets always get "_half". For example, "analog" on a
        // landscape phone gives touchscreensDir + "analog_full". A context that isn't an Activity,
        // with no stored height, keeps the bare mode name.
        if (touchscreenEnabled) {
            String layoutName = touchscreenDirectionMode;
            String height = prefs.getString("touchscreenHeight", "");
            if (TextUtils.isEmpty(height)) {
                if (context instanceof Activity) {
                    if (!Utility.isTablet((Activity) context)) {
                        if (videoOrientation != 1 && videoOrientation != 9) {
                            layoutName = layoutName + "_full";
                        } else {
                            layoutName = layoutName + "_half";
                        }
                    } else {
                        layoutName = layoutName + "_half";
                    }
                }
            } else {
                layoutName = layoutName + height;
            }
            touchLayout = romConfig.touchscreensDir + layoutName;
            touchCfgPath = romConfig.configDir + "/" + "touch.cfg";
        } else {
            // With the touchscreen off, touchIniPath becomes just ".ini" and touchCfgPath stays
            // null; getTouchIniPath and getFullIniPath test for null before using it.
            touchLayout = "";
        }
        touchIniPath = touchLayout + ".ini";
        // With custom touch maps on, the file lives in controllerDir and is named by direction
        // mode and orientation, such as custom_touch_digital_portrait.ini. Otherwise one landscape
        // file and one portrait file in internalSaveDir are shared by every mode.
        if (appInfo.touchMapTypeCustomEnabled) {
            if (videoOrientation != 1 && videoOrientation != 9) {
                customTouchIniPath = controllerDir + "/custom_touch_" + touchscreenDirectionMode + "_landscape.ini";
            } else {
                customTouchIniPath = controllerDir + "/custom_touch_" + touchscreenDirectionMode + "_portrait.ini";
            }
        } else if (videoOrientation != 1 && videoOrientation != 9) {
            customTouchIniPath = internalSaveDir + "/custom_touch_landscape.ini";
        } else {
            customTouchIniPath = internalSaveDir + "/custom_touch_portrait.ini";
        }

        // touchscreenStyle is read either way, but touchscreenStyleSelected stays empty when the
        // touchscreen is disabled.
        if (touchscreenEnabled) {
            selectedStyle = prefs.getString("touchscreenStyle", "outline_simple");
            touchscreenStyle = selectedStyle;
        } else {
            touchscreenStyle = prefs.getString("touchscreenStyle", "outline_simple");
        }
        touchscreenStyleSelected = selectedStyle;

        // A stored 100 percent gives 1.0F.
        touchscreenScale = prefs.getInt("touchscreenScale", 100) / 100.0F;
        input1Active = inputEnabled1 || touchscreenEnabled || inputMapCustomEnabled1;
        input2Active = inputEnabled2 || inputMapCustomEnabled2;
        input3Active = inputEnabled3 || inputMapCustomEnabled3;
        input4Active = inputEnabled4 || inputMapCustomEnabled4;
        // Counts players with an enabled or custom-mapped input; unlike input1Active, the
        // touchscreen doesn't count here. For example, players 1 and 3 enabled gives 2, and more
        // than one such player disables the player map's input unless controller sharing is on.
        int activeInputs = (!inputEnabled1 && !inputMapCustomEnabled1 ? 0 : 1) + 0
                + (!inputEnabled2 && !inputMapCustomEnabled2 ? 0 : 1)
                + (!inputEnabled3 && !inputMapCustomEnabled3 ? 0 : 1)
                + (!inputEnabled4 && !inputMapCustomEnabled4 ? 0 : 1);
        boolean shareController = prefs.getBoolean("inputShareController", false);
        playerControllerMap.setInputDisabled(activeInputs > 1 && !shareController);
        boolean backMappable = prefs.getBoolean("inputBackMappable", false);
        ArrayList<Integer> hiddenButtons = new ArrayList<>();
        // Button id 4 is hidden unless AbiUtils reports back-button support or the user allowed
        // mapping it.
        if (!AbiUtils.getInstance().backButtonSupported && !backMappable) {
            hiddenButtons.add(Integer.valueOf(4));
        }
        hiddenButtonIds = Collections.unmodifiableList(hiddenButtons);
        galleryArtScale = prefs.getInt("app:galleryArtScale", 100) / 100.0F;
        listArtScaleType = prefs.getInt("app:listArtScaleType", 0);
        // The selected core's getReleaseYear and getMapperType values serve as the picture width
        // and height; without a core, 320x240 at ratio 1.33 is assumed. Passing resolution mode 3
        // with a zero surface size makes computeVideoLayout take the aspect from these sizes and
        // measure the display itself.
        RomInfo core = coreRegistry.getSelectedCore();
        float coreRatio;
        int coreHeight;
        int coreWidth;
        if (core != null) {
            coreWidth = core.getReleaseYear();
            coreHeight = core.getMapperType();
            coreRatio = (float) coreWidth / coreHeight;
        } else {
            coreRatio = 1.33F;
            coreWidth = 320;
            coreHeight = 240;
        }
        computeVideoLayout(context, 3, coreRatio, coreWidth, coreHeight, 0, 0);
    }

    /**
     * Numbers in these prefs are stored as text, so the value is parsed; text such as "abc"
     * returns defVal.
     */
    public static int getIntPref(SharedPreferences prefs, String key, int defVal) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defVal)));
        } catch (NumberFormatException nfe) {
            return defVal;
        }
    }

    /**
     * Static, so it works before any AppSettings exists; it returns the code the constructor last
     * stored, or an empty string if none was ever stored.
     */
    public static String getLocaleCode(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs == null) {
            return null;
        }
        return prefs.getString("LocaleCode", "");
    }

    public String getGameDirKey() {
        return coreId + "_GameDir";
    }

    public void setBooleanPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Keys start with the gesture index, such as "2_GestureCustomMap"; a missing custom map falls
     * back to getGestureDefaultMap.
     */
    public String getGestureCustomMap(int index) {
        String key = index + "_GestureCustomMap";
        String data = prefs.getString(key, null);
        if (data == null) {
            return getGestureDefaultMap(index);
        }
        return data;
    }

    public void setCloudDefenceVersion(int version) {
        prefs.edit().putInt("cloudDefenceVersion", version).apply();
    }

    /**
     * Returns the indexes whose flag is set in the per-core selection string: flag i picks
     * indexes[i], so flags true, false, true with indexes 5, 6, 7 give [5, 7]. An empty or missing
     * selection gives an empty list.
     */
    public List<Integer> getTouchscreenButtons() {
        ArrayList<Integer> list = new ArrayList<>();
        String sel = getTouchscreenButtonsSel();
        if (!TextUtils.isEmpty(sel)) {
            int[] indexes = getTouchscreenButtonIndexes();
            boolean[] selected = StringUtil.parseFlags(sel, "~", indexes.length);
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    list.add(Integer.valueOf(indexes[i]));
                }
            }
        }
        return list;
    }

    public void setCloudVersion(int version) {
        prefs.edit().putInt("cloudVersion", version).apply();
    }

    /**
     * The slot number is formatted into the key, so slot 2 reads "inputDeadzone2"; the result is 0
     * when the key is absent or holds another type.
     */
    public int getDefaultInt(int key) {
        return getFormattedInt("inputDeadzone%1$d", key, 0);
    }

    /**
     * An empty gameId falls back to the base name FileUtil derives from path. The fields are
     * updated and updatePaths runs before the per-core keys are saved, so the paths match the new
     * game even before the asynchronous writes land.
     */
    public void setCurrentGame(Context context, String path, String gameId) {
        if (TextUtils.isEmpty(gameId)) {
            gameId = FileUtil.getBaseNameFromPath(path);
        }
        currentGamePath = path;
        currentGameId = gameId;
        updatePaths();
        String keyCore = coreId + KEY_CURRENT_GAME;
        prefs.edit().putString(keyCore, path).apply();
        String keyId = coreId + KEY_CURRENT_GAME_ID;
        prefs.edit().putString(keyId, gameId).apply();
    }

    /**
     * Per-core counterpart of getDefaultInt: the key is formatted from the core name at coreIndex
     * and the slot, and the default is 0.
     */
    public int getMappedInt(int coreIndex, int slot) {
        return getFormattedIntByKey("", CoreRegistry.getInstance().getCoreName(coreIndex), slot, 0);
    }

    public void saveUserInfo() {
        String token = CoreRegistry.getInstance().getDeviceId();
        prefs.edit().putString("UserInfo", token).apply();
    }

    /**
     * When no map string is stored for the slot, a stored preset is converted by
     * ControllerPresetMap.parsePresetString and written back through setInputMapEntry; with
     * neither present, the result is empty.
     */
    public String getInputMapString(int slot) {
        String mapString = getStringFormatted("", slot, null);
        if (mapString == null) {
            String preset = getStringFormatted("", slot, null);
            if (preset != null) {
                mapString = ControllerPresetMap.parsePresetString(preset);
                setInputMapEntry(slot, mapString);
            } else {
                mapString = "";
            }
        }
        return mapString;
    }

    public void setFloatPref(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Starts from the core's "DEFAULT" preset map, or an empty map when there is none. That map is
     * passed as the default to getFormattedString, so an absent per-core slot key yields it, while
     * a stored one replaces it.
     */
    public String getInputMapValue(int coreIndex, int slot) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        String defaultMapping = getDefaultInputMap(coreIndex, "DEFAULT");
        if (TextUtils.isEmpty(defaultMapping)) {
            defaultMapping = "";
        }
        String mapString = getFormattedString("", coreName, slot, defaultMapping);
        if (mapString == null) {
            // Convert a stored preset string into the current format
            String preset = getFormattedString("", coreName, slot, null);
            if (preset != null) {
                defaultMapping = ControllerPresetMap.parsePresetString(preset);
                setInputMapString(coreIndex, slot, defaultMapping);
            }
        } else {
            defaultMapping = mapString;
        }
        return defaultMapping;
    }

    public void setGestureActionEnabled(boolean value) {
        prefs.edit().putBoolean("gestureActionEnabled", value).apply();
    }

    public int getDefaultInt100(int key) {
        return getFormattedInt("inputSensitivity%1$d", key, 100);
    }

    /**
     * Updates both the per-core key and the field, so getGameDir and gameDir stay in agreement.
     */
    public void setGameDir(String path) {
        String key = coreId + "_GameDir";
        prefs.edit().putString(key, path).apply();
        gameDir = path;
    }

    /**
     * Same key as getMappedInt's lookup, but with a default of 100.
     */
    public int getMappedInt100(int coreIndex, int slot) {
        return getFormattedIntByKey("", CoreRegistry.getInstance().getCoreName(coreIndex), slot, 100);
    }

    public void setGestureCustomMap(int index, String value) {
        String key = index + "_GestureCustomMap";
        prefs.edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when a key holds another type, and that case
     * also returns the default.
     */
    public int getSafeInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    public void setMappedInt(int coreIndex, int slot, int value) {
        setFormattedIntByKey("", CoreRegistry.getInstance().getCoreName(coreIndex), slot, value);
    }

    /**
     * Formats with Locale.US so the digits stay ASCII under any default locale;
     * "inputSensitivity%1$d" with 3 reads "inputSensitivity3".
     */
    public int getFormattedInt(String labelId, int index, int defaultValue) {
        String key = String.format(Locale.US, labelId, Integer.valueOf(index));
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    public void setInputMapString(int coreIndex, int slot, String value) {
        setFormattedString("", CoreRegistry.getInstance().getCoreName(coreIndex), slot, value);
    }

    /**
     * The format takes the string key as its first argument and the index as its second, so
     * "%1$s_recentGame%2$d" with "core" and 1 gives "core_recentGame1".
     */
    public int getFormattedIntByKey(String format, String key, int index, int defaultValue) {
        String prefKey = String.format(Locale.US, format, key, Integer.valueOf(index));
        try {
            return prefs.getInt(prefKey, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    public void setInputMapEntry(int slot, String value) {
        String key = String.format(Locale.US, "", Integer.valueOf(slot));
        prefs.edit().putString(key, value).apply();
    }

    public String getTouchscreenButtonsSel() {
        return getStringSafe(coreId + "_TouchscreenButtonsSel", null);
    }

    public void setTouchscreenButtonsSel(String value) {
        prefs.edit().putString(coreId + "_TouchscreenButtonsSel", value).apply();
    }

    public void setInputMapInt(int coreIndex, int slot, int value) {
        setFormattedIntByKey("", CoreRegistry.getInstance().getCoreName(coreIndex), slot, value);
    }

    /**
     * Reads the selected core's last rom id, keyed by its name plus "_lastRomId", and returns an
     * empty string when unset.
     */
    public String getSaveCoreString() {
        String key = CoreRegistry.getInstance().getSelectedName() + "_lastRomId";
        return prefs.getString(key, "");
    }

    public void setIntPref(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public String getLoadCoreString() {
        String key = CoreRegistry.getInstance().getSelectedName() + "_lastRom";
        return prefs.getString(key, "");
    }

    public void setFormattedInt(String format, int index, int value) {
        String key = String.format(Locale.US, format, Integer.valueOf(index));
        prefs.edit().putInt(key, value).apply();
    }

    public int getLibSortOrder() {
        return getSafeInt("app:libSortOrder", 0);
    }

    /**
     * Write counterpart of getFormattedIntByKey, formatting the key the same way.
     */
    public void setFormattedIntByKey(String format, String key, int index, int value) {
        String prefKey = String.format(Locale.US, format, key, Integer.valueOf(index));
        prefs.edit().putInt(prefKey, value).apply();
    }

    /**
     * Reads five ints stored under LocaleData0 to LocaleData4, each 0 when unset; setLocaleData
     * writes them.
     */
    public int[] getLocaleData() {
        return new int[]{prefs.getInt("LocaleData0", 0), prefs.getInt("LocaleData1", 0), prefs.getInt("LocaleData2", 0),
                prefs.getInt("LocaleData3", 0), prefs.getInt("LocaleData4", 0)};
    }

    public void setLoadSlot(int coreIndex, int value) {
        String key = coreIndex + "_LoadSlot";
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Resolves in order: a "$"-prefixed key returns the rest verbatim ("$Auto" gives "Auto"), then
     * CoreOptionLabels, then the selected core's resource bundle for locale with defaultLocale as
     * fallback. If none of these has it, the key itself is returned. A bundle lacking the key
     * throws, and that is logged and answered with the key.
     */
    public String getLocalizedString(String key) {
        // A leading '$' marks a literal label
        if (key.startsWith("$")) {
            return key.substring(1);
        }
        String label = CoreOptionLabels.lookupLabel(activity, key);
        if (label != null) {
            return label;
        }
        ResourceBundle bundle = CoreRegistry.getInstance().getSelectedResourceBundle(romConfig.langDir, locale, defaultLocale);
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
                return key;
            }
        }
        return key;
    }

    /**
     * Arrays shorter than five are ignored, and entries past the fifth aren't stored; each value
     * goes through its own editor.
     */
    public void setLocaleData(int[] inputs) {
        if (inputs.length < 5) {
            return;
        }
        prefs.edit().putInt("LocaleData0", inputs[0]).apply();
        prefs.edit().putInt("LocaleData1", inputs[1]).apply();
        prefs.edit().putInt("LocaleData2", inputs[2]).apply();
        prefs.edit().putInt("LocaleData3", inputs[3]).apply();
        prefs.edit().putInt("LocaleData4", inputs[4]).apply();
    }

    /**
     * Same lookup as getLocalizedString, but it uses the bundle of the core at coreIndex instead
     * of the selected core.
     */
    public String getLocalizedStringForCore(String key, int coreIndex) {
        if (key.startsWith("$")) {
            return key.substring(1);
        }
        String label = CoreOptionLabels.lookupLabel(activity, key);
        if (label != null) {
            return label;
        }
        ResourceBundle bundle = CoreRegistry.getInstance().getCoreResourceBundle(coreIndex, romConfig.langDir, locale, defaultLocale);
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
                return key;
            }
        }
        return key;
    }

    public void setAppScanClearAdd(boolean value) {
        prefs.edit().putBoolean("app:appScanClearAdd", value).apply();
    }

    /**
     * Same as getLocalizedString, except that a missing bundle or key returns defaultValue instead
     * of the key.
     */
    public String getLocalizedStringOrDefault(String key, String defaultValue) {
        if (key.startsWith("$")) {
            return key.substring(1);
        }
        String label = CoreOptionLabels.lookupLabel(activity, key);
        if (label != null) {
            return label;
        }
        ResourceBundle bundle = CoreRegistry.getInstance().getSelectedResourceBundle(romConfig.langDir, locale, defaultLocale);
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void setAppScanIgnoreHugeArchive(boolean value) {
        prefs.edit().putBoolean("app:appScanIgnoreHugeArchive", value).apply();
    }

    /**
     * Looks the key up directly in CoreOptionLabels.labelResIds and reads that string from the
     * activity's resources; otherwise it tries the given core's bundle. A missing bundle or key
     * returns defaultValue.
     */
    public String getLocalizedStringRes(String key, String defaultValue, int coreIndex) {
        if (key.startsWith("$")) {
            return key.substring(1);
        }
        Integer labelId = CoreOptionLabels.labelResIds.get(key);
        if (labelId != null) {
            return activity.getResources().getString(labelId.intValue());
        }
        ResourceBundle localizedStrings = CoreRegistry.getInstance().getCoreResourceBundle(coreIndex, romConfig.langDir, locale, defaultLocale);
        if (localizedStrings != null) {
            try {
                return localizedStrings.getString(key);
            } catch (Exception ex) {
                ex.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void setAppScanIgnoreReminder(boolean value) {
        prefs.edit().putBoolean("app:appScanIgnoreReminder", value).apply();
    }

    /**
     * When auto layout is on and touch.cfg exists, that file wins. Otherwise it tries
     * both_full.ini and then analog_full.ini in touchscreensDir, and returns digital_full.ini
     * without checking that it exists.
     */
    public String getFullIniPath() {
        boolean useTouchConfig = AppConfig.getInstance().touchMapAutoLayoutEnabled;
        boolean found = false;
        String path;
        if (useTouchConfig) {
            path = touchCfgPath;
            if (path != null && new File(path).exists()) {
                found = true;
            }
        } else {
            path = null;
        }
        if (!found) {
            path = romConfig.touchscreensDir + "both_full.ini";
            if (!new File(path).exists()) {
                path = romConfig.touchscreensDir + "analog_full.ini";
                if (!new File(path).exists()) {
                    path = romConfig.touchscreensDir + "digital_full.ini";
                }
            }
        }
        return path;
    }

    public void setAppScanIncludeSubDir(boolean value) {
        prefs.edit().putBoolean("app:appScanIncludeSubDir", value).apply();
    }

    public void setAppScanArchiveContents(boolean value) {
        prefs.edit().putBoolean("app:appScanArchiveContents", value).apply();
    }

    public void setAppScanHiddenFiles(boolean value) {
        prefs.edit().putBoolean("app:appScanHiddenFiles", value).apply();
    }

    public int getMoreItemClickCount() {
        return prefs.getInt("MoreItemClickCnt", 0);
    }

    public void setAppRomsScanRoot(String path) {
        prefs.edit().putString("app:appRomsScanRoot", path).apply();
    }

    /**
     * Base value per slot for getInputFlags, keyed "inputPakTypeNew" plus the slot number, with a
     * default of 2.
     */
    public int getDefault2Int(int key) {
        return getFormattedInt("inputPakTypeNew%1$d", key, 2);
    }

    public void setSaveSlot(int coreIndex, int value) {
        String key = coreIndex + "_SaveSlot";
        prefs.edit().putInt(key, value).apply();
    }

    public boolean isPlayerMapReminder() {
        return getBooleanPref("playerMapReminder", true);
    }

    public void setAppScanStorageReminder(boolean value) {
        prefs.edit().putBoolean("app:appScanStorageReminder", value).apply();
    }

    /**
     * Always returns a deque of exactly ten entries, read from the per-core keys core_recentGame0
     * to core_recentGame9 in that order; unset entries are empty strings.
     */
    public ArrayDeque<String> getSaveSlotQueue(int coreIndex) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        ArrayDeque<String> slots = new ArrayDeque<>(10);
        for (int i = 0; i < 10; i++) {
            slots.addLast(getFormattedString("%1$s_recentGame%2$d", coreName, i, ""));
        }
        return slots;
    }

    public void setEmuCoreSelected(int coreIndex) {
        prefs.edit().putInt("emuCoreSelected", coreIndex).apply();
    }

    /**
     * Records the current time for isCloudInfoExpired.
     */
    public void setCloudInfoTime() {
        long currentTimeMillis = System.currentTimeMillis();
        prefs.edit().putLong("cloudInfoTime", currentTimeMillis).apply();
    }

    public String getRunningRomPath(String defaultValue) {
        String key = CoreRegistry.getInstance().getSelectedName() + "_romRunningPath";
        return prefs.getString(key, defaultValue);
    }

    public void setStringPref(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Packs the auto-save state for game, or for the current game when game is null, into a zip in
     * AppData.getStateDir. It copies the .sta file and its .png snapshot into a temp folder named
     * by rom id as game_state.*, then writes a game_state.cfg of INFO entries. It then compresses
     * the folder to "[core title][rom name].zip", taking the core title from the GameLibrary entry
     * when one exists. It returns the zip path, or null on failure.
     */
    public String createGameStateArchive(GameItem game) {
        String coreName;
        String romTitle;
        String subDataDir;
        if (game != null) {
            coreName = game.resolveSaveName(activity, this);
            romTitle = game.getIdHex();
            subDataDir = game.getName();
        } else {
            coreName = coreRegistry.getSelectedName();
            romTitle = currentGameId;
            subDataDir = romTitle;
        }
        int coreIndex = coreRegistry.indexOfCore(coreName);
        String separator = File.separator;
        String savePath = coreRegistry.getCoreTempDirectory(activity, coreIndex) + separator + romTitle;
        File saveFolder = new File(savePath);
        // Clearing the folder first keeps files from an earlier run out of the new archive.
        if (saveFolder.exists()) {
            FileUtil.deleteRecursive(saveFolder);
        }
        saveFolder.mkdirs();
        String savePrefix = coreRegistry.getCoreSubDirectory(activity, coreIndex, "saves") + separator + "auto"
                + separator + subDataDir + "." + coreName + ".sta";
        File srcSaveFile = new File(savePrefix);
        File srcSaveSnap = new File(savePrefix + ".png");
        // Without an auto-save file there is nothing to pack, and the method returns null. A
        // missing .png also ends in null, because FileUtils.copyFile throws when its source is
        // absent.
        if (srcSaveFile.exists()) {
            try {
                File dstSaveFile = new File(savePath, "game_state.sta");
                File dstSaveSnap = new File(savePath, "game_state.png");
                FileUtils.copyFile(srcSaveFile, dstSaveFile);
                FileUtils.copyFile(srcSaveSnap, dstSaveSnap);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Logger.log("CBLOG_WARNING", "Copy save file error!");
                return null;
            }
            File infoFile = new File(savePath + separator + "game_state" + ".cfg");
            FileUtil.ensureFile(infoFile.getAbsolutePath());
            app.files.ConfigFile configFile = new app.files.ConfigFile(infoFile.getAbsolutePath());
            RomInfo releaseInfo = coreRegistry.findCore(coreName);
            long lastModified = srcSaveFile.lastModified();
            configFile.put("INFO", "rom_id", romTitle);
            configFile.put("INFO", "game_title", subDataDir);
            configFile.put("INFO", "ABI", AbiUtils.getAbi());
            configFile.put("INFO", "core_name", coreName);
            configFile.put("INFO", "core_ver", String.valueOf(releaseInfo.getRating()));
            configFile.put("INFO", "app_ver", String.valueOf(romConfig.versionCode));
            configFile.put("INFO", "saved_time", String.valueOf(lastModified));
            configFile.save();
            String archiveRomName = game != null ? game.getDisplayTitle() : subDataDir;
            ItemInfo entry = GameLibrary.getInstance(activity).findByName(coreName);
            String archiveCoreName = entry != null ? entry.title.text : coreName;
            File archiveFile = new File(AppData.getStateDir(activity) + separator
                    + "[" + archiveCoreName + "][" + archiveRomName + "].zip");
            // An existing zip of the same name is deleted before compress runs.
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
            int result = ArchiveExtractor2.compress(activity, savePath, archiveFile.getAbsolutePath());
            // The temp folder is removed whatever compress returns; any result other than 0 also
            // deletes the zip and returns null.
            FileUtil.deleteRecursive(new File(savePath));
            if (result == 0) {
                return archiveFile.getAbsolutePath();
            }
            Logger.log("CBLOG_ERROR", "Archive game state failed!");
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
            return null;
        }
        // There's no saved state to archive
        return null;
    }

    /**
     * Returns one flag per type, in list order, read from the filter-prefixed key plus the type's
     * string, with a default of true.
     */
    public boolean[] getFilterEnabled(List<RomTypes.RomType> list) {
        boolean[] enabled = new boolean[list.size()];
        int i = 0;
        for (RomTypes.RomType romType : list) {
            if (getBooleanPref(FileUtil.toAppKey(KeyPrefix.Filter) + romType, true)) {
                enabled[i] = true;
            } else {
                enabled[i] = false;
            }
            i++;
        }
        return enabled;
    }

    public void setFormattedString(String format, String key, int index, String value) {
        String prefKey = String.format(Locale.US, format, key, Integer.valueOf(index));
        prefs.edit().putString(prefKey, value).apply();
    }

    public void loadGestureSettings() {
        gesturesAngleTolerance = prefs.getFloat("gesturesAngleTolerance", 0.8F);
        gesturesStrokeDeadZone = prefs.getInt("gesturesStrokeDeadZone", 4);
        gesturesDebounceTime = prefs.getInt("gesturesDebounceTime", 1);
        gesturesAnalogStrokeMin = prefs.getInt("gesturesAnalogStrokeMin", 4);
        gesturesAnalogStrokeMax = prefs.getInt("gesturesAnalogStrokeMax", 10);
    }

    public int getListSortOrder() {
        return getSafeInt("app:listSortOrder", 0);
    }

    /**
     * Reapplies the stored core and library choice to CoreRegistry with the constructor's
     * reset-to-0 rules, then refreshes coreId. Only coreId changes on this object; paths, input
     * maps and other fields built from the earlier core keep their values.
     */
    public void reloadSelectedCore() {
        int coreIndex = prefs.getInt("emuCoreSelected", 0);
        if (coreIndex >= coreRegistry.getCoreCount()) {
            prefs.edit().putInt("emuCoreSelected", 0).apply();
            coreRegistry.selectCore(0);
            coreIndex = 0;
        }
        coreRegistry.selectCore(coreIndex);
        coreId = coreRegistry.getSelectedName();
        String key = coreId + "_SelectedDll";
        int selectedDll = prefs.getInt(key, 0);
        if (selectedDll >= coreRegistry.getCoreLibraryCount(coreIndex)) {
            prefs.edit().putInt(key, 0).apply();
            RomInfo coreInfo = coreRegistry.getCore(coreIndex);
            if (coreInfo != null) {
                coreInfo.setSelectedIndex(0);
            }
        } else {
            RomInfo coreInfo = coreRegistry.getSelectedCore();
            if (coreInfo != null) {
                coreInfo.setSelectedIndex(selectedDll);
            }
        }
    }

    public String getApplyCheatsKey() {
        return coreId + "_ApplyGameCheats";
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }

    public String getApplyRomFilterKey() {
        return coreId + "_ApplyRomFilter";
    }

    /**
     * Slots 0 to 9 name a file in slotsDir ending in ".sta" plus the slot number, so slot 3 gives
     * "Game.core.sta3". Slot 10 and above go to autoSaveDir: 10 gives a bare ".sta" and 12 gives
     * ".sta2". The name uses the base name of currentGamePath, whereas getSlotPathRoot uses
     * currentGameId.
     */
    public String getSaveSlotPath(int coreIndex, int slotIndex) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        File file = new File(currentGamePath);
        if (slotIndex < 10) {
            return slotsDir + "/" + FileUtil.getBaseName(file) + "." + coreName + ".sta" + slotIndex;
        }
        String suffix = slotIndex != 10 ? new StringBuilder("").append(slotIndex - 10).toString() : "";
        return autoSaveDir + "/" + FileUtil.getBaseName(file) + "." + coreName + ".sta" + suffix;
    }

    public void removeFilters(List<RomTypes.RomType> list) {
        for (RomTypes.RomType romType : list) {
            removeKey(FileUtil.toAppKey(KeyPrefix.Filter) + romType);
        }
    }

    /**
     * Returns -1 when no reverb value has been stored for the index.
     */
    public int getAudioReverb(int index) {
        String key = index + "_audioReverb";
        return prefs.getInt(key, -1);
    }

    /**
     * Reads the save or load slot number chosen for this core index, 0 when unset, and turns it
     * into a path through getSaveSlotPath.
     */
    public String getSlotPath(int coreIndex, boolean isSave) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        // The slot is stored per core index (setSaveSlot, setLoadSlot, SlotsActivity).
        String slotKey = isSave ? coreIndex + "_SaveSlot" : coreIndex + "_LoadSlot";
        return getSaveSlotPath(coreIndex, prefs.getInt(slotKey, 0));
    }

    /**
     * Returns false for a null or empty set and true once any key has been removed; each removal
     * applies its own editor.
     */
    public boolean removeKeys(Set<String> keys) {
        boolean removed = false;
        if (keys == null) {
            return false;
        }
        for (String key : keys) {
            prefs.edit().remove(key).apply();
            removed = true;
        }
        return removed;
    }

    /**
     * Picks an encoded string by EmulatorApp.sessionCount, where 0, 1 and 2 share one branch. For
     * any other count, it branches on a fixed suffix of the lower-cased dataDirPath, and isCrash
     * picks between two strings. The chosen string is decoded by AppData.xorDecode with a key
     * supplied by EmuFunctionJni.
     */
    public String getSettingsSuffix(boolean isCrash) {
        String emuName = EmulatorApp.dataDirPath.toLowerCase();
        int buildType = EmulatorApp.sessionCount;
        String encoded;
        if (buildType != 0 && buildType != 1 && buildType != 2) {
            if (emuName.endsWith("classicboy_advance")) {
                encoded = isCrash ? ""
                        : "";
            } else {
                AppConfig.getInstance();
                encoded = "";
            }
        } else {
            encoded = isCrash ? "" : "";
        }
        return AppData.xorDecode(encoded, EmuFunctionJni.CBF8A9DCA34A88BE784E47EAF388DE2C1B());
    }

    /**
     * Returns null when no current game is set or its file name is empty. Otherwise it returns the
     * per-core cheat string stored under coreId + "_cheat_" + file name, such as
     * "core_cheat_Game.zip".
     */
    public String getCurrentGameCheats() {
        if (TextUtils.isEmpty(currentGamePath)) {
            return null;
        }
        String name = new File(currentGamePath).getName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String key = coreId + "_" + "cheat" + "_" + name;
        return prefs.getString(key, null);
    }

    public void savePlayerControllerMap() {
        prefs.edit().putString("playerControllerMap", playerControllerMap.serializeBindings()).apply();
    }

    /**
     * A stored value of another type returns the default instead of throwing.
     */
    public boolean getBooleanPref(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    /**
     * Same slot numbering as getSaveSlotPath, but the file name starts with currentGameId instead
     * of the game file's base name.
     */
    public String getSlotPathRoot(int coreIndex, int slotIndex) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        if (slotIndex < 10) {
            return slotsDir + "/" + currentGameId + "." + coreName + ".sta" + slotIndex;
        }
        String suffix = slotIndex != 10 ? new StringBuilder("").append(slotIndex - 10).toString() : "";
        return autoSaveDir + "/" + currentGameId + "." + coreName + ".sta" + suffix;
    }

    /**
     * perCore true reads keys prefixed with coreId + "_", and false reads the global keys; the
     * defaults are the same in both cases.
     */
    public void loadSensorSettings(boolean perCore) {
        if (perCore) {
            sensorPitchEnabled = prefs.getBoolean(coreId + "_" + "sensorPitchEnabled", true);
            sensorRollEnabled = prefs.getBoolean(coreId + "_" + "sensorRollEnabled", false);
            sensorAngleTolerance = prefs.getFloat(coreId + "_" + "sensorAngleTolerance", 0.8F);
            sensorAngleDeadZone = prefs.getFloat(coreId + "_" + "sensorAngleDeadZone", 5.0F);
            sensorDebounceTime = prefs.getInt(coreId + "_" + "sensorDebounceTime", 4);
            sensorAnalogStrokeMin = prefs.getFloat(coreId + "_" + "sensorAnalogStrokeMin", 5.0F);
            sensorAnalogStrokeMax = prefs.getFloat(coreId + "_" + "sensorAnalogStrokeMax", 25.0F);
        } else {
            sensorPitchEnabled = prefs.getBoolean("sensorPitchEnabled", true);
            sensorRollEnabled = prefs.getBoolean("sensorRollEnabled", false);
            sensorAngleTolerance = prefs.getFloat("sensorAngleTolerance", 0.8F);
            sensorAngleDeadZone = prefs.getFloat("sensorAngleDeadZone", 5.0F);
            sensorDebounceTime = prefs.getInt("sensorDebounceTime", 4);
            sensorAnalogStrokeMin = prefs.getFloat("sensorAnalogStrokeMin", 5.0F);
            sensorAnalogStrokeMax = prefs.getFloat("sensorAnalogStrokeMax", 25.0F);
        }
    }

    /**
     * Splits the per-core "~"-separated index list into ints; getTouchscreenButtons pairs these
     * with the selection flags.
     */
    public int[] getTouchscreenButtonIndexes() {
        return StringUtil.splitToInts(getStringSafe(coreId + "_TouchscreenButtonsIndexes", null), "~");
    }

    /**
     * Like getSlotPath, but resolves through getSlotPathRoot, so file names use currentGameId.
     */
    public String getSlotPathFor(int coreIndex, boolean isSave) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        String key = isSave ? coreIndex + "_SaveSlot" : coreIndex + "_LoadSlot";
        return getSlotPathRoot(coreIndex, prefs.getInt(key, 0));
    }

    /**
     * Always writes ten keys, taking entries from the front of slots and removing them from it.
     * Missing entries are written as empty strings, and entries past the tenth stay in the deque.
     */
    public void setSlotQueue(int coreIndex, ArrayDeque<String> slots) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        for (int i = 0; i < 10; i++) {
            String slot = slots.pollFirst();
            if (slot != null) {
                setFormattedString("%1$s_recentGame%2$d", coreName, i, slot);
            } else {
                setFormattedString("%1$s_recentGame%2$d", coreName, i, "");
            }
        }
    }

    public int getCloudDefenceVersion() {
        return prefs.getInt("cloudDefenceVersion", 0);
    }

    public boolean isSensorInputEnabled() {
        return prefs.getBoolean("sensorInputEnabled", true);
    }

    public void commitPrefs() {
        SharedPreferences prefs = this.prefs;
        if (prefs != null) {
            prefs.edit().commit();
        }
    }

    public int getCloudVersion() {
        return prefs.getInt("cloudVersion", -1);
    }

    /**
     * An absent key and a value of another type both give null.
     */
    public String getStringFormatted(String format, int index, String defaultValue) {
        String key = String.format(Locale.US, format, Integer.valueOf(index));
        try {
            return prefs.getString(key, null);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     * Sizes and places the picture, writing the screen, base and video fields. A zero surface size
     * is replaced by the display's real size in immersive mode on KitKat or later, by its usable
     * size otherwise, or by 1080x720 without a display. For example, with a 1920x1080 screen and a
     * 256x224 core at resolution 3, the ratio 0.875 exceeds 1080/1920 = 0.5625. The height is
     * therefore kept and the width becomes round(1080/0.875) = 1234.
     */
    public void computeVideoLayout(Context ctx, int resolution, float resRatio, int resWidth, int resHeight, int surfaceWidth, int surfaceHeight) {
        WindowManager windowManager = (WindowManager) ctx.getSystemService("window");
        Display display;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        } else {
            display = null;
        }
        Point screenSize = new Point(surfaceWidth, surfaceHeight);
        if (screenSize.x == 0 || screenSize.y == 0) {
            if (display != null) {
                if (AppData.isKitKatOrLater && immersiveMode) {
                    display.getRealSize(screenSize);
                } else {
                    display.getSize(screenSize);
                }
            } else {
                screenSize.set(1080, 720);
            }
        }
        int displayW = screenSize.x;
        int displayH = screenSize.y;
        screenWidth = displayW;
        screenHeight = displayH;
        // Height-to-width ratio of the emulated picture
        float baseRatio;
        // Mode 1 forces a ratio of 0.75 (4:3) and mode 2 forces 0.5625 (16:9). Mode 3, or a
        // resRatio that is non-positive or NaN, uses resHeight/resWidth. Any other mode treats
        // resRatio as width over height and inverts it.
        if (resolution == 1) {
            baseRatio = 0.75F;
        } else if (resolution == 2) {
            baseRatio = 0.5625F;
        } else {
            float numerator;
            if (resolution == 3 || !(resRatio > 0.0F)) {
                numerator = resHeight;
                resRatio = resWidth;
            } else {
                numerator = 1.0F;
            }
            baseRatio = numerator / resRatio;
        }
        float screenH = displayH;
        float screenW = displayW;
        boolean fitWidth;
        // A screen taller for its width than the picture fits the picture to the full width;
        // otherwise the picture fills the full height.
        if (screenH / screenW > baseRatio) {
            fitWidth = true;
        } else {
            fitWidth = false;
        }
        int baseDisplayW;
        if (fitWidth) {
            baseDisplayW = displayW;
        } else {
            baseDisplayW = Math.round(screenH / baseRatio);
        }
        int baseDisplayH;
        if (fitWidth) {
            baseDisplayH = Math.round(screenW * baseRatio);
        } else {
            baseDisplayH = displayH;
        }
        baseWidth = resWidth;
        baseHeight = resHeight;
        // With videoResolution 0, the picture fills the fitted box, or the whole screen when
        // videoScaling is 1. 1 keeps the native size, 2 to 4 multiply it, and other values use the
        // fitted box. A size that doesn't fit on screen falls back to the fitted box. For example,
        // 256x224 at 2 gives 512x448, which fits 1920x1080 and lands at (704, 316) when centred.
        if (videoResolution == 0) {
            videoWidth = videoScaling != 1 ? baseDisplayW : displayW;
            videoHeight = videoScaling != 1 ? baseDisplayH : displayH;
        } else {
            if (videoResolution == 2) {
                resWidth *= 2;
                resHeight *= 2;
            } else if (videoResolution == 3) {
                resWidth *= 3;
                resHeight *= 3;
            } else if (videoResolution == 4) {
                resWidth *= 4;
                resHeight *= 4;
            } else if (videoResolution != 1) {
                resHeight = baseDisplayH;
                resWidth = baseDisplayW;
            }
            if (resWidth <= displayW && resHeight <= displayH) {
                videoWidth = resWidth;
                videoHeight = resHeight;
            } else {
                videoWidth = baseDisplayW;
                videoHeight = baseDisplayH;
            }
        }
        // The picture is always centred horizontally; integer division drops an odd leftover
        // pixel, so 1920 - 1234 = 686 gives 343.
        videoX = (screenWidth - videoWidth) / 2;
        if (videoPosition == 16) {
            videoY = (screenHeight - videoHeight) / 2;
        } else if (videoPosition == 80) {
            videoY = screenHeight - videoHeight;
        } else {
            videoY = 0;
        }
    }

    public boolean isInputEnabled(int player) {
        return prefs.getBoolean("inputEnabled" + player, true);
    }

    public String getStringSafe(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    /**
     * Rebuilds the per-game paths from currentGamePath, currentGameId, coreId and the save
     * directories. With base name "Game", id "G1" and core "c", stateFilePath is autoSaveDir +
     * "/Game.c.sta". In the same case, autoSaveConfigPath is autoSaveDir + "/G1.c.cfg" and
     * manualSavePath is savesDir + "/manual/G1". An empty game path leaves the base name empty.
     */
    public void updatePaths() {
        boolean empty = TextUtils.isEmpty(currentGamePath);
        String fullFilename = "temp";
        String basename;
        if (empty) {
            basename = "";
        } else {
            File file = new File(currentGamePath);
            fullFilename = file.getName();
            basename = FileUtil.getBaseName(file);
        }
        isTempRom = fullFilename.toLowerCase().endsWith("") || fullFilename.toLowerCase().endsWith("");
        String separator = File.separator;
        cheatFilePath = autoSaveDir + separator + currentGameId + "." + coreId + "";
        stateFilePath = autoSaveDir + separator + basename + "." + coreId + ".sta";
        autoSavePath = autoSaveDir + separator + currentGameId + "." + coreId + "";
        autoSaveConfigPath = autoSaveDir + separator + currentGameId + "." + coreId + ".cfg";
        manualSavePath = savesDir + separator + "manual" + separator + currentGameId;
    }

    /**
     * The low byte is the slot's stored base value masked with INFLAG_MASK_BASE, so a stored 300
     * gives 300 & 255 = 44. Since & binds tighter than |, the flag bits are added after masking.
     * Only slot 1 adds direction bits: 256 for analog, 512 for digital, 768 for both, plus one
     * sensor bit chosen from touchscreenDirWays.
     */
    public int getInputFlags(int slot) {
        int flags = 0;
        if (slot == 1) {
            if (touchscreenDirectionMode.equals("analog")) {
                flags = InputFlag.INFLAG_ANALOG;
            } else if (touchscreenDirectionMode.equals("digital")) {
                flags = InputFlag.INFLAG_DIGITAL;
            } else if (touchscreenDirectionMode.equals("both")) {
                flags = InputFlag.INFLAG_ANALOG | InputFlag.INFLAG_DIGITAL;
            }
            if (touchscreenDirWays.equals("")) {
                flags |= InputFlag.INFLAG_SENSOR_PITCH;
            } else if (touchscreenDirWays.equals("")) {
                flags |= InputFlag.INFLAG_SENSOR_ROLL;
            }
        }
        return getDefault2Int(slot) & InputFlag.INFLAG_MASK_BASE | flags;
    }

    /**
     * Formats the key from a string and an index with Locale.US; a stored value of another type
     * returns defaultValue.
     */
    public String getFormattedString(String format, String key, int index, String defaultValue) {
        String prefKey = String.format(Locale.US, format, key, Integer.valueOf(index));
        try {
            return prefs.getString(prefKey, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    /**
     * Acts only when force is set and the stored mode is "auto". It then pins the resolved mode to
     * "both" and rebuilds touchIniPath and customTouchIniPath as the constructor does, with "both"
     * fixed as the layout base. touchCfgPath keeps its value. The context must be an Activity when
     * the touchscreen is on and no height is stored.
     */
    public void updateTouchscreenIni(Context ctx, boolean force) {
        if (force && touchscreenDirMode.equals("auto")) {
            touchscreenDirectionMode = "both";
            String touchLayout = "";
            if (touchscreenEnabled) {
                String height = prefs.getString("touchscreenHeight", "");
                String layoutName;
                if (TextUtils.isEmpty(height)) {
                    if (!Utility.isTablet((Activity) ctx)) {
                        if (videoOrientation != 1 && videoOrientation != 9) {
                            layoutName = "both_full";
                        } else {
                            layoutName = "both_half";
                        }
                    } else {
                        layoutName = "both_half";
                    }
                } else {
                    layoutName = "both" + height;
                }
                touchLayout = romConfig.touchscreensDir + layoutName;
            }
            touchIniPath = touchLayout + ".ini";
            if (appInfo.touchMapTypeCustomEnabled) {
                if (videoOrientation != 1 && videoOrientation != 9) {
                    customTouchIniPath = controllerDir + "/custom_touch_" + touchscreenDirectionMode + "_landscape.ini";
                } else {
                    customTouchIniPath = controllerDir + "/custom_touch_" + touchscreenDirectionMode + "_portrait.ini";
                }
            } else if (videoOrientation != 1 && videoOrientation != 9) {
                customTouchIniPath = internalSaveDir + "/custom_touch_landscape.ini";
            } else {
                customTouchIniPath = internalSaveDir + "/custom_touch_portrait.ini";
            }
        }
    }

    /**
     * Localizes the item's display name. Unless real console names are disabled or
     * EmulatorApp.displayNameOnly is set, the localized file name comes first. The display name
     * follows in parentheses when it differs ignoring case and secondary names aren't hidden,
     * giving "ABC (Console)" rather than just "ABC".
     */
    public String getDisplayName(RomInfo item) {
        if (item == null) {
            return "";
        }
        String displayName = getLocalizedString(item.getDisplayName());
        if (!appInfo.realConsoleNameDisabled && !EmulatorApp.displayNameOnly) {
            String code = getLocalizedString(item.getFileName());
            return !appInfo.hideSecondaryName && !code.equalsIgnoreCase(displayName) ? code + " (" + displayName + ")" : code;
        }
        return displayName;
    }

    /**
     * Formats the key from two strings, such as a core name and a preset key; a stored value of
     * another type returns defaultValue.
     */
    public String getFormattedString3(String format, String keyName, String keyType, String defaultValue) {
        String key = String.format(Locale.US, format, keyName, keyType);
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException cce) {
            return defaultValue;
        }
    }

    public String getCurrentGame() {
        String key = coreId + KEY_CURRENT_GAME;
        return prefs.getString(key, "");
    }

    public String getUserName() {
        return prefs.getString("actionUserName", "");
    }

    public String getCurrentGameId() {
        String key = coreId + KEY_CURRENT_GAME_ID;
        return prefs.getString(key, "");
    }

    /**
     * When flag is set, it fills five ints from native code, but only when not active, so they
     * stay zero otherwise. It then stores the device id through saveUserInfo and the five values
     * through setLocaleData, and passes them back to native code. In every case, the
     * gesture-action pref is set to the opposite of isActive.
     */
    public void syncSaveStates(boolean isActive, boolean flag) {
        if (flag) {
            int[] activation = new int[5];
            if (!isActive) {
                EmuFunctionJni.CBFAA3864E8FDAA2AA39EE3F1012D468CD(activation);
            }
            int value0 = activation[0];
            int value1 = activation[1];
            int value2 = activation[2];
            int value3 = activation[3];
            int value4 = activation[4];
            saveUserInfo();
            setLocaleData(activation);
            EmuFunctionJni.CBA8B89CB8986041479305EF85EF92E439(activation[0], activation[1], activation[2], activation[3], activation[4]);
        }
        setGestureActionEnabled(!isActive);
    }

    /**
     * Fills five ints from native code unless active, leaving zeros otherwise, and passes them to
     * three native calls; it then sends !isActive to a fourth call. Apart from the gesture-action
     * pref, nothing is saved, unlike in syncSaveStates.
     */
    public void syncInputs(boolean isActive) {
        int[] activation = new int[5];
        if (!isActive) {
            EmuFunctionJni.CBD2DFEE73E391FB37359467E43CB3881E(activation);
        }
        int value0 = activation[0];
        int value1 = activation[1];
        int value2 = activation[2];
        int value3 = activation[3];
        int value4 = activation[4];
        EmuFunctionJni.CBEA8A4F86C523DE84FC25CE32A5A8CF60(activation[0], activation[1], activation[2], activation[3], activation[4]);
        EmuFunctionJni.CBB08D495F7AB4E60F9BA05F2726D8A943(activation[0], activation[1], activation[2], activation[3], activation[4]);
        EmuFunctionJni.CBC4912D27C1A14B0DCD2E2B59EA522D8A(activation[0], activation[1], activation[2], activation[3], activation[4]);
        EmuFunctionJni.CB707F204945FD8722B87CFB5E6CB8E806(!isActive);
        setGestureActionEnabled(!isActive);
    }

    /**
     * touch.cfg wins when auto layout is on and the file exists. Otherwise, in portrait, a
     * "_half.ini" layout may be swapped for a variant, but only if that file exists. Screens at
     * least 800 px high use "_port", and smaller ones use "_small" for both_half.ini only. So
     * analog_half.ini on a 1280 px high portrait screen becomes analog_half_port.ini when present.
     */
    public String getTouchIniPath() {
        boolean useTouchConfig = AppConfig.getInstance().touchMapAutoLayoutEnabled;
        boolean found = false;
        String path;
        if (useTouchConfig) {
            path = touchCfgPath;
            if (path != null && new File(path).exists()) {
                found = true;
            }
        } else {
            path = null;
        }
        if (!found) {
            path = touchIniPath;
            // Prefer a portrait or small variant of a half-screen layout when one exists
            if (path.endsWith("_half.ini")) {
                if (videoOrientation == 1 || videoOrientation == 9) {
                    String variant;
                    if (screenHeight >= 800) {
                        variant = path.replace(".ini", "_port.ini");
                        if (!new File(variant).exists()) {
                            return path;
                        }
                    } else {
                        if (!path.endsWith("both_half.ini")) {
                            return path;
                        }
                        variant = path.replace(".ini", "_small.ini");
                        if (!new File(variant).exists()) {
                            return path;
                        }
                    }
                    path = variant;
                }
            }
        }
        return path;
    }

    /**
     * A per-core override whose default is whether the selected core's description equals
     * "octagonal"; a core must be selected when this is called.
     */
    public boolean isAnalogDpadOctagonConstrained() {
        String key = coreId + "_AnalogDpadOctagonConstraints";
        boolean defaultValue = coreRegistry.getSelectedCore().getDescription().equals("octagonal");
        return prefs.getBoolean(key, defaultValue);
    }

    public String getGestureDefaultMap(int index) {
        String key = index + "_GestureDefaultMap";
        String data = prefs.getString(key, null);
        return data == null ? ""
                : data;
    }

    public boolean isApplyCheats() {
        String key = coreId + "_ApplyGameCheats";
        return prefs.getBoolean(key, false);
    }

    /**
     * Reads a stored default map under the core name and preset key, such as
     * "core_DEFAULT_DefInputMapString"; when the key is absent, it returns the built-in preset
     * from ControllerPresetMap.presets.
     */
    public String getDefaultInputMap(int coreIndex, String presetKey) {
        String coreName = CoreRegistry.getInstance().getCoreName(coreIndex);
        String preset = ControllerPresetMap.presets.get(presetKey);
        return getFormattedString3("%1$s_%2$s_DefInputMapString", coreName, presetKey,
                TextUtils.isEmpty(preset)
                ? ""
                : preset);
    }

    public boolean getApplyRomFilter() {
        String key = coreId + "_ApplyRomFilter";
        return prefs.getBoolean(key, true);
    }

    /**
     * Same as getDefaultInputMap, but for the currently selected core.
     */
    public String getSelectedDefaultInputMap(String presetKey) {
        String coreName = CoreRegistry.getInstance().getSelectedName();
        String preset = ControllerPresetMap.presets.get(presetKey);
        return getFormattedString3("%1$s_%2$s_DefInputMapString", coreName, presetKey,
                TextUtils.isEmpty(preset)
                ? ""
                : preset);
    }

    /**
     * Before setCloudInfoTime first runs, the stored time is 0, so this reports expired.
     */
    public boolean isCloudInfoExpired() {
        long timestamp = prefs.getLong("cloudInfoTime", 0L);
        // Cloud info is refreshed after one hour
        return System.currentTimeMillis() - timestamp >= 3600000L;
    }

    /**
     * For each rom type GameLibrary knows, in library order, it keeps the saved entry name when
     * the library still has it. Otherwise it starts with the first entry, switches to any hidden
     * entry it meets, and stops at the first enabled one. So entries A (visible), B (hidden) and C
     * (enabled) give C; with none enabled, the last hidden entry wins, else A. Types with no
     * entries map to an empty name.
     */
    public Map<RomTypes.RomType, String> getRomSaveMap() {
        Context ctx = EmulatorApp.appContext;
        Map<RomTypes.RomType, String> map = new LinkedHashMap<>();
        GameLibrary library = GameLibrary.getInstance(ctx);
        for (RomTypes.RomType romType : (ArrayList<RomTypes.RomType>) (ArrayList) library.getAllTypes()) {
            String key = FileUtil.toAppKey(KeyPrefix.Rom) + romType;
            String name = "";
            String savedName = getStringSafe(key, "");
            if (library.findByName(savedName) == null) {
                ArrayList<ItemInfo> entries = (ArrayList) library.getEntriesForType(romType);
                if (entries.size() > 0) {
                    name = entries.get(0).key;
                    Iterator<ItemInfo> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        ItemInfo item = iterator.next();
                        if (!item.visible) {
                            name = item.key;
                        }
                        if (item.enabled) {
                            name = item.key;
                            break;
                        }
                    }
                }
            } else {
                name = savedName;
            }
            map.put(romType, name);
        }
        return map;
    }

    /**
     * True when the stored UserInfo equals CoreRegistry's current device id, which saveUserInfo
     * stores.
     */
    public boolean isUserInfoMatched() {
        boolean same = prefs.getString("UserInfo", "").equals(CoreRegistry.getInstance().getDeviceId());
        if (!same) {
            CoreRegistry.getInstance().getDeviceId();
        }
        return same;
    }

    /**
     * Computes the same layout as computeVideoLayout but returns it instead of storing it. A zero
     * width or height is replaced by the display size, and without a selected core the screen size
     * itself is used, so the rect fills the screen. The edges are inclusive: a 1920x1080 screen
     * and a 240x160 core at resolution 0 with zoom give width 1620, so the rect is (150, 0, 1769,
     * 1079).
     */
    @TargetApi(17)
    public RectF getVideoRect(Context ctx, int width, int height) {
        int rectY = 0;
        if (width == 0 || height == 0) {
            WindowManager windowManager = (WindowManager) ctx.getSystemService("window");
            Display display;
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            } else {
                display = null;
            }
            Point screenSize = new Point(0, 0);
            if (display != null) {
                if (AppData.isKitKatOrLater && immersiveMode) {
                    display.getRealSize(screenSize);
                } else {
                    display.getSize(screenSize);
                }
            } else {
                screenSize.set(1080, 720);
            }
            width = screenSize.x;
            height = screenSize.y;
        }
        RomInfo core = CoreRegistry.getInstance().getSelectedCore();
        int coreW;
        int coreH;
        if (core != null) {
            coreW = core.getReleaseYear();
            coreH = core.getMapperType();
        } else {
            coreW = width;
            coreH = height;
        }
        float baseRatio = (float) coreH / coreW;
        float screenH = height;
        float screenW = width;
        boolean fitWidth = screenH / screenW > baseRatio;
        int rectW;
        if (fitWidth) {
            rectW = width;
        } else {
            rectW = Math.round(screenH / baseRatio);
        }
        int rectH;
        if (fitWidth) {
            rectH = Math.round(screenW * baseRatio);
        } else {
            rectH = height;
        }
        if (videoResolution == 0) {
            if (videoScaling == 1) {
                rectW = width;
                rectH = height;
            }
        } else {
            if (videoResolution == 2) {
                coreW *= 2;
                coreH *= 2;
            } else if (videoResolution == 3) {
                coreW *= 3;
                coreH *= 3;
            } else if (videoResolution == 4) {
                coreW *= 4;
                coreH *= 4;
            } else if (videoResolution != 1) {
                coreH = rectH;
                coreW = rectW;
            }
            if (coreW <= width && coreH <= height) {
                rectH = coreH;
                rectW = coreW;
            }
        }
        int rectX = (width - rectW) / 2;
        if (videoPosition == 16) {
            rectY = (height - rectH) / 2;
        } else if (videoPosition == 80) {
            rectY = height - rectH;
        }
        return new RectF(rectX, rectY, rectX + rectW - 1, rectY + rectH - 1);
    }

    /**
     * True when some player with an enabled or custom-mapped input has no entry in
     * playerControllerMap, for example when player 2 is enabled but unassigned.
     */
    public boolean hasAnyInputMapped() {
        boolean unmapped1 = (inputEnabled1 || inputMapCustomEnabled1) && !playerControllerMap.hasPlayer(1);
        boolean unmapped2 = (inputEnabled2 || inputMapCustomEnabled2) && !playerControllerMap.hasPlayer(2);
        boolean unmapped3 = (inputEnabled3 || inputMapCustomEnabled3) && !playerControllerMap.hasPlayer(3);
        boolean unmapped4 = (inputEnabled4 || inputMapCustomEnabled4) && !playerControllerMap.hasPlayer(4);
        return unmapped1 || unmapped2 || unmapped3 || unmapped4;
    }

    /**
     * True when the gesture-action pref set by syncSaveStates or syncInputs is on, or when
     * Extractor.checkFullVersionState returns true.
     */
    public boolean isGestureEnabled() {
        return prefs.getBoolean("gestureActionEnabled", false) || Extractor.checkFullVersionState();
    }

    public boolean isPortrait() {
        return videoOrientation == 1 || videoOrientation == 9;
    }

    public String getGameDir() {
        String key = coreId + "_GameDir";
        return prefs.getString(key, "");
    }

    /**
     * An empty stored user name gives false; any other name must equal AppData.randomKey().
     */
    public boolean isUserNameMatched() {
        String username = getUserName();
        return TextUtils.isEmpty(username) ? false : username.equals(AppData.randomKey());
    }

    /**
     * Reads the game directory stored for the core at coreIndex rather than for the selected core.
     */
    public String getCoreGameDir(int coreIndex) {
        String key = coreRegistry.getCoreName(coreIndex) + "_GameDir";
        return prefs.getString(key, "");
    }

    public void setAudioReverb(int index, int value) {
        String key = index + "_audioReverb";
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Bit layout for getInputFlags: the low eight bits carry the slot's base value, and 256, 512,
     * 1024 and 2048 are separate bits above them, so they never overlap the base.
     */
    public static abstract class InputFlag {
        public static final int INFLAG_ANALOG = 256;
        public static final int INFLAG_DIGITAL = 512;
        public static final int INFLAG_MASK_BASE = 255;
        public static final int INFLAG_SENSOR_PITCH = 1024;
        public static final int INFLAG_SENSOR_ROLL = 2048;
    }

    /**
     * toString returns the label, so adding a constant to a string yields that prefix; callers
     * pass it through FileUtil.toAppKey first.
     */
    public enum KeyPrefix {
        Asset("asset:"),
        Setting("setting:"),
        Game("game:"),
        Rom(""),
        Filter("filter:");

        public String label;

        KeyPrefix(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * hasSuffix records the name test, and filePath is dir + "/" + name only when that test
     * passes, otherwise the literal "dummy". The second constructor first reads the name from
     * source under key, defaulting to an empty name.
     */
    public static class ConfigFile {
        public final String fileName;
        public final boolean hasSuffix;
        public final String filePath;

        public ConfigFile(String dir, String name) {
            fileName = name;
            filePath = (hasSuffix = name.endsWith("")) ? dir + "/" + name : "dummy";
        }

        public ConfigFile(ConfigSource source, String dir, String key) {
            fileName = source.get(key, "");
            filePath = (hasSuffix = fileName.endsWith("")) ? dir + "/" + fileName : "dummy";
        }
    }
}

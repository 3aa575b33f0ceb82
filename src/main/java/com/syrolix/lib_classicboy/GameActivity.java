/*
 * Runs one emulation session on screen. onCreate reads the launch intent and any saved bundle,
 * loads settings, and builds the surface, the touch overlay and the input controllers; the core
 * itself is started or reattached in surfaceChanged once a surface exists. Keys and long presses
 * open a context menu that pauses the core and sends items to handlers for save states, cheats,
 * speed, paks and reverb, and the results of launched screens come back through onActivityResult
 * request codes. The flags isPausedByUi, isDialogOpen, isDiskImporting and isDiskExtracting decide
 * whether lifecycle and focus callbacks may resume the core. onStop autosaves, and onDestroy
 * detaches every listener it registered.
 */
package com.syrolix.lib_classicboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.appcompat.app.ActionBar;

import app.util.StringUtils;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.RomExtractFragment2;
import app.assets.RomImportTask;
import app.parcel.ConfigState;
import app.core.CoreRegistry;
import app.core.MenuBuilder;
import app.core.PrefsLoader;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.emu.lib.files.FileBrowserFilter;
import app.files.FileTypes;
import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.core.touch.BluetoothKeyMapper;
import app.core.touch.ControllerState;
import app.core.touch.GamepadControllerState;
import app.core.touch.GamepadTouchHandler;
import app.core.touch.TiltSensorController;
import app.input.controller.ControllerInputListener;
import app.input.controller.GenericMotionHandler;
import app.input.controller.KeyInputHandler;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.GestureState;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.ConfigHelper;
import app.emu.lib.settings.InputSetup;
import app.ui2.Messages;
import app.ui2.ScreenMenu;
import app.ui2.TextViewModel;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;
import com.syrolix.lib_classicboy.view.GameOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity acts as the listener for several callbacks at once. It is the overlay's key
 * listener and the surface holder's callback, and it registers with Extractor for messages, render
 * size changes and, on isSelectedN64 cores, FPS changes. onDestroy clears each of these
 * registrations again.
 */
public class GameActivity extends AppCompatActivity
        implements View.OnKeyListener,
        SurfaceHolder.Callback,
        Extractor.RenderSizeListener,
        Extractor.FpsListener,
        Extractor.MessageCallback,
        RomImportTask.ImportListener,
        ActivityDelegate.ConfirmListener,
        ComponentCallbacks2 {

    public static final String TAG = GameActivity.class.getSimpleName();
    public static final int defaultIndex;

    // Views & Controls
    public ArrayList<ControllerState> overlayControllers;
    /**
     * Exists only when the touchscreen is enabled. onCreate loads it from a custom or asset ini,
     * and onDestroy resets it.
     */
    public ControllerSkin gameSkin;
    /**
     * Built only when gesture input and custom gestures are both on and the core is not external.
     * Otherwise it stays null and is passed as null to the overlay and the touch handler.
     */
    public GestureState analogPad;
    /**
     * Tilt controller. When present it is also added to overlayControllers, it stops listening in
     * onPause and it starts again in onResume.
     */
    public TiltSensorController motionSensor;
    /**
     * Sees every key first in onKey. Only keys it does not consume reach the menu handling.
     */
    public KeyInputHandler keyHandler;
    /**
     * Created in initInputControls, so it is null before that call. Its touch and mouse flags are
     * saved to the bundle and restored from it.
     */
    public GenericMotionHandler axisProvider;
    /**
     * Created only when mogaAModeEnabled is set; otherwise null, which is why each use is
     * null-checked.
     */
    public Controller controller;
    /**
     * Touch gamepad handler, built from gameSkin and analogPad only when the touchscreen is
     * enabled.
     */
    public GamepadTouchHandler rumbleController;
    /**
     * Looked up again each time the context menu is built. Reverb modes map to submenu items at
     * index plus one, so mode -1 (disabled) is item 0.
     */
    public MenuItem reverbMenuItem;
    public Menu reverbSubMenu;

    // Game Flow State
    public boolean isFirstLaunch;
    /**
     * True from onCreateContextMenu until onContextMenuClosed. It is saved to the bundle and comes
     * back as wasContextMenuOpen.
     */
    public boolean isContextMenuOpen;
    /**
     * Set when a slot screen, document picker or creator is launched, and cleared at the top of
     * onActivityResult. While it is true, onResume and surfaceChanged do not resume the core.
     */
    public boolean isDialogOpen;
    /**
     * True while a RomImportTask runs. onImportFinished clears it, and until then onResume will
     * not resume the core.
     */
    public boolean isDiskImporting;
    /**
     * True while the extraction fragment works on an archive. onLoadFileResult clears it; until
     * then onResume and surfaceChanged leave the core paused.
     */
    public boolean isDiskExtracting;
    /**
     * Marks a pause that a menu action or dialog asked for. onContextMenuClosed keeps the core
     * paused while it is set, and onWindowFocusChanged resumes the core and clears it when focus
     * returns.
     */
    public boolean isPausedByUi;
    /**
     * Only ever filled from the bundle, with the context menu state at the time of saving.
     */
    public boolean wasContextMenuOpen;

    // Game Loader State (set from startup intent)
    public String romDir;
    /**
     * Cheat configuration from the launch intent. When it is null the cheats item is removed from
     * the menu and choosing cheats does nothing.
     */
    public ConfigState cheatSettings;
    /**
     * Handed to Extractor.setStartupMode on a fresh start. applyCheats later replaces it with the
     * payload returned from the cheats screen.
     */
    public String cheatArgs;
    public String romPath;
    /**
     * Comes from the intent. On a resumed session of a core whose isStateful is true, it is
     * overwritten by the subsystem ident from the .sys file next to the state file.
     */
    public String subsystem;
    /**
     * Play item from the intent. In debug mode it is replaced by the entry in gameList with the
     * same id.
     */
    public GameItem gameEntry;
    public PlayListStore gameDatabase;
    /**
     * Filled only in debug mode. Otherwise it stays null, and that null is what PlayListStore and
     * MenuBuilder calls receive.
     */
    public List<GameItem> gameList;

    // Disc State
    public boolean hasDiskImages;
    public int diskCount;
    /**
     * Only carried through the bundle here.
     */
    public boolean diskReplaceChanged;
    /**
     * Path of the image currently in use. It starts as romPath and is replaced whenever a disk is
     * swapped in.
     */
    public String diskReplacePath;
    /**
     * Disk to start on. It is reset to 0 when it falls outside the autosave's disk count.
     */
    public int diskIndex;
    /**
     * Image path for diskIndex, or null when the session starts on the first disk.
     */
    public String diskSwitchPath;
    /**
     * Set once startupEmulator has run and cleared when the surface is destroyed during shutdown.
     * Because it is restored from the bundle, a recreated activity reattaches to the running core
     * instead of starting it again.
     */
    public boolean isGameStateLoaded;
    /**
     * From the intent. When true the four state save and load items are removed, and menuEjectTask
     * is posted two seconds after creation.
     */
    public boolean isSystemMenu;
    public boolean isRelaunched;
    public boolean isOverlayHidden;
    /**
     * True while the core has a window surface. surfaceChanged reattaches only when it is false,
     * so repeated size changes do not set the window twice.
     */
    public boolean isSurfaceReady;
    /**
     * Signed speed step last passed to setGameSpeed; 0 means normal speed. onFpsChanged reapplies
     * a non-zero value once loading is done on isSelectedN64 cores.
     */
    public int gameSpeed;
    /**
     * Carried through the bundle and through the relaunch intent as a Parcelable.
     */
    public GameStatus gameStatus;
    /**
     * Non-null while an import runs; onBackPressed cancels it instead of leaving the screen.
     */
    public RomImportTask importTask;
    /**
     * Headless fragment that runs background archive extraction. onCreate finds it again by tag
     * after recreation.
     */
    public RomExtractFragment2 romExtractFragment;

    // Shared components
    public CoreRegistry emuManager;
    /**
     * Carries the extraction result. The output path is observed, the original upload path sits in
     * message, the CoreInfo for the swap in result, and the archive result code in max.
     */
    public ExtractViewModel stateViewModel;
    public AppConfig platformInfo;
    /**
     * Text set or posted here is shown as a toast by the observer registered in onCreate.
     */
    public TextViewModel notifier;
    public AppData appSettings;
    public ConfigHelper actionVerifier;
    public AppSettings gameSettings;
    /**
     * Created in onCreate on the main thread, so overlayTicker and menuEjectTask run on the UI
     * thread. onDestroy removes everything posted to it.
     */
    public Handler handler;
    public View rootLayout;
    public SurfaceView gameSurface;
    public GameOverlay overlay;
    public ScreenMenu gameMenuHelper;
    public int reverbIndex = 0;
    /**
     * Makes the release to an unspecified orientation happen at most once, on whichever comes
     * first: a render size change or an FPS report.
     */
    public boolean orientationLocked = false;

    /*
    Timer job for the overlay, run every 500 ms on the main loop:
    blinks the speed mark and hides the idle touchscreen overlay.
    */
    public final Runnable overlayTicker = new Runnable() {
        @Override
        public void run() {
            if (overlay != null) {
                // Blink for speed Image, a post to refresh the layer.
                overlay.showSpeedMark ^= true;

                // The speed mark only changes while a non-normal speed is set, and only its bounds
                // are redrawn. speedMarkTicks counts down to zero and then stays there.
                if (overlay.activity.gameSpeed != 0) {
                    if (overlay.speedMarkTicks > 0) {
                        overlay.speedMarkTicks--;
                    }
                    Rect bound = overlay.speedMark.getBounds();
                    overlay.postInvalidate(bound.left, bound.top, bound.right, bound.bottom);
                }
                // Hide idle touchscreen overlay.
                if (overlay.config.touchscreenEnabled && overlay.config.touchscreenIdleHide
                        && System.currentTimeMillis() - overlay.lastTouchTime
                        > overlay.config.touchscreenHideTime * 1000 * 2) {
                    // Reached when the last touch is older than twice touchscreenHideTime seconds;
                    // for example, 3 gives 6000 ms. If a touch input is still active, the idle
                    // timer restarts instead of hiding anything.
                    if (overlay.touchMap != null && !overlay.touchMap.hasActiveInput()) {
                        if (!overlay.paused) {
                            // An active overlay starts its fade. Otherwise, with the screen menu
                            // enabled, the menu element goes transparent, the touch map is hidden
                            // and the overlay is marked paused, so this branch is skipped on later
                            // ticks while paused stays set.
                            if (overlay.active) {
                                overlay.startFadeIn();
                            } else if (overlay.screenMenu.enabled) {
                                if (overlay.menuElement != null) {
                                    overlay.menuElement.setAlpha(0);
                                    overlay.touchMap.setHidden(true, false);
                                    overlay.paused = true;
                                    overlay.postInvalidate();
                                }
                            }
                        }
                    } else
                        overlay.lastTouchTime = System.currentTimeMillis();
                }
            }
            // Reposts itself every 500 ms. The loop ends only when onDestroy removes all handler
            // callbacks.
            handler.postDelayed(this, 500L);
        }
    };

    // Ask the core for the disk eject state of the system menu
    public final Runnable menuEjectTask = new Runnable() {
        @Override
        public void run() {
            EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuDiskEjectState",
                    1, null, null);
        }
    };

    static {
        defaultIndex = 0;
    }

    @Override
    public void attachBaseContext(Context base) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platformInfo = AppConfig.getInstance();
        // Raises the calling thread, the UI thread during onCreate, to urgent-audio priority, and
        // only on devices with more than one processor.
        if (platformInfo.emuHighThreadPriorityEnabled && Runtime.getRuntime().availableProcessors() > 1) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        // Get configuration for the new intent
        final Intent launchIntent = getIntent();
        romPath = launchIntent.getStringExtra("romPath");
        // Starts equal to romPath; disk swaps and the saved bundle replace it later.
        diskReplacePath = romPath;
        subsystem = launchIntent.getStringExtra("subsystem");
        diskIndex = launchIntent.getIntExtra("cdIndex", 0);
        // Read from the isRestarting extra, with a default of true. Later steps treat false as a
        // resumed session and read the subsystem and resume disk from saved files.
        boolean firstRun = launchIntent.getBooleanExtra("isRestarting", true);
        isSystemMenu = launchIntent.getBooleanExtra("isSystemMenu", false);
        cheatArgs = launchIntent.getStringExtra("cheatArgs");
        cheatSettings = (ConfigState) launchIntent.getParcelableExtra("cheatSettings");
        isRelaunched = launchIntent.getBooleanExtra(ExtraKeys.coreIsSettingsHackKey, false);
        gameEntry = (GameItem) launchIntent.getParcelableExtra(ExtraKeys.currentPlayItemKey);
        // -1 when the extra is absent, in which case the core already selected in CoreRegistry is
        // kept.
        int extraEmuIndex = launchIntent.getIntExtra("emuIndex", -1);

        emuManager = CoreRegistry.getInstance();
        if (extraEmuIndex >= 0)
            emuManager.selectCore(extraEmuIndex);

        // restore any saved states in case of onCreate occurs twice
        if (savedInstanceState != null) {
            isGameStateLoaded = savedInstanceState.getBoolean("BUNDLE_KEY_GAME_STATE");
            gameSpeed = savedInstanceState.getInt("BUNDLE_KEY_GAME_SPEED");
            isOverlayHidden = savedInstanceState.getBoolean("BUNDLE_KEY_OVERLAY_TOGGLE");
            wasContextMenuOpen = savedInstanceState.getBoolean("BUNDLE_KEY_CTX_MENU_STATE");
            isDialogOpen = savedInstanceState.getBoolean("BUNDLE_KEY_DIALOG_STATE");
            isDiskExtracting = savedInstanceState.getBoolean("BUNDLE_KEY_DISK_EXTRACTING");
            isDiskImporting = savedInstanceState.getBoolean("BUNDLE_KEY_DISK_IMPORTING");
            diskCount = savedInstanceState.getInt("BUNDLE_KEY_DISK_TOTAL_NUM");
            // The bundle values for the disk path and index override the intent values read above.
            diskReplacePath = savedInstanceState.getString("BUNDLE_KEY_DISK_REPLACE_PATH");
            diskReplaceChanged = savedInstanceState.getBoolean("BUNDLE_KEY_DISK_REPLACE_CHANGED");
            diskIndex = savedInstanceState.getInt("BUNDLE_KEY_DISK_SWITCH_INDEX");
            diskSwitchPath = savedInstanceState.getString("BUNDLE_KEY_DISK_SWITCH_PATH");
            gameStatus = (GameStatus) savedInstanceState.getParcelable("BUNDLE_KEY_GAME_STATUS");
        }
        // load application settings
        appSettings = new AppData(this);
        // AppSettings is built on top of AppData, so appSettings must be created first.
        gameSettings = new AppSettings(this, appSettings);

        handler = new Handler();

        // Init the helper instance, it has the pre-interface-startup calls
        initActionVerifier();

        hasDiskImages = gameSettings.isTempRom;
        // Game list lookups happen only in debug mode, using the cheats value of the selected core
        // to filter by platform.
        if (EmulatorApp.debugMode) {
            gameDatabase = PlayListStore.getInstance();
            gameList = gameDatabase.filterByPlatforms(emuManager.getSelectedCore().getCheats());

            if (gameEntry != null)
                gameEntry = PlayListStore.findById(gameList, gameEntry.getId());
        }

        // The signature check runs only when a non-zero app:secResult preference is stored. If
        // reading the hash throws, null is passed to the native check. A native result of 0 stores
        // secResult 1 and logs a warning; any other result stores 0.
        if (appSettings.appPreferences.getInt("app:secResult", 0) != 0) {
            String currentSig;
            try {
                currentSig = AppData.getSignatureHash(this);
            } catch (Exception e) {
                e.printStackTrace();
                currentSig = null;
            }
            int secResult = EmuFunctionJni.CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(currentSig);
            appSettings.setSecResult(secResult == 0 ? 1 : 0);
            if (secResult == 0) {
                Logger.log("CBLOG_WARNING", "APP SIGNATURE ERROR, KILLED IN 2 MINUTES!!");
            }
        }

        // On a resumed session of a stateful core, the subsystem comes from a .sys file with the
        // same base name as the state file; for example, path/x.sta gives path/x.sys.
        // stateFilePath must contain .sta for the substring to work.
        if (!firstRun) {
            if (emuManager.getSelectedCore().isStateful()) {
                // If a saved state info file exists, determine the subsystem from it
                int stateSeqNo = gameSettings.stateFilePath.lastIndexOf(".sta");
                String subsysPath = gameSettings.stateFilePath.substring(0, stateSeqNo) + ".sys";
                File fStateInfo = new File(subsysPath);
                if (fStateInfo.exists()) {
                    ConfigFile autoSaveConfig = new ConfigFile(fStateInfo.getAbsolutePath());
                    subsystem = autoSaveConfig.getValue("subsystem", "ident");
                }
            }
        }

        // Possible multi disk images
        if (hasDiskImages) {
            // A missing or unparsable disk count is taken as 0.
            ConfigFile autoSaveConfig = new ConfigFile(gameSettings.autoSavePath);
            int numDiscs = FileUtil.parseIntOr(autoSaveConfig.getValue("disk", "count"), 0);

            // A resumed session takes the disk index from the autosave's resume_index instead of
            // the intent's cdIndex.
            if (!firstRun) {
                diskIndex = FileUtil.parseIntOr(autoSaveConfig.getValue("disk", "resume_index"), 0);
            }
            // With a count of 3, index 2 selects key image_2. Index 0 or index 3 falls back to the
            // first disk with no switch path. With a count of 0, every index falls back.
            if (diskIndex <= 0 || diskIndex >= numDiscs) {
                diskIndex = 0;
                diskSwitchPath = null;
            } else {
                String key = "image_" + diskIndex;
                diskSwitchPath = autoSaveConfig.getValue("disk", key);
            }
        }

        // These one-time steps send build info, load preferences and sync input settings. When the
        // user info matches, the five locale values are passed to the native side in array order.
        if (isFirstLaunch) {
            EmuFunctionJni.sendBuildInfo(this, 0);

            PrefsLoader.loadSettings(this, appSettings, gameSettings);

            gameSettings.syncInputs(!gameSettings.isGestureEnabled());

            if (gameSettings.isUserInfoMatched()) {
                int[] localeParams = gameSettings.getLocaleData();
                EmuFunctionJni.CBA8B89CB8986041479305EF85EF92E439(localeParams[0], localeParams[1], localeParams[2], localeParams[3], localeParams[4]);
            }
        }

        // Must run after gameSettings exists, because both folders come from it.
        createNoMediaFiles();

        // Folder for manual save files, which is also where the file browser starts.
        romDir = gameSettings.manualSavePath;
        Extractor.setOnMessageCallbackListener(this);
        Extractor.setOnRenderSizeChangedListener(this);

        // Init Controllers
        overlayControllers = new ArrayList<ControllerState>();
        // MOGA support is set up only when this flag is on; controller stays null otherwise.
        if (platformInfo.mogaAModeEnabled) {
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
        }

        BluetoothKeyMapper.hasICadeConnected(this);

        // Only a session with no loaded game initialises the interface and startup mode. A
        // recreated activity keeps the running core as it is.
        if (!isGameStateLoaded) {
            Extractor.cbInitInterface();
            Extractor.setStartupMode(cheatArgs, firstRun);
            if (CoreRegistry.getInstance().isSelectedN64())
                InputSetup.setup(false, actionVerifier, gameSettings);
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setTitle(gameSettings.getLocalizedString(emuManager.getSelectedTitle()));
        Window wind = getWindow();
        // Full screen, laid out in the whole screen, and keep the screen on while playing
        wind.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wind.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        wind.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Handle orientation from GameSettings
        int reqOrientation = gameSettings.videoOrientation;
        setRequestedOrientation(reqOrientation);

        // ---- Ready to Show UI ----
        setContentView(R.layout.game_activity);
        rootLayout = findViewById(R.id.rootGameLayout);
        // With paddingNavBar set, the root layout fits inside the system bars instead of under
        // them.
        if (gameSettings.paddingNavBar)
            rootLayout.setFitsSystemWindows(true);
        // View Rendering surface
        gameSurface = (SurfaceView) findViewById(R.id.gameSurface);
        SurfaceHolder holder = gameSurface.getHolder();
        // Registering here means surfaceChanged will start or reattach the core once the surface
        // has a size.
        holder.addCallback(this);
        overlay = (GameOverlay) findViewById(R.id.gameOverlay);
        // Finally update all the emulator UI elements
        Extractor.globalsRefresh(this, gameSurface, overlay, appSettings, gameSettings,
                !isGameStateLoaded);
        // Allows openContextMenu on the overlay, used by onKey and showMenu, to show the menu
        // built in onCreateContextMenu.
        registerForContextMenu(overlay);
        // Fix the surface
        holder = gameSurface.getHolder();
        // The buffer is fixed to the core's base resolution while the view is sized to the scaled
        // video size, so the surface is scaled on display. onRenderSizeChanged later redoes both
        // steps.
        holder.setFixedSize(gameSettings.baseWidth, gameSettings.baseHeight);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gameSurface.getLayoutParams();
        lp.width = gameSettings.videoWidth;
        lp.height = gameSettings.videoHeight;
        // The vertical position comes from the settings and is combined with horizontal centring.
        lp.gravity = gameSettings.videoPosition | Gravity.CENTER_HORIZONTAL;
        gameSurface.setLayoutParams(lp);

        // Immersive mode and its action bar
        if (gameSettings.immersiveEnabled) {
            updateSystemUiVisibility();
            ActionBar bar = this.getSupportActionBar();
            if (bar != null) {
                bar.hide();
                // The hidden action bar gets a dark background whose alpha, 0 to 255, comes from
                // videoActionBarAlpha.
                ColorDrawable cd = new ColorDrawable(Color.parseColor("#303030"));
                cd.setAlpha(gameSettings.videoActionBarAlpha);
                bar.setBackgroundDrawable(cd);
            }
        }

        // Touchscreen input supplier handled by the overlay
        if (gameSettings.touchscreenEnabled) {
            // For isSelectedN64 cores, the touch ini is first adjusted from the core's
            // touchConfig, which requires initActionVerifier to have created actionVerifier.
            if (emuManager.isSelectedN64() && actionVerifier != null) {
                // Adjust with retrieved info from the core
                gameSettings.updateTouchscreenIni(this, actionVerifier.touchConfig);
            }
            boolean animated = gameSettings.touchscreenAnimationMode > 0;
            gameSkin = new ControllerSkin(getResources(),
                    gameSettings.touchscreenStyleSelected,
                    gameSettings.touchscreenAlpha, gameSettings.touchscreenDeadzone,
                    gameSettings.touchscreenDpadArea, animated);
            String assetIni = gameSettings.getTouchIniPath();
            // The custom ini is used only if it exists as a file. If it is missing, or its load
            // returns false, the asset ini is loaded instead.
            if (gameSettings.touchscreenCustomEnabled) {
                String targetIni = gameSettings.customTouchIniPath;
                File f = new File(targetIni);
                if (!f.exists() || !f.isFile())
                    targetIni = assetIni;
                if (!gameSkin.load(targetIni, appSettings.controllerImagesPath,
                        gameSettings.touchscreenDirectionMode,
                        gameSettings.isPortrait()))
                    // If the custom file is broken, fall back to the asset one
                    gameSkin.load(assetIni, appSettings.controllerImagesPath,
                            gameSettings.touchscreenDirectionMode,
                            gameSettings.isPortrait());
            } else
                gameSkin.load(assetIni, appSettings.controllerImagesPath,
                        gameSettings.touchscreenDirectionMode, gameSettings.isPortrait());

            // Gesture input is skipped for external cores. loosen is true only when the direction
            // mode is analog.
            if (gameSettings.gestureInputEnabled && gameSettings.gestureCustomEnabled
                    && !emuManager.isSelectedExternal()) {
                gameSettings.loadGestureSettings();
                String gestureShape = gameSettings.getGestureCustomMap(emuManager.getSelectedIndex());
                boolean loosen = gameSettings.touchscreenDirectionMode.equals("analog");
                boolean isDiagonal = gameSettings.isAnalogDpadOctagonConstrained();
                analogPad = new GestureState(this, null, null, gestureShape, loosen, isDiagonal, true);
                configureAnalogPad(analogPad);
            }

            // Either of the two sensor switches creates the tilt controller, and sensorEnabled1 is
            // passed to loadSensorSettings.
            if ((gameSettings.sensorEnabled || gameSettings.sensorEnabled1)
                    && !emuManager.isSelectedExternal()) {
                gameSettings.loadSensorSettings(gameSettings.sensorEnabled1);
                boolean loosen = gameSettings.touchscreenDirectionMode.equals("analog");
                boolean isDiagonal = gameSettings.isAnalogDpadOctagonConstrained();
                int autoHold = gameSettings.sensorDebounceTime;
                SensorManager sensorService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                this.motionSensor = new TiltSensorController(this, sensorService, null, autoHold, loosen, isDiagonal, false);
                configureMotionSensor(motionSensor);
                this.overlayControllers.add(this.motionSensor);
            }
            // The skin is drawn only when touchscreenInvisible is false, and the listed button ids
            // are handed to the overlay.
            List<Integer> hiddenButtonIds = gameSettings.getTouchscreenButtons();
            overlay.init(this, appSettings, gameSettings, gameSkin, !gameSettings.touchscreenInvisible,
                    gameSettings.touchscreenScale, gameSettings.touchscreenAnimationMode, analogPad,
                    motionSensor, hiddenButtonIds);
        } else {
            // Without a touchscreen, the overlay is still initialised with no skin, scale 1 and no
            // pad or sensor, because it is the key listener and the context menu anchor.
            overlay.init(this, appSettings, gameSettings,
                    null, false, 1.0f, 0, null, null, null);
        }
        // Must follow overlay.init. It creates axisProvider, which the bundle restore right below
        // needs.
        initInputControls(overlay);
        if (savedInstanceState != null) {
            boolean touchEnabled = savedInstanceState.getBoolean("BUNDLE_KEY_AXIS_TOUCH_STATE", false);
            boolean mouseEnabled = savedInstanceState.getBoolean("BUNDLE_KEY_AXIS_MOUSE_STATE", false);
            axisProvider.setTouchEnabled(touchEnabled);
            axisProvider.setMouseEnabled(mouseEnabled);
        }
        overlay.setAxisProvider(axisProvider);
        overlay.setOverlayHide(isOverlayHidden);
        overlay.setOnKeyListener(this);
        // FPS reports are registered only for isSelectedN64 cores, scaled by maxFrameSkip.
        // onFpsChanged relies on them to finish loading.
        if (emuManager.isSelectedN64()) {
            int speedScale = gameSettings.maxFrameSkip;
            Extractor.addOnFpsChangedListener(this, speedScale);
        }
        // initialize the menu helper
        gameMenuHelper = new ScreenMenu(this, overlay, appSettings, gameSettings);
        // A saved bundle wins over the relaunch extras. When absent, menuState and gameSpeed
        // default to 0.
        if (savedInstanceState != null) {
            gameMenuHelper.restoreState(savedInstanceState);
        } else if (isRelaunched) {
            // Restore the states handed over by the relaunching intent
            gameMenuHelper.setPendingState(launchIntent.getLongExtra("menuState", 0L));
            gameSpeed = launchIntent.getIntExtra("gameSpeed", 0);
            gameStatus = (GameStatus) launchIntent.getParcelableExtra("gameContextStatus");
        }

        // Prepare the headless fragment for decompression matters
        FragmentManager fm = this.getSupportFragmentManager();
        // Looking the fragment up by tag first means that, after recreation, the existing instance
        // and any extraction it is running are used instead of a second one being added.
        this.romExtractFragment = (RomExtractFragment2) fm.findFragmentByTag("STATE_EXTRACT_ROMS_FRAGMENT_V3");
        if (romExtractFragment == null) {
            romExtractFragment = new RomExtractFragment2();
            FragmentTransaction fmTx = fm.beginTransaction();
            fmTx.add(romExtractFragment, "STATE_EXTRACT_ROMS_FRAGMENT_V3");
            fmTx.commit();
        }

        // Both view models are scoped to the activity and survive configuration changes. Their
        // observers fire only while the activity is at least started.
        stateViewModel = new ViewModelProvider(this).get(ExtractViewModel.class);
        stateViewModel.getOutputPath().observe(this, outputPath -> onLoadFileResult(outputPath));

        notifier = new ViewModelProvider(this).get(TextViewModel.class);
        notifier.getText().observe(this, submission -> showNotice(submission));
        // First tick after 500 ms; from then on the ticker reposts itself.
        handler.postDelayed(overlayTicker, 500L);

        // For the system menu, the eject state request is delayed by two seconds.
        if (isSystemMenu)
            handler.postDelayed(menuEjectTask, 2000L);
    }

    /**
     * Shows text posted to the notifier as a toast.
     */
    private void showNotice(String submission) {
        Messages.showToast(this, submission);
    }

    /**
     * Handles the output path of a background extraction. On success the extracted file replaces
     * the running disk; on failure the core resumes and a toast says whether the extraction was
     * cancelled or failed. In both cases isDiskExtracting is cleared first, so later resume checks
     * are no longer blocked.
     */
    private void onLoadFileResult(String outputPath) {
        isDiskExtracting = false;
        if (outputPath != null && StringUtils.fileExists(outputPath)) {
            String uploadPath = (String) stateViewModel.getMessage().getValue();
            // If the source archive lay in app storage, its section in the uri config records the
            // extracted target and its size, and the archive is deleted. onImportFinished can then
            // reuse the target without extracting again.
            if (uploadPath != null && emuManager.isInAppStorage(this, uploadPath)) {
                File downloadFile = new File(outputPath);
                ConfigFile uriConfig = new ConfigFile(emuManager.getUriConfigPath(this));
                ConfigFile.ConfigSection uriSection = uriConfig.getSection(
                        RomImportTask.formatDisplayName(uploadPath));
                if (uriSection != null) {
                    uriSection.put("target", outputPath);
                    uriSection.put("target_size", String.valueOf(downloadFile.length()));
                    uriConfig.save();
                    File oldFile = new File(uploadPath);
                    oldFile.delete();
                }
            }

            // Replace the running disk with the extracted file
            CoreInfo scheme = (CoreInfo) stateViewModel.getResult().getValue();
            // When the new disk matches a play item, that item is stored on this activity's intent
            // under the swap key.
            GameItem swapped = PlayListStore.findByPath(gameList, scheme.path, false);
            if (swapped != null) {
                getIntent().putExtra(ExtraKeys.swapPlayItemKey, swapped);
            }
            diskReplacePath = scheme.path;
            // Runs the swap action named by scheme.key with the extracted file, then resumes the
            // core that was paused during the swap.
            FileUtil.runWithSaveState(scheme.key, outputPath, gameSettings, true);
            Extractor.resumeEmulator();
            isPausedByUi = false;
        } else {
            Extractor.resumeEmulator();
            isPausedByUi = false;
            int arvResult = ((Integer) stateViewModel.getMax().getValue()).intValue();
            // A max value of 0xff marks a cancelled extraction; any other value gets the generic
            // failure toast.
            boolean isCancelled = arvResult == 0xff;
            if (isCancelled)
                Messages.showFormattedToast(this, R.string.toast_operationCancelled);
            else
                Messages.showFormattedToast(this, R.string.toast_operationFailed);
        }
    }

    /**
     * Dispatches results by request code: 1 cheats, 20560 save slot, 41120 load slot, 1004 export
     * to a created document, 1003 import a picked document, and 20 disk image import. isDialogOpen
     * is cleared for every result. Results that are not OK fall through to super without resuming
     * here, and onResume and onWindowFocusChanged then pick up the pause.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent retData) {
        this.isDialogOpen = false;
        if (reqCode == 1 && resCode == Activity.RESULT_OK) {
            String cheatArgs = retData.getStringExtra("key_cheatsPayload");
            boolean applyChanged = retData.getBooleanExtra("key_cheatsApply", false);
            applyCheats(cheatArgs, applyChanged);
            Logger.log("CBLOG_DEBUG", "cheatArgs = " + cheatArgs + ", appyChanged = " + applyChanged);
        } else if (reqCode == 20560 && resCode == Activity.RESULT_OK) {
            // The chosen slot is stored for the selected core before saving, and the same happens
            // for loading below.
            int slot = retData.getIntExtra("slotIndex", 0);
            Logger.log("CBLOG_DEBUG", "save slot " + slot);
            gameSettings.setSaveSlot(emuManager.getSelectedIndex(), slot);
            saveSlot(slot);
        } else if (reqCode == 41120 && resCode == Activity.RESULT_OK) {
            int slot = retData.getIntExtra("slotIndex", 0);
            Logger.log("CBLOG_DEBUG", "load slot " + slot);
            gameSettings.setLoadSlot(emuManager.getSelectedIndex(), slot);
            loadSlot(slot);
        } else if (reqCode == 1004 && resCode == Activity.RESULT_OK) {
            // Export the game state to the created document
            Uri downloadUri = retData.getData();
            String displayName = "";
            if (downloadUri != null) {
                // The display name is read only for toast and log text.
                try (Cursor cursor = this.getContentResolver().query(downloadUri,
                        null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        displayName = cursor.getString(nameIdx);
                    }
                }

                // The uri is opened in write mode before saving, so a provider or permission
                // failure lands in the catch block with a failure toast.
                try (ParcelFileDescriptor descriptor = this.getContentResolver()
                            .openFileDescriptor(downloadUri, "w")) {
                    if (descriptor != null) {
                        int fd = descriptor.getFd();
                        saveStateToUri(fd, downloadUri, displayName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifier.setText(this.getString(R.string.toast_operationFailed));
                    Logger.log("CBLOG_ERROR", "Save Game state failed, file = " + displayName);
                }
            }
            Extractor.resumeEmulator();
            isPausedByUi = false;
        } else if (reqCode == 1003 && resCode == Activity.RESULT_OK) {
            // Import the game state from the picked document
            Uri uploadUri = retData.getData();
            String displayName = "";
            long displaySize = 0;
            if (uploadUri != null) {
                try (Cursor cursor = this.getContentResolver().query(uploadUri, null, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        displayName = cursor.getString(nameIdx);
                        int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                        displaySize = cursor.getLong(sizeIdx);
                    }
                }
                try (ParcelFileDescriptor descriptor = this.getContentResolver()
                            .openFileDescriptor(uploadUri, "r")) {
                    if (descriptor != null) {
                        // A size of 0 from the provider skips the import with no toast; the core
                        // still resumes below.
                        if (displaySize != 0) {
                            importStateFile(uploadUri, displayName, displaySize);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("CBLOG_ERROR", "Save Game state failed, file = " + displayName);
                    notifier.setText(this.getString(R.string.toast_operationFailed));
                }
            }
            Extractor.resumeEmulator();
            isPausedByUi = false;
        } else if (reqCode == 20) {
            // Multiple picks arrive as ClipData and a single pick as getData. When ClipData is
            // present, getData is ignored.
            if (resCode == Activity.RESULT_OK && retData != null) {
                List<Uri> uriList = new ArrayList<>();
                if (retData.getClipData() != null) {
                    int numItems = retData.getClipData().getItemCount();
                    if (numItems > 0) {
                        for (int idx = 0; idx < numItems; idx ++) {
                            Uri uri = retData.getClipData().getItemAt(idx).getUri();
                            uriList.add(uri);
                        }
                    }
                } else if (retData.getData() != null) {
                    Uri uri = retData.getData();
                    uriList.add(uri);
                }

                if (!uriList.isEmpty()) {
                    // Only the read and write grant bits are kept, since
                    // takePersistableUriPermission accepts only those; this makes the access
                    // survive restarts.
                    int preservableFlags = retData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    for (Uri uri: uriList) {
                        this.getContentResolver().takePersistableUriPermission(uri, preservableFlags);
                    }
                    // Holds back the resume in onResume until onImportFinished clears the flag.
                    isDiskImporting = true;
                    importTask = new RomImportTask(this,
                            false, null, true, romPath);
                    importTask.execute(uriList.toArray(new Uri[0]));
                }
            }
        }
        else
            super.onActivityResult(reqCode, resCode, retData);
    }

    /**
     * Back cancels a running import instead of leaving the screen; with no import running it
     * behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (importTask != null) {
            importTask.cancel(true);
        } else
            super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Exit and settings items end the session through shutdownEmulator with a code: 0 exit, 1
     * global settings, 2 controller settings, 3 core settings, 8 system menu. Force exit kills the
     * core. File save and load take the document route on Lollipop or later and the in-app dialogs
     * otherwise. Pak items pass the player number and a type: 1 empty, 2 memory, 3 rumble, 4
     * transfer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // basic items
        if (menuId == R.id.menuItem_exit)
            Extractor.shutdownEmulator(0);
        else if (menuId == R.id.menuItem_forceExit)
            Extractor.killEmulator();
        else if (menuId == R.id.menuItem_slotSave)
            openSlotSaveMenu();
        else if (menuId == R.id.menuItem_slotLoad)
            openSlotLoadMenu();
        else if (menuId == R.id.menuItem_fileSave) {
            if (AppData.isLollipopOrLater)
                launchCreateDocument();
            else
                showSaveDialog();
        }
        else if (menuId == R.id.menuItem_fileLoad) {
            if (AppData.isLollipopOrLater)
                openDocumentPicker();
            else
                loadStateFromFile();
        }
        else if (menuId == R.id.menuItem_turboMode)
            showTurboSpeedDialog();
        else if (menuId == R.id.menuItem_overlay && overlay != null)
            overlay.togglePause();
        else if (menuId == R.id.menuItem_setIme)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showInputMethodPicker();
            }
        }
        else if (menuId == R.id.menuItem_settings)
            Extractor.shutdownEmulator(1);
        else if (menuId == R.id.menuItem_ctrl_settings)
            Extractor.shutdownEmulator(2);
        else if (menuId == R.id.menuItem_core_settings)
            Extractor.shutdownEmulator(3);
        else if (menuId == R.id.menuItem_paks) {
            // Opening a submenu only marks the pause as UI-owned, so closing the parent menu
            // leaves the core paused while a choice is made.
            isPausedByUi = true;
        }
        // determine the correct pak according to the item selected
        else if (menuId == R.id.menuItem_pak1_empty)
            setInputPak(1, 1, item);
        else if (menuId == R.id.menuItem_pak2_empty)
            setInputPak(2, 1, item);
        else if (menuId == R.id.menuItem_pak3_empty)
            setInputPak(3, 1, item);
        else if (menuId == R.id.menuItem_pak4_empty)
            setInputPak(4, 1, item);
        else if (menuId == R.id.menuItem_pak1_mem)
            setInputPak(1, 2, item);
        else if (menuId == R.id.menuItem_pak2_mem)
            setInputPak(2, 2, item);
        else if (menuId == R.id.menuItem_pak3_mem)
            setInputPak(3, 2, item);
        else if (menuId == R.id.menuItem_pak4_mem)
            setInputPak(4, 2, item);
        else if (menuId == R.id.menuItem_pak1_rumble)
            setInputPak(1, 3, item);
        else if (menuId == R.id.menuItem_pak2_rumble)
            setInputPak(2, 3, item);
        else if (menuId == R.id.menuItem_pak3_rumble)
            setInputPak(3, 3, item);
        else if (menuId == R.id.menuItem_pak4_rumble)
            setInputPak(4, 3, item);
        else if (menuId == R.id.menuItem_pak1_transfer)
            setInputPak(1, 4, item);
        else if (menuId == R.id.menuItem_pak2_transfer)
            setInputPak(2, 4, item);
        else if (menuId == R.id.menuItem_pak3_transfer)
            setInputPak(3, 4, item);
        else if (menuId == R.id.menuItem_pak4_transfer)
            setInputPak(4, 4, item);
        // audio reverb
        else if (menuId == R.id.menuItem_audioReverb)
            isPausedByUi = true;
        else if (menuId == R.id.menuItem_reverbDisable)
            setReverbMode(-1, true);
        else if (menuId == R.id.menuItem_audioReverb0)
            setReverbMode(0, true);
        else if (menuId == R.id.menuItem_audioReverb1)
            setReverbMode(1, true);
        else if (menuId == R.id.menuItem_audioReverb2)
            setReverbMode(2, true);
        else if (menuId == R.id.menuItem_audioReverb3)
            setReverbMode(3, true);
        else if (menuId == R.id.menuItem_audioReverb4)
            setReverbMode(4, true);
        else if (menuId == R.id.menuItem_audioReverb5)
            setReverbMode(5, true);
        else if (menuId == R.id.menuItem_audioReverb6)
            setReverbMode(6, true);
        else if (menuId == R.id.menuItem_audioReverb7)
            setReverbMode(7, true);
        else if (menuId == R.id.menuItem_audioReverb8)
            setReverbMode(8, true);
        else if (menuId == R.id.menuItem_audioReverb9)
            setReverbMode(9, true);
        else if (menuId == R.id.menuItem_audioReverb10)
            setReverbMode(10, true);
        else if (menuId == R.id.menuItem_audioReverb11)
            setReverbMode(11, true);
        else if (menuId == R.id.menuItem_audioReverb12)
            setReverbMode(12, true);
        else if (menuId == R.id.menuItem_audioReverb13)
            setReverbMode(13, true);
        else if (menuId == R.id.menuItem_audioReverb14)
            setReverbMode(14, true);
        else if (menuId == R.id.menuItem_audioReverb15)
            setReverbMode(15, true);
        else if (menuId == R.id.menuItem_audioReverb16)
            setReverbMode(16, true);
        else if (menuId == R.id.menuItem_audioReverb17)
            setReverbMode(17, true);
        else if (menuId == R.id.menuItem_audioReverb18)
            setReverbMode(18, true);
        else if (menuId == R.id.menuItem_audioReverb19)
            setReverbMode(19, true);
        else if (menuId == R.id.menuItem_audioReverb20)
            setReverbMode(20, true);
        else if (menuId == R.id.menuItem_audioReverb21)
            setReverbMode(21, true);
        else if (menuId == R.id.menuItem_audioReverb22)
            setReverbMode(22, true);
        else if (menuId == R.id.menuItem_audioReverb23)
            setReverbMode(23, true);
        else if (menuId == R.id.menuItem_audioReverb24)
            setReverbMode(24, true);
        else if (menuId == R.id.menuItem_audioReverb25)
            setReverbMode(25, true);
        else if (menuId == R.id.menuItem_audioReverb26)
            setReverbMode(26, true);
        else if (menuId == R.id.menuItem_audioReverb27)
            setReverbMode(27, true);
        else if (menuId == R.id.menuItem_audioReverb28)
            setReverbMode(28, true);
        else if (menuId == R.id.menuItem_audioReverb29)
            setReverbMode(29, true);
        else if (MenuBuilder.isMenuItemOf(item, "MenuItem", "menuCheats")) {
            // Cheats open only when cheatSettings exists. If it is visible, its tag is first set
            // to the autosave path. The result comes back on request code 1 into applyCheats.
            Intent intent = new Intent(GameActivity.this, CheatsActivity.class);
            if (cheatSettings != null) {
                if (cheatSettings.getVisible())
                    cheatSettings.setTag(gameSettings.autoSavePath);
                intent.putExtra("cheatSettings", cheatSettings);
                intent.putExtra("cheatArgs", gameSettings.getCurrentGameCheats());
                intent.putExtra("isGameRunning", true);
                if (gameEntry != null)
                    intent.putExtra(ExtraKeys.currentPlayItemKey, gameEntry);
                // Keep-in-pause stops onWindowFocusChanged from resuming while the cheats screen
                // is up; onResume clears it when it resumes the core.
                EmuFunctionJni.emuKeepInPause(true);
                isPausedByUi = true;
                startActivityForResult(intent, 1);
            }
        }
        else if (MenuBuilder.isMenuItemOf(item, "MenuItem", "menuReset"))
        {
            // Either button resumes the core, but only the positive one resets: directly for
            // isSelectedN64 cores, and through MenuBuilder otherwise.
            CharSequence title = getText(R.string.confirm_title);
            CharSequence message = getText(R.string.confirmMenuResetGame_message);
            isPausedByUi = true;
            Extractor.pauseEmulator();
            DialogUtils.showConfirmDialog(GameActivity.this, title, message,
                new DialogUtils.ButtonCallback() {

                    @Override
                    public void onButtonClicked(int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            if (emuManager.isSelectedN64()) {
                                EmuFunctionJni.emuReset();
                            } else {
                                MenuBuilder.onMenuItemSelected(GameActivity.this, item,
                                        gameEntry, gameList);
                            }
                        }
                        Extractor.resumeEmulator();
                        isPausedByUi = false;
                    }
                });
        }
        else if (MenuBuilder.isMenuItemOf(item, "MenuItem", "menuSystemMenu")) {
            // The system menu item also ends the session, with shutdown code 8.
            Extractor.shutdownEmulator(8);
        } else {
            // The generic menu item processor.
            MenuBuilder.onMenuItemSelected(this, item, gameEntry, gameList);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        isContextMenuOpen = false;
        // resume the emulator unless a menu item keeps it paused
        if (!isPausedByUi && Extractor.isEmuPause())
            Extractor.resumeEmulator();
        super.onContextMenuClosed(menu);
    }

    /**
     * Runs on each opening, so the items are rebuilt from the current settings every time.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        isContextMenuOpen = true;
        getMenuInflater().inflate(R.menu.game_activity, menu);
        buildOptionsMenu(menu);
    }

    /**
     * Callbacks and posted tasks are removed first, so none reach an activity being torn down.
     * Native resources and the menu state are freed only when the activity is really finishing,
     * not on a configuration change.
     */
    @Override
    public void onDestroy() {
        // reset any handlers attached
        super.onDestroy();
        Extractor.setOnEmuPauseCallbackListener(null);
        Extractor.setOnStateCallbackListener(null);
        Extractor.setOnMessageCallbackListener(null);
        Extractor.setOnRenderSizeChangedListener(null);
        Extractor.clearOnFpsChangedListener();
        DialogUtils.dismissAll();
        handler.removeCallbacksAndMessages(null);
        if (controller != null)
            controller.exit();
        if (gameSkin != null)
            gameSkin.reset();
        if (gameSurface != null) {
            SurfaceHolder holder = gameSurface.getHolder();
            if (holder != null)
                holder.removeCallback(this);
        }
        if (overlay != null)
            overlay.release();
        // With isFirstLaunch, preferences are committed first because the process is killed
        // immediately afterwards.
        if (!isChangingConfigurations()) {
            if (isFirstLaunch) {
                appSettings.commitPreferences();
                gameSettings.commitPrefs();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
            // An orientation forced by the game is released back to unspecified.
            if (gameSettings.videoOrientationSet != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            EmuFunctionJni.resFree();
            MenuBuilder.reset();
        }
    }

    public void onEmuEvent(int arg1, int arg2, int arg3, String arg4) {
    }

    /**
     * Called when the core's output size changes. The buffer takes the new size, and the view
     * layout is recomputed against the overlay's dimensions and handed to the native side. With
     * halfHeight the layout uses half the height; for example, 480 becomes 240 through the shift.
     */
    public void onRenderSizeChanged(int renderMode, boolean halfHeight, int width, int height, float ratio) {
        gameSurface.getHolder().setFixedSize(width, height);
        Point dimension = overlay.getDimension();
        gameSettings.computeVideoLayout(this, renderMode, ratio, width, halfHeight ? height >> 1 : height,
                dimension.x, dimension.y);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gameSurface.getLayoutParams();
        lp.width = gameSettings.videoWidth;
        lp.height = gameSettings.videoHeight;
        lp.gravity = gameSettings.videoPosition | Gravity.CENTER_HORIZONTAL;
        gameSurface.setLayoutParams(lp);
        EmuFunctionJni.CBD87D9F3128FB9A64D38067AED7730630(gameSettings.videoX,
                gameSettings.videoY, gameSettings.videoWidth, gameSettings.videoHeight);
        EmuFunctionJni.CBA35F527233905C46F5B192ADCA2D9E03(true);
        // Releases the orientation once, unless a fixed orientation was set.
        if (gameSettings.videoOrientationSet == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && !orientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            orientationLocked = true;
        }
    }

    /**
     * Ends a disk import. A clean result (code 0, no missing or failed files) swaps the imported
     * file in. For a compressed file it first tries an image extracted earlier, then in-place
     * extraction, and starts background extraction only when that returns null. Error codes map to
     * toasts: -4 storage, -5 cancelled, anything else a read error.
     */
    @Override
    public void onImportFinished(RomImportTask.ImportResult result, boolean importFlag, boolean extractFlag,
                                 CoreInfo pendingSwap) {
        importTask = null;
        isDiskImporting = false;
        if (result != null) {
            if (result.resultCode == 0 && result.missingFiles.isEmpty() && result.failedFiles.isEmpty()) {
                notifier.postText(getString(R.string.toast_operationDone));
                File importedFile = result.primaryFile;
                if (importedFile != null) {
                    String absolutePath = importedFile.getAbsolutePath();
                    // The cached target is reused only if it still exists with the recorded size
                    // and, for a cue sheet, every file it lists exists. A recorded size of 0 or a
                    // missing target goes on to extraction.
                    if (FileTypes.isCompressed(absolutePath)) {
                        // Reuse a previously extracted image of the same archive
                        ConfigFile.ConfigSection uriSection = new ConfigFile(emuManager.getUriConfigPath(this))
                                .getSection(RomImportTask.formatDisplayName(result.primaryFile.getName()));
                        if (uriSection != null) {
                            String target = uriSection.get("target");
                            long targetSize = FileUtil.parseLongOr(uriSection.get("target_size"), 0L);
                            if (target != null && targetSize != 0L) {
                                File targetFile = new File(target);
                                if (targetFile.exists() && targetFile.length() == targetSize
                                        && (FileUtil.isCueFile(targetFile) ? FileUtil.allListedFilesExist(targetFile) : true)) {
                                    diskReplacePath = absolutePath;
                                    FileUtil.runWithSaveState("menuSelectCDImage", target, gameSettings, true);
                                    Extractor.resumeEmulator();
                                    isPausedByUi = false;
                                    return;
                                }
                            }
                        }
                    }
                    ArchiveExtractor2 extractor = new ArchiveExtractor2(this, gameSettings, result.primaryFile);
                    if (extractor.isValid()) {
                        String baseName = FileUtil.getBaseNameFromPath(absolutePath);
                        String extractDir = emuManager.getRomDirectory(this, gameEntry);
                        String extracted = emuManager.extractArchive(extractor, extractDir, null, baseName);
                        // A null result with a known directory sends the work to the background.
                        // The directory is pruned, space is checked against romPath, and the
                        // fragment starts with the pending swap or with a default disk-select swap
                        // on the archive path.
                        if (extracted == null && extractDir != null) {
                            FileUtil.pruneDirectories(new File(extractDir), 2);
                            if (extractor.ensureSpaceForPaths(1, romPath, false)) {
                                CoreInfo swapInfo;
                                if (pendingSwap == null) {
                                    swapInfo = new CoreInfo(true, false, false, false, null, 0,
                                            "menuSelectCDImage", absolutePath);
                                } else {
                                    swapInfo = pendingSwap;
                                }
                                // Stops onResume and surfaceChanged from resuming until
                                // onLoadFileResult clears it.
                                isDiskExtracting = true;
                                getRomExtractFragment().beginExtraction(absolutePath, extractDir, baseName,
                                        null, swapInfo, 5);
                            } else {
                                Logger.log("CBLOG_ERROR", "Archive image swap failed, low usable storage!");
                                notifier.postText(getString(R.string.error_storage_lack));
                                Extractor.resumeEmulator();
                                isPausedByUi = false;
                            }
                            return;
                        }
                        // A non-null result is the extracted path, which is loaded directly below.
                        absolutePath = extracted;
                    }
                    // diskReplacePath records the imported file itself, not the extracted image.
                    diskReplacePath = result.primaryFile.getAbsolutePath();
                    FileUtil.runWithSaveState("menuSelectCDImage", absolutePath, gameSettings, true);
                }
            } else {
                int code = result.resultCode;
                if (code != 0) {
                    if (code == -4) {
                        notifier.postText(getString(R.string.error_storage_lack));
                    } else if (code == -5) {
                        notifier.postText(getString(R.string.toast_operationCancelled));
                    } else {
                        notifier.postText(getString(R.string.toast_fileReadError));
                    }
                }
            }
            // A cancelled import (-5) shows no missing-files warning.
            if (result.missingFiles != null && !result.missingFiles.isEmpty() && result.resultCode != -5) {
                ActivityDelegate.newInstance(100, getString(R.string.warning_title),
                        getString(R.string.dialogWarning_importGameFiles,
                                TextUtils.join(",", result.missingFiles)), R.drawable.ic_action_warning,
                        false, null).show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
                // Returns without resuming; onConfirmResult with id 100 resumes the core once the
                // warning is answered.
                return;
            }
        } else {
            notifier.postText(getString(R.string.toast_operationFailed));
        }
        Extractor.resumeEmulator();
        isPausedByUi = false;
    }

    /**
     * Resumes the core after the missing-files warning (id 100); other dialog ids are ignored.
     */
    @Override
    public void onConfirmResult(int id, int which) {
        if (id == 100) {
            Extractor.resumeEmulator();
            isPausedByUi = false;
        }
    }

    /**
     * keyHandler gets each key first. Unconsumed BACK, MENU and MODE keys are consumed here on
     * both down and up, but act only on release: an open screen menu is toggled closed, and
     * otherwise the core pauses and the context menu opens. Acting on release only means one press
     * opens the menu once.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        int action = event.getAction();
        boolean handled = false;
        boolean isUp = (action == KeyEvent.ACTION_UP);
        if (keyHandler != null)
        {
            handled = keyHandler.onKey(view, keyCode, event);
        }
        if (!handled && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_MODE)) {
            if (isUp) {
                if (gameMenuHelper != null && gameMenuHelper.isMenuOpen()) {
                    gameMenuHelper.toggleMenu();
                } else {
                    Extractor.pauseEmulator();
                    openContextMenu(overlay);
                }
            }
            return true;
        }
        return handled;
    }

    /**
     * Opens the in-game menu as the BACK/MENU key does in onKey, pausing the core while it is open.
     */
    public void showMenu() {
        Extractor.pauseEmulator();
        openContextMenu(overlay);
    }

    /**
     * The core is paused only if its thread exists, and the tilt sensor stops listening while the
     * activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (controller != null)
            controller.onPause();
        if (motionSensor != null) {
            this.motionSensor.stopListening();
        }
        if (Extractor.sCoreThread != null) {
            Extractor.pauseEmulator();
        }
    }

    /**
     * Resumes only when no screen menu, dialog, extraction or import is holding the pause, and
     * then also clears keep-in-pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (controller != null)
            controller.onResume();
        if (motionSensor != null) {
            this.motionSensor.startListening();
        }
        if (Extractor.sCoreThread != null && !gameMenuHelper.isMenuOpen()
                && !isDialogOpen && !isDiskExtracting && !isDiskImporting) {
            Extractor.resumeEmulator();
            EmuFunctionJni.emuKeepInPause(false);
        }
        // The immersive flags are applied again each time the activity comes back to the front.
        updateSystemUiVisibility();
    }

    /**
     * The keys mirror the restore block in onCreate. The axis and menu helper states are saved
     * only when those objects exist; overlay is read without a null check.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("BUNDLE_KEY_GAME_STATE", isGameStateLoaded);
        outState.putInt("BUNDLE_KEY_GAME_SPEED", gameSpeed);
        outState.putBoolean("BUNDLE_KEY_OVERLAY_TOGGLE", overlay.overlayHide);
        outState.putBoolean("BUNDLE_KEY_CTX_MENU_STATE", this.isContextMenuOpen);
        outState.putBoolean("BUNDLE_KEY_DIALOG_STATE", isDialogOpen);
        outState.putBoolean("BUNDLE_KEY_DISK_EXTRACTING", isDiskExtracting);
        outState.putBoolean("BUNDLE_KEY_DISK_IMPORTING", isDiskImporting);
        outState.putInt("BUNDLE_KEY_DISK_TOTAL_NUM", diskCount);
        outState.putBoolean("BUNDLE_KEY_DISK_REPLACE_CHANGED", diskReplaceChanged);
        outState.putString("BUNDLE_KEY_DISK_REPLACE_PATH", diskReplacePath);
        outState.putInt("BUNDLE_KEY_DISK_SWITCH_INDEX", diskIndex);
        outState.putString("BUNDLE_KEY_DISK_SWITCH_PATH", diskSwitchPath);
        outState.putParcelable("BUNDLE_KEY_GAME_STATUS", gameStatus);
        if (axisProvider != null) {
            outState.putBoolean("BUNDLE_KEY_AXIS_TOUCH_STATE", axisProvider.getTouchEnabled());
            outState.putBoolean("BUNDLE_KEY_AXIS_MOUSE_STATE", axisProvider.getMouseEnabled());
        }
        if (gameMenuHelper != null)
            gameMenuHelper.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Autosaves every time the activity stops, before the superclass call.
     */
    @Override
    public void onStop() {
        autoSaveState();
        super.onStop();
    }

    /**
     * Regaining focus, for example after a dialog or picker closes, resumes a UI-owned pause
     * unless keep-in-pause is set or the screen menu is open.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateSystemUiVisibility();
            if (isPausedByUi && !EmuFunctionJni.isEmuKeepInPause() && !gameMenuHelper.isMenuOpen()) {
                Extractor.resumeEmulator();
                isPausedByUi = false;
            }
        }
    }

    // Keep the media scanner out of the state folders
    public final void createNoMediaFiles() {
        File slots = new File(gameSettings.slotsDir, ".nomedia");
        // A marker file is created only where one is missing.
        if (!slots.exists()) {
            FileUtil.ensureFile(slots.getAbsolutePath());
        }
        File saveRam = new File(gameSettings.autoSaveDir, ".nomedia");
        if (!saveRam.exists()) {
            FileUtil.ensureFile(saveRam.getAbsolutePath());
        }
    }

    /**
     * Copies a finished state file to the uri and returns the number of bytes written. Success
     * needs a non-empty source and a count equal to the source length, such as 1024 of 1024. A
     * missing or empty source returns 0 and shows the failure toast.
     */
    public final long exportState(File sourceFile, Uri outputFileUri, String displayName) {
        boolean downloadSuccessful = false;
        long bytesWritten = 0;
        if (sourceFile.exists() && sourceFile.length() != 0) {
            bytesWritten = FileUtil.copyFileToUri(this, sourceFile, outputFileUri);
            downloadSuccessful = bytesWritten == sourceFile.length();
        }

        if (downloadSuccessful) {
            notifier.setText(this.getString(R.string.toast_savingFile, displayName));
        } else {
            Logger.log("CBLOG_ERROR", "Exported state failed!");
            notifier.setText(this.getString(R.string.toast_operationFailed));
        }
        return bytesWritten;
    }

    public RomExtractFragment2 getRomExtractFragment() {
        return this.romExtractFragment;
    }

    /**
     * Without immersive mode, or before KitKat, only low-profile system bars are requested.
     */
    public final void updateSystemUiVisibility() {
        if (rootLayout != null) {
            if (AppData.isKitKatOrLater && gameSettings.immersiveMode) {
                // Fullscreen + immersive sticky mode
                rootLayout.setSystemUiVisibility(0x00001706);
            } else {
                rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    // methods for SurfaceHolder.Callback interface

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Come from the previous activity
        if (isGameStateLoaded) {
            // A loaded game only reattaches the window once per surface. For cores other than
            // isSelectedN64, the base size and video rectangle are sent again, and the core
            // resumes unless a dialog or extraction still holds it.
            if (!isSurfaceReady) {
                Extractor.setEmulatorWindow(holder.getSurface());
                isSurfaceReady = true;
                if (!emuManager.isSelectedN64()) {
                    EmuFunctionJni.CB77BFA933E8446B49326149F9EA7A3DAB(gameSettings.baseWidth,
                            gameSettings.baseHeight);
                    EmuFunctionJni.CBD87D9F3128FB9A64D38067AED7730630(gameSettings.videoX,
                            gameSettings.videoY, gameSettings.videoWidth, gameSettings.videoHeight);
                }
                if (Extractor.isEmuPause() && !isDialogOpen && !isDiskExtracting) {
                    Extractor.resumeEmulator();
                }
            }
        } else {
            // Start the game session
            Extractor.cbCleanVideoEngine();
            // First surface: the video engine is cleaned and the core is started with the rom, a
            // display name (from gameEntry, or the file's base name), the disk switch data and the
            // subsystem. Setting isGameStateLoaded afterwards makes later surface changes only
            // reattach.
            Extractor.setEmulatorWindow(holder.getSurface());
            isSurfaceReady = true;
            String romName = gameEntry != null ? gameEntry.getName()
                    : FileUtil.getBaseNameFromPath(gameSettings.currentGamePath);
            Extractor.startupEmulator(this.romPath, romName, this.diskSwitchPath, this.diskIndex, this.subsystem,
                    gameSettings, actionVerifier, isRelaunched, isFirstLaunch);
            isGameStateLoaded = true;
            Extractor.isCbEmuStartupFail();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * If the core is not shutting down, the surface went away because another screen took over.
     * The core pauses, the pause is marked UI-owned and the window is detached, so surfaceChanged
     * can reattach later. During shutdown the interface and surface are torn down, and the native
     * libraries are unloaded unless isFirstLaunch is set.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!Extractor.isEmuShuttingDown()) {
            Logger.log("CBLOG_WARNING", "Enter other activity");
            if (!Extractor.isEmuPause())
                Extractor.pauseEmulator();
            isPausedByUi = true;
            Extractor.unsetEmulatorWindow();
            isSurfaceReady = false;
        } else {
            Extractor.setOnStateCallbackListener(null);
            Extractor.cbShutdownInterface();
            isGameStateLoaded = false;
            Extractor.destroyEmulatorSurface();
            isSurfaceReady = false;

            if (!isFirstLaunch) {
                Extractor.detachN64FrontendLib();
                Extractor.unloadN64Libraries();
            }
        }
    }

    /**
     * Prunes the inflated menu according to the core, lets MenuBuilder add its items, then adds
     * the overlay, IME, settings and force-exit items with the labels chosen here. On Honeycomb or
     * later, each icon is finally moved into its title as an image span.
     */
    public final void buildOptionsMenu(Menu menu) {
        // menu items state vary by context
        if (!emuManager.isSelectedBackupDisabled() || isSystemMenu) {
            // The four state save and load items are removed unless isSelectedBackupDisabled is
            // true, and in the system menu they are removed in every case.
            menu.removeItem(R.id.menuItem_slotLoad);
            menu.removeItem(R.id.menuItem_slotSave);
            menu.removeItem(R.id.menuItem_fileLoad);
            menu.removeItem(R.id.menuItem_fileSave);
        }
        reverbMenuItem = menu.findItem(R.id.menuItem_audioReverb);
        reverbSubMenu = reverbMenuItem.getSubMenu();
        if (emuManager.isSelectedN64()) {
            // Pak menus are set up for players 4 down to 1. isSelectedN64 cores get no reverb
            // item, and other cores get no paks item.
            setupPakMenu(menu, 4, gameSettings.input4Active, gameSettings.getDefault2Int(4));
            setupPakMenu(menu, 3, gameSettings.input3Active, gameSettings.getDefault2Int(3));
            setupPakMenu(menu, 2, gameSettings.input2Active, gameSettings.getDefault2Int(2));
            setupPakMenu(menu, 1, gameSettings.input1Active, gameSettings.getDefault2Int(1));
            menu.removeItem(R.id.menuItem_audioReverb);
        } else {
            menu.removeItem(R.id.menuItem_paks);
            if (gameSettings.audioReverbEnabled) {
                int index = gameSettings.getAudioReverb(emuManager.getSelectedIndex());
                if (reverbSubMenu != null) {
                    // The stored reverb index is shifted by one, so -1 checks item 0 and 5 checks
                    // item 6.
                    MenuItem item = reverbSubMenu.getItem(index + 1);
                    if (item != null)
                        item.setChecked(true);
                }
            } else {
                menu.removeItem(R.id.menuItem_audioReverb);
            }
        }

        // These fixed items are removed here and added again below, after
        // MenuBuilder.populateMenu, with the current labels and icons.
        menu.removeItem(R.id.menuItem_overlay);
        menu.removeItem(R.id.menuItem_setIme);
        menu.removeItem(R.id.menuItem_settings);
        menu.removeItem(R.id.menuItem_ctrl_settings);
        menu.removeItem(R.id.menuItem_core_settings);
        menu.removeItem(R.id.menuItem_forceExit);

        // populate other items
        MenuBuilder.populateMenu(this, appSettings, gameSettings, menu);
        // The overlay item's label and icon reflect the current hide state, so choosing it toggles
        // that state.
        if (gameSettings.touchscreenEnabled) {
            if (overlay.overlayHide)
            {
                menu.add(Menu.NONE, R.id.menuItem_overlay, 0, getString(R.string.menuItem_showOverlay))
                    .setIcon(R.drawable.ic_show_overlay);
            }
            else
            {
                menu.add(Menu.NONE, R.id.menuItem_overlay, 0, getString(R.string.menuItem_hideOverlay))
                    .setIcon(R.drawable.ic_hide_overlay);
            }
        }

        menu.add(Menu.NONE, R.id.menuItem_setIme, 0, getString(R.string.menuItem_setIme))
                .setIcon(R.drawable.ic_keyboard);
        if (emuManager.isSelectedBackupDisabled()) {
            menu.add(Menu.NONE, R.id.menuItem_ctrl_settings, 0, getString(R.string.screenInput_title))
                    .setIcon(R.drawable.ic_controller);
            menu.add(Menu.NONE, R.id.menuItem_core_settings, 0, getString(R.string.menuItem_core_settings))
                    .setIcon(R.drawable.ic_game_settings);
            menu.add(Menu.NONE, R.id.menuItem_settings, 0, getString(R.string.menuItem_global_settings))
                    .setIcon(R.drawable.ic_settings);
        }
        menu.add(Menu.NONE, R.id.menuItem_forceExit, 0, getString(R.string.menuItem_forceExit))
                .setIcon(R.drawable.ic_force_exit);
        // The cheats item stays only when cheatSettings exists and isSelectedSaveDisabled is true.
        if (cheatSettings == null || !emuManager.isSelectedSaveDisabled()) {
            MenuBuilder.removeMenuItemByKey(menu, "menuCheats");
        }
        // reset the pause state set by the menu items
        isPausedByUi = false;

        if (AppData.isHoneycombOrLater) {
            // Put the icons into the titles
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable d = item.getIcon();
                if (d == null) {
                    d = new ColorDrawable(Color.TRANSPARENT);
                }
                // Each icon is scaled to menu_item_icon_size, and items without an icon get a
                // transparent one so the titles line up.
                int size = getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
                d.setBounds(0, 0, size, size);
                ImageSpan imageSpan = new ImageSpan(d);
                String title = item.getTitle().toString();
                if (isLockedMenuItem(item)) {
                    title = title + " (" + getString(R.string.cloudState_lock) + ")";
                }
                // The span puts the icon over the second of seven leading spaces, leaving the
                // others as padding. Locked items get a lock suffix in their title.
                SpannableStringBuilder builder = new SpannableStringBuilder("       " + title);
                builder.setSpan(imageSpan, 1, 2, 0);
                item.setTitle(builder);
                item.setIcon(null);
            }
        }
    }

    /**
     * Builds the input chain for gameView: a touch handler if the touchscreen is on, a key
     * handler, one motion handler shared by the touch handler and the gamepad states, and one
     * GamepadControllerState for each player 1 to 4 whose input or custom map is enabled. The
     * vibrator is registered natively only with vibrate permission; otherwise null is passed on.
     */
    public final void initInputControls(View gameView) {
        Vibrator vibrator;
        if (appSettings.hasVibratePermission) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            EmuFunctionJni.registerVibrator(1, vibrator);
        } else {
            vibrator = null;
        }
        // touchpad, used for touch-input to the game
        if (gameSettings.touchscreenEnabled) {
            rumbleController = new GamepadTouchHandler(gameSkin, analogPad, gameView, overlay,
                    gameSettings.isAnalogDpadOctagonConstrained(), vibrator, gameSettings.touchscreenAutoHold,
                    gameSettings.touchscreenFeedback, gameSettings.touchscreenAutoHoldables,
                    false, gameSettings.touchscreenDirWays);
            this.overlayControllers.add(rumbleController);
        }

        // keyboard
        keyHandler = new KeyInputHandler(gameView, 1, gameSettings.hiddenButtonIds);
        // controller is null unless MOGA mode is on, and the listener receives it as it is.
        ControllerInputListener inputListener = new ControllerInputListener(gameView, controller);
        axisProvider = new GenericMotionHandler(gameView);
        if (rumbleController != null)
            rumbleController.setMotionListener(axisProvider);
        // A player's gamepad state is added if either the input switch or the custom map switch
        // for that player is on.
        if (gameSettings.inputEnabled1 || gameSettings.inputMapCustomEnabled1)
            overlayControllers.add(new GamepadControllerState(1,
                    gameSettings.playerControllerMap, gameSettings.inputMap1,
                    gameSettings.inputMapOffset1, gameSettings.inputMapScale1,
                    keyHandler, axisProvider, inputListener));
        if (gameSettings.inputEnabled2 || gameSettings.inputMapCustomEnabled2)
            overlayControllers.add(new GamepadControllerState(2,
                    gameSettings.playerControllerMap, gameSettings.inputMap2,
                    gameSettings.inputMapOffset2, gameSettings.inputMapScale2,
                    keyHandler, axisProvider, inputListener));
        if (gameSettings.inputEnabled3 || gameSettings.inputMapCustomEnabled3)
            overlayControllers.add(new GamepadControllerState(3,
                    gameSettings.playerControllerMap, gameSettings.inputMap3,
                    gameSettings.inputMapOffset3, gameSettings.inputMapScale3,
                    keyHandler, axisProvider, inputListener));
        if (gameSettings.inputEnabled4 || gameSettings.inputMapCustomEnabled4)
            overlayControllers.add(new GamepadControllerState(4,
                    gameSettings.playerControllerMap, gameSettings.inputMap4,
                    gameSettings.inputMapOffset4, gameSettings.inputMapScale4,
                    keyHandler, axisProvider, inputListener));
    }

    /**
     * Copies the gesture settings into the pad: debounce preset, feedback, angle tolerance and the
     * minimum and maximum analog stroke.
     */
    public final void configureAnalogPad(GestureState pad) {
        pad.setPreset(gameSettings.gesturesDebounceTime);
        pad.setVibrate(gameSettings.touchscreenFeedback);
        pad.setSensitivity(gameSettings.gesturesAngleTolerance);
        pad.setThresholds(gameSettings.gesturesAnalogStrokeMin, gameSettings.gesturesAnalogStrokeMax);
    }

    /**
     * Copies the sensor settings into the tilt controller: the pitch and roll axes, smoothing,
     * dead zone and analog stroke range.
     */
    public final void configureMotionSensor(TiltSensorController motionSensor) {
        motionSensor.setPitchEnabled(gameSettings.sensorPitchEnabled);
        motionSensor.setRollEnabled(gameSettings.sensorRollEnabled);
        motionSensor.setSmoothing(gameSettings.sensorAngleTolerance);
        motionSensor.setGestureThreshold(gameSettings.sensorAngleDeadZone);
        motionSensor.setAnalogRange(gameSettings.sensorAnalogStrokeMin,
                gameSettings.sensorAnalogStrokeMax);
    }

    /**
     * The paks submenu holds four items per player, in the order empty, memory, rumble, transfer.
     * Player 2's rumble item is therefore at (2-1)*4+2 = 6.
     */
    public final void setupPakMenu(Menu menu, int pakNumber, boolean activeFlag, int pakType)
    {
        MenuItem paksMenu = menu.findItem(R.id.menuItem_paks);

        // each pak submenu contains a group of 4 menu items
        int itemBaseId = (pakNumber - 1) * 4;
        int clickedOffset;
        // pakType 2, 3 and 4 select offsets 1 to 3; any other value selects the empty item.
        switch (pakType)
        {
        case 2:
            clickedOffset = 1;
            break;
        case 3:
            clickedOffset = 2;
            break;
        case 4:
            clickedOffset = 3;
            break;
        default:
            clickedOffset = 0;
            break;
        }

        if (activeFlag)
        {
            paksMenu.getSubMenu().getItem(clickedOffset + itemBaseId).setChecked(true);
            // the rumble pak needs vibrator hardware on the first pak
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            // hasVibrator exists from Honeycomb on; older versions only check that the service is
            // non-null.
            boolean hasVibrator = AppData.isHoneycombOrLater ? vibrator.hasVibrator() : vibrator != null;
            // Before Jelly Bean, the rumble item is hidden for every player except player 1 on a
            // device with a vibrator.
            if (!AppData.isJellyBeanOrLater && (pakNumber != 1 || !hasVibrator))
            {
                paksMenu.getSubMenu().getItem(itemBaseId + 2).setVisible(false);//rumble pak
            }
        }
        else
        {
            // the pak is not in use, hide all its accessories
            paksMenu.getSubMenu().getItem(itemBaseId + 3).setVisible(false);//transfer pak
            paksMenu.getSubMenu().getItem(itemBaseId + 2).setVisible(false);//rumble pak
            paksMenu.getSubMenu().getItem(itemBaseId + 1).setVisible(false);//memory pak
            paksMenu.getSubMenu().getItem(itemBaseId + 0).setVisible(false);//empty pak
        }
    }

    /**
     * The first FPS report for an isSelectedN64 core marks loading as done, applies a stored
     * non-zero gameSpeed once and redraws the overlay. Like onRenderSizeChanged, it may release
     * the orientation once.
     */
    @Override
    public void onFpsChanged(int fps) {
        if (gameSettings.videoOrientationSet == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED && !orientationLocked) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            orientationLocked = true;
        }
        if (emuManager.isSelectedN64() && !Extractor.isGameLoadingDone()) {
            Extractor.setGameLoadingDone(true);
            if (gameSpeed != 0) {
                setGameSpeed(gameSpeed);
            }
            overlay.postInvalidate();
        }
    }

    /**
     * Load items count as locked when gestures are off and isExternalNotPaid is true. loadSlot and
     * loadStateFromFile apply the same test.
     */
    public final boolean isLockedMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (!gameSettings.isGestureEnabled() && emuManager.isExternalNotPaid()
                && (itemId == R.id.menuItem_slotLoad || itemId == R.id.menuItem_fileLoad)) {
            return true;
        }
        gameSettings.isGestureEnabled();
        return false;
    }

    /**
     * Stores the mode for the selected core and checks its submenu item, then applies it natively.
     * A mode of 0 or more is passed as mode % 30, so 29 stays 29, and if that call returns 0 the
     * second call gets true. Mode -1 only calls the second method with false. startupReverb
     * decides whether the result toast appears, and a paused core is resumed.
     */
    public final void setReverbMode(int mode, boolean startupReverb)
    {
        this.reverbIndex = mode;
        gameSettings.setAudioReverb(emuManager.getSelectedIndex(), reverbIndex);
        if (reverbSubMenu != null) {
            MenuItem item = reverbSubMenu.getItem(reverbIndex + 1);
            if (item != null)
                item.setChecked(true);
        }
        int retval;
        if (mode >= 0) {
            retval = EmuFunctionJni.CB3D67E6BFFEDFC36E00BB4BF5BA94F825(reverbIndex % 30);
            if (retval == 0)
                retval = EmuFunctionJni.CBB04FCFD42142017960D3BBDF493C9FD7(true);
        } else
            retval = EmuFunctionJni.CBB04FCFD42142017960D3BBDF493C9FD7(false);

        if (startupReverb) {
            if (retval == 0)
                Messages.showFormattedToast(this, R.string.toast_setAudioReverbSuccess);
            else
                Messages.showFormattedToast(this, R.string.toast_setAudioReverbFail);
        }
        if (Extractor.isEmuPause())
            Extractor.resumeEmulator();
    }

    /**
     * The picker shows steps from -7 to 7, while the preference stores twice the step. A stored 6
     * shows 3X, a stored 5 shows 2X through integer division, and picking -2 stores and applies
     * -4. Neutral resets the speed to 0 without touching the preference, and every button resumes
     * the core.
     */
    public boolean showTurboSpeedDialog()
    {
        isPausedByUi = true;
        Extractor.pauseEmulator();
        // Speed steps shown in the picker are half of the stored game speed
        int oldSetting = gameSettings.prefs.getInt("gameSpeedSetting", 0);
        int minValue = -7;
        int maxValue = 7;
        int gameSpeedSetting = Utility.clamp(oldSetting / 2, minValue, maxValue);
        String title = getString(R.string.menuItem_setSpeed);
        String descFormat = "%1$dX";
        DialogUtils.showNumberPicker(this, title, descFormat, gameSpeedSetting, minValue, maxValue,
                new DialogUtils.ConfirmCallback() {
            @Override
            public void onValueSelected(Integer value, int resultType) {
                if (resultType == DialogInterface.BUTTON_POSITIVE) {
                    int currentSpeed = value * 2;
                    setGameSpeed(currentSpeed);
                    StringUtils.putInt(gameSettings.prefs, "gameSpeedSetting", currentSpeed);
                } else if (resultType == DialogInterface.BUTTON_NEUTRAL) {
                    // Reset default
                    setGameSpeed(0);
                }
                Extractor.resumeEmulator();
                isPausedByUi = false;
            }
        });
        return true;
    }

    /**
     * When locked by the same test as isLockedMenuItem, a native call is made with 3 while
     * msgActivity is set just for that call, and nothing loads. Otherwise the core pauses and the
     * file browser opens at romDir.
     */
    public final void loadStateFromFile()
    {
        if (!gameSettings.isGestureEnabled() && emuManager.isExternalNotPaid()) {
            EmuFunctionJni.msgActivity = this;
            EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
            EmuFunctionJni.msgActivity = null;
            return;
        }
        isPausedByUi = true;
        Extractor.pauseEmulator();
        CharSequence title = getText(R.string.menuItem_fileLoad);
        browseFiles(this, new File(romDir), title.toString());
    }

    /**
     * The picked document comes back on request code 1003 and goes on to importStateFile.
     */
    public final void openDocumentPicker() {
        isPausedByUi = true;
        isDialogOpen = true;
        Extractor.pauseEmulator();
        // Use the Storage Access Framework
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        if (intent.resolveActivity(getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(intent,
                    getString(R.string.dialogSelectFile_title));
            startActivityForResult(chooser, 1003);
        } else {
            Messages.showToast(this, getString(R.string.toast_message_NoFileManagerFound));
        }
    }

    /**
     * Copies a picked state into a cleared manual folder as game_state.sta and loads it. The copy
     * counts as complete when the written size equals the content length, or when the length is 0
     * and anything was written. A compressed pick is copied under its own name, listed, and one
     * entry is extracted and renamed to game_state.sta; the archive copy is deleted at the end.
     */
    public final void importStateFile(Uri contentUri, String displayName, long contentLength) {
        String manualSavePath = AppData.getStateDir(this) + File.separator + "manual";
        // Clearing the folder first means only this import's file can sit under the state name.
        FileUtil.deleteRecursive(new File(manualSavePath));
        final String junkName = "game_state.sta";
        File stateFile = new File(manualSavePath, junkName);
        stateFile.getParentFile().mkdirs();
        // A compressed state is copied under its own name and extracted afterwards
        boolean isZip = FileTypes.isCompressed(displayName);
        File copiedFile = isZip ? new File(manualSavePath, new File(displayName).getName()) : stateFile;
        // -- Copy state files --
        long writtenSize = FileUtil.copyUriToFile(this, copiedFile, contentUri);
        boolean importSuccessful = (contentLength != 0 && writtenSize == contentLength)
                || (contentLength == 0 && writtenSize != 0);
        boolean preloadSuccessful = false;
        if (importSuccessful) {
            if (isZip) {
                String targetPath = copiedFile.getAbsolutePath();
                ArchiveInfo arvInfo = ArchiveExtractor2.listArchive(this, targetPath);
                int arvResult = -1;
                if (arvInfo != null)
                    arvResult = arvInfo.getResult();
                if (arvResult == 0) {
                    String desiredFile = null;
                    String firstItem = null;
                    List<ArchiveInfo.ArchiveItem> listItems = arvInfo.getItemList();
                    Iterator<ArchiveInfo.ArchiveItem> iterator = listItems.iterator();
                    // Only entries with flags 1 are considered, and the first one ending in .sta
                    // wins. Failing that, the last considered entry for which categorize returns
                    // null is used, or else the first listed entry.
                    while (iterator.hasNext()) {
                        ArchiveInfo.ArchiveItem item = iterator.next();
                        if (item.flags != 1)
                            continue;
                        // Match .sta for confidence
                        if (item.name.toLowerCase().endsWith(".sta")) {
                            desiredFile = item.name;
                            break;
                        }
                        // Remember a file name for the non-matching part
                        if (FileTypes.categorize(item.name) == null)
                            firstItem = item.name;
                    }
                    if (desiredFile == null && !listItems.isEmpty()) {
                        desiredFile = firstItem != null ? firstItem
                                : listItems.get(0).name;
                    }
                    if (desiredFile != null) {
                        arvInfo.selectItem(desiredFile, true);
                        int code = ArchiveExtractor2.extract(this, targetPath, manualSavePath,
                                arvInfo, true, 0);
                        if (code == 0) {
                            // Rename the extracted file to the state file
                            File leftFile = new File(manualSavePath + File.separator + desiredFile);
                            // The rename must succeed for the state to load; otherwise the failure
                            // toast shows.
                            preloadSuccessful = leftFile.exists() && leftFile.renameTo(stateFile);
                        }
                    }
                } else {
                    Logger.log("CBLOG_ERROR", "p7z command error! ret = " + arvResult);
                }
            } else {
                preloadSuccessful = true;
            }
            if (preloadSuccessful && stateFile.exists()) {
                // Loads the state through the path for the selected core type.
                if (emuManager.isSelectedN64()) {
                    EmuFunctionJni.emuLoadFile(stateFile.getAbsolutePath());
                } else {
                    EmuFunctionJni.CB1B5C5BB30F9C1A5D4B1F0950B89810AD(stateFile
                            .getAbsolutePath(), false);
                }
            }
        }
        if (importSuccessful && preloadSuccessful) {
            notifier.setText(this.getString(R.string.toast_loadingFile, displayName));
        } else {
            notifier.setText(this.getString(R.string.toast_operationFailed));
        }
        // Now, clean up the junk archive
        if (isZip) {
            copiedFile.delete();
        }
    }

    /**
     * Index 0 to 12 uses the slot path stored for the selected core, falling back to getSlotPath.
     * Index 13 and above picks the (index-13)th .sta file of the manual save folder in listFiles
     * order, which is not guaranteed, so 14 picks the second. Negative indexes and the locked case
     * return early; every other path resumes the core at the end.
     */
    public final void loadSlot(int index) {
        if (index < 0) {
            Log.e("APP_JAVA", "[loadSlot] slot index error!");
            return;
        }
        if (!gameSettings.isGestureEnabled() && emuManager.isExternalNotPaid()) {
            EmuFunctionJni.msgActivity = this;
            EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
            EmuFunctionJni.msgActivity = null;
            return;
        }
        Extractor.pauseEmulator();
        String slotPath = null;
        if (index < 13) {
            slotPath = gameSettings.getSlotPathFor(emuManager.getSelectedIndex(), false);
            if (!StringUtils.fileExists(slotPath)) {
                slotPath = gameSettings.getSlotPath(emuManager.getSelectedIndex(), false);
            }
        } else {
            // Indexes from 13 on address the state files of the manual save folder
            File saveDir = new File(gameSettings.manualSavePath);
            List<File> filtersList = new ArrayList<File>();
            if (saveDir.exists() && saveDir.isDirectory()) {
                File[] files = saveDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".sta"))
                            filtersList.add(file);
                    }

                    // An index past the number of .sta files leaves slotPath null, so nothing is
                    // loaded.
                    int slot = index - 13;
                    if (!filtersList.isEmpty() && slot < filtersList.size()) {
                        File targetFile = filtersList.get(slot);
                        slotPath = targetFile.getAbsolutePath();
                    }
                }
            }
        }
        // Toasts: 0 is a quick load, 1 to 9 show the slot number, 10 to 12 name the auto save by
        // index minus 10, and 13 and above show the file name.
        if (slotPath != null && StringUtils.fileExists(slotPath)) {
            if (index == 0)
                Messages.showFormattedToast(this, R.string.toast_quickLoading);
            else if (index < 10)
                Messages.showFormattedToast(this, R.string.toast_loadingSlot, index);
            else if (index >= 13)
                Messages.showFormattedToast(this, R.string.toast_loadingFile, new File(slotPath).getName());
            else
                Messages.showFormattedToast(this, R.string.toast_loadingFile,
                        getString(R.string.auto_save_title, Integer.valueOf(index - 10)));
            if (emuManager.isSelectedN64()) {
                EmuFunctionJni.emuLoadFile(slotPath);
            } else {
                EmuFunctionJni.CB1B5C5BB30F9C1A5D4B1F0950B89810AD(slotPath, false);
            }
        }
        Extractor.resumeEmulator();
        isPausedByUi = false;
    }

    /**
     * The result comes back on request code 41120. Keep-in-pause stops focus changes from resuming
     * meanwhile, and onResume clears it when it resumes the core.
     */
    public final void openSlotLoadMenu() {
        Intent intent = new Intent(this, SlotsActivity.class);
        intent.putExtra("isSlotSave", false);
        intent.putExtra(ExtraKeys.currentPlayItemKey, gameEntry);
        EmuFunctionJni.emuKeepInPause(true);
        isPausedByUi = true;
        isDialogOpen = true;
        this.startActivityForResult(intent, 41120);
    }

    /**
     * Loads the slot-0 root path, or the save-slot-0 path when that does not exist, and resumes
     * the core either way.
     */
    public void quickLoadState()
    {
        Extractor.pauseEmulator();
        String slotPath = gameSettings.getSlotPathRoot(emuManager.getSelectedIndex(), 0);
        if (!StringUtils.fileExists(slotPath)) {
            slotPath = gameSettings.getSaveSlotPath(emuManager.getSelectedIndex(), 0);
        }
        if (StringUtils.fileExists(slotPath)) {
            Messages.showFormattedToast(this, R.string.toast_quickLoading);
            if (emuManager.isSelectedN64()) {
                EmuFunctionJni.emuLoadFile(slotPath);
            } else {
                EmuFunctionJni.CB1B5C5BB30F9C1A5D4B1F0950B89810AD(slotPath, false);
            }
        }
        Extractor.resumeEmulator();
        isPausedByUi = false;
    }

    /**
     * Writes the state to game_state.sta in a cleared manual folder, then exports it to the uri
     * when the core reports completion: event 11 for isSelectedN64 cores, event 1002 with result 1
     * for the others. Each listener unregisters itself before exporting, so later events cannot
     * export a second time.
     */
    public final void saveStateToUri(int outputFd, Uri outputFileUri, String displayName)
    {
        String manualSavePath = AppData.getStateDir(this) + File.separator + "manual";
        FileUtil.deleteRecursive(new File(manualSavePath));
        final String outputFileName = "game_state.sta";
        File outputFile = new File(manualSavePath, outputFileName);
        outputFile.getParentFile().mkdirs();
        // The listener is registered before the save call, so the completion event cannot arrive
        // before anyone is listening.
        if (emuManager.isSelectedN64()) {
            // async save state
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int event, int result, int slot) {
                    if (event == 11) {
                        Extractor.setOnStateCallbackListener(null);
                        exportState(outputFile, outputFileUri, displayName);
                    }
                }
            });
            EmuFunctionJni.emuSaveFile(outputFile.getAbsolutePath());
        } else {
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int event, int result, int slot) {
                    if (event == 1002 && result == 1) {
                        Extractor.setOnStateCallbackListener(null);
                        exportState(outputFile, outputFileUri, displayName);
                    }
                }
            });
            EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(outputFile.getAbsolutePath(), false);
        }
    }

    /**
     * The default name is the game name, or the game id, plus .sta, and an empty entry falls back
     * to it. The core resumes after either button.
     */
    public final void showSaveDialog()
    {
        isPausedByUi = true;
        Extractor.pauseEmulator();
        // first we ask the user for the file name
        CharSequence title = getText(R.string.menuItem_fileSave);
        final String defaultName;
        if (gameEntry != null)
            defaultName = gameEntry.getName() + ".sta";
        else
            defaultName = gameSettings.currentGameId + ".sta";
        DialogUtils.showTextInput(this, title, null, defaultName,
                InputType.TYPE_CLASS_TEXT, true,
                new DialogUtils.TextInputCallback() {

            @Override
            public void onInput(CharSequence input, int buttonClicked) {
                if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                    String nameEntered;
                    if (TextUtils.isEmpty(input))
                        nameEntered = defaultName;
                    else
                        nameEntered = input.toString();
                    saveStateToFile(nameEntered);
                }
                Extractor.resumeEmulator();
                isPausedByUi = false;
            }
        });
    }

    /**
     * The result comes back on request code 1004, and the document is filled by saveStateToUri.
     */
    public final void launchCreateDocument() {
        isPausedByUi = true;
        isDialogOpen = true;
        Extractor.pauseEmulator();

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        String sysName = emuManager.getSelectedName();
        ItemInfo sysItem = GameLibrary.getInstance(this).findByName(sysName);
        if (sysItem != null) {
            sysName = sysItem.getSummary();
        }
        // The suggested name has the form [system][game].sta. The system part is the library
        // summary when one is found, otherwise the core name, and the game part is the play item
        // label or, failing that, the game id.
        String outputName = gameEntry != null ?
                "[" + sysName + "][" + gameEntry.getLabel() + "].sta" :
                "[" + sysName + "][" + gameSettings.getCurrentGameId() + "].sta";
        intent.putExtra(Intent.EXTRA_TITLE, outputName);
        startActivityForResult(intent, 1004);
    }

    /**
     * Only slots 0 to 9 are accepted. index chooses only the toast; the file path comes from
     * getSlotPathFor for the selected core.
     */
    public final void saveSlot(int index)
    {
        if (index < 0 || index >= 10) {
            Log.e("APP_JAVA", "[saveSlot] slot index error!");
            return;
        }
        if (index == 0)
            Messages.showFormattedToast(this, R.string.toast_quickSaving);
        else
            Messages.showFormattedToast(this, R.string.toast_savingSlot, index);
        Extractor.pauseEmulator();
        // For isSelectedN64 cores the save finishes later, and on event 11 a screenshot is written
        // next to the slot file with .png appended.
        if (emuManager.isSelectedN64()) {
            // async save state
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int event, int result, int slot) {
                    if (event == 11) {
                        Extractor.setOnStateCallbackListener(null);
                        String auto = gameSettings.getSlotPathFor(emuManager.selectedIndex, true);
                        EmuFunctionJni.takeScreenshot(auto + ".png");
                    }
                }
            });
            EmuFunctionJni.emuSaveFile(gameSettings.getSlotPathFor(emuManager.getSelectedIndex(), true));
        } else {
            EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(
                    gameSettings.getSlotPathFor(emuManager.getSelectedIndex(), true), false);
        }
        // Resumes right after issuing the save, without waiting for the completion event.
        Extractor.resumeEmulator();
        isPausedByUi = false;
    }

    /**
     * The result comes back on request code 20560 and goes on to saveSlot, with the same pause
     * handling as the load menu.
     */
    public final void openSlotSaveMenu() {
        Intent intent = new Intent(this, SlotsActivity.class);
        intent.putExtra("isSlotSave", true);
        intent.putExtra(ExtraKeys.currentPlayItemKey, gameEntry);
        EmuFunctionJni.emuKeepInPause(true);
        isPausedByUi = true;
        isDialogOpen = true;
        this.startActivityForResult(intent, 20560);
    }

    /**
     * Saves to the slot-0 root path. For isSelectedN64 cores a matching .png screenshot is taken
     * when event 11 arrives.
     */
    public void quickSaveState()
    {
        Messages.showFormattedToast(this, R.string.toast_quickSaving);
        Extractor.pauseEmulator();
        if (emuManager.isSelectedN64()) {
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int event, int result, int slot) {
                    if (event == 11) {
                        Extractor.setOnStateCallbackListener(null);
                        String saved = gameSettings.getSlotPathRoot(emuManager.selectedIndex, 0);
                        EmuFunctionJni.takeScreenshot(saved + ".png");
                    }
                }
            });
            EmuFunctionJni.emuSaveFile(gameSettings.getSlotPathRoot(emuManager.getSelectedIndex(), 0));
        } else {
            EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(
                    gameSettings.getSlotPathRoot(emuManager.getSelectedIndex(), 0), false);
        }
        Extractor.resumeEmulator();
        isPausedByUi = false;
    }

    /**
     * Saves into romDir under the given name. An existing file is overwritten only after
     * confirmation, and a new file first gets romDir created.
     */
    public final void saveStateToFile(String saveFileName)
    {
        File saveFile = new File(romDir + "/" + saveFileName);
        // first we check to see if the file already exists, and ask for confirmation first
        if (saveFile.exists())
        {
            String title = getString(R.string.confirm_title);
            String message = getString(R.string.confirmOverwriteFile_message, saveFileName);
            DialogUtils.showConfirmDialog(GameActivity.this, title, message,
                    new DialogUtils.ActionCallback() {

                @Override
                public void onConfirm() {
                    Messages.showFormattedToast(
                            GameActivity.this,
                            R.string.toast_overwritingFile,
                            saveFile.getName());
                    if (!emuManager.isSelectedN64()) {
                        EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(saveFile.getAbsolutePath(),
                                false);
                    } else {
                        EmuFunctionJni.emuSaveFile(saveFile.getAbsolutePath());
                    }
                }
            });
        }
        else
        {
            // create the folder if not present
            new File(romDir).mkdirs();
            Messages.showFormattedToast(
                    GameActivity.this,
                    R.string.toast_savingFile,
                    saveFile.getName());
            if (!emuManager.isSelectedN64()) {
                EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(saveFile.getAbsolutePath(),
                        false);
            } else {
                EmuFunctionJni.emuSaveFile(saveFile.getAbsolutePath());
            }
        }
    }

    /**
     * Choosing a folder reopens the chooser inside it and keeps the core paused. Choosing a file
     * loads it and resumes. A negative button value means the dialog was cancelled, and the core
     * resumes.
     */
    public void browseFiles(Context context, File targetFolder, String title) {
        DialogUtils.showFileChooser(context, title, null, targetFolder, true, true, true, false,
                new FileBrowserFilter(), new DialogUtils.FileLoadCallback() {

            @Override
            public void onFileSelected(File selectedFile, int button)
            {
                if (button >= 0)
                {
                    if (selectedFile.isFile())
                    {
                        if (selectedFile.isFile())
                        {
                            loadFileWithToast(selectedFile);
                        }
                        Extractor.resumeEmulator();
                        isPausedByUi = false;
                    }
                    else
                    {
                        // this is a directory, re-display the file browser
                        browseFiles(context, selectedFile, title);
                    }
                }
                else
                {
                    // dialog cancelled, we restore the emulator state
                    Extractor.resumeEmulator();
                    isPausedByUi = false;
                }
            }
        });
    }

    /**
     * Shows the file name, then loads the state through the path for the selected core type.
     */
    public final void loadFileWithToast(File selectedFile)
    {
        Messages.showFormattedToast(
                GameActivity.this,
                R.string.toast_loadingFile,
                selectedFile.getName());
        if (!emuManager.isSelectedN64()) {
            EmuFunctionJni.CB1B5C5BB30F9C1A5D4B1F0950B89810AD(
                    selectedFile.getAbsolutePath(), false);
        } else {
            EmuFunctionJni.emuLoadFile(selectedFile.getAbsolutePath());
        }
    }

    /**
     * Only isSelectedN64 cores get a ConfigHelper. For other cores actionVerifier stays null, and
     * the touch ini update and startupEmulator receive that null.
     */
    public final void initActionVerifier() {
        // initialize the helper instance, it has the pre-interface-startup calls
        if (emuManager.isSelectedN64()) {
            actionVerifier = new ConfigHelper(this, romPath, appSettings, gameSettings);
            EmuFunctionJni.setActionVerify(EmuFunctionJni.CB3C9A223CA17A63F0D3E00612FDA159A7());
        }
    }

    /**
     * Stores the payload. When applyChanged is set and cheat settings exist, the native side first
     * receives the apply flag, the mode, the autosave path and the title (empty if null). A null
     * payload is sent as an empty string, through setCheatArgs for isSelectedN64 cores or the
     * menuCheats action otherwise.
     */
    public void applyCheats(String args, boolean applyChanged) {
        cheatArgs = args;
        if (applyChanged && cheatSettings != null) {
            String description = cheatSettings.getTitle();
            EmuFunctionJni.CBAB83334349A82525347BC4605C2473FB(gameSettings.isApplyCheats() ? 1 : 0,
                    cheatSettings.getMode(), gameSettings.autoSavePath, description == null ? "" : description);
        }
        if (args == null) {
            args = "";
        }
        if (emuManager.isSelectedN64()) {
            EmuFunctionJni.setCheatArgs(args);
        } else {
            EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuCheats", 1, args, null);
        }
        isPausedByUi = false;
    }

    /**
     * For isSelectedN64 cores the step becomes a percentage. With progress = speed + 14, each step
     * above 14 adds 100/7 percent, and below 14 the value is 100 divided by 1 + steps/7. So 4
     * gives 157, -4 gives 63, 14 gives 300 and -14 gives 33. Other cores receive the raw step.
     */
    public void setGameSpeed(int speed) {
        this.gameSpeed = speed;
        if (emuManager.isSelectedN64()) {
            // Map the speed step to a speed percentage
            int progress = speed + 14;
            int fpsScale;
            if (progress > 14) {
                fpsScale = (int) (100f + (progress - 14) * 100f * 0.14285715f);
            } else if (progress < 14) {
                fpsScale = (int) (100f / (1f + (14 - progress) * 0.14285715f));
            } else {
                fpsScale = 100;
            }
            // Clamped to 10 to 300 percent. From 200 up the frame limiter is turned off; for
            // example, step 8 gives 214.
            if (fpsScale > 300) {
                fpsScale = 300;
            } else if (fpsScale < 10) {
                fpsScale = 10;
            }
            if (fpsScale >= 200) {
                EmuFunctionJni.emuSetFramelimiter(false);
            } else {
                EmuFunctionJni.emuSetFramelimiter(true);
            }
            EmuFunctionJni.emuSetSpeed(fpsScale);
        } else {
            EmuFunctionJni.CBD96A4A24FEDFC45080AD7302AA7E6D48(speed);
        }
        if (speed == 0)
            Messages.showFormattedToast(this, R.string.toast_gameTurboModeOff);
        else
            Messages.showFormattedToast(this, R.string.toast_gameTurboModeOn);
    }

    /**
     * Stores the type under inputPakTypeNew plus the player number; for example, a memory pak for
     * player 2 stores 2 under inputPakTypeNew2. The native calls take the player as a zero-based
     * index, and the core resumes afterwards.
     */
    public final void setInputPak(int pakNumber, int pakType, MenuItem item)
    {
        // update and store the setting value based on the current pak number
        gameSettings.setFormattedInt("inputPakTypeNew%1$d", pakNumber, pakType);
        if (!emuManager.isSelectedN64()) {
            EmuFunctionJni.CB7CB8FB8A1C57B6377B4099E140A937F8(pakNumber - 1, true,
                    gameSettings.getInputFlags(pakNumber), emuManager.getSelectedMemoryLimit());
        } else {
            EmuFunctionJni.inputSetConfig(pakNumber - 1, true, pakType);
        }
        // we mark the menu item corresponding to the function pak as checked
        item.setChecked(true);
        Messages.showToast(this, item.getTitle().toString() + ".");
        Extractor.resumeEmulator();
    }

    /**
     * Skipped during shutdown. Cores other than isSelectedN64 save at once with the flag set to
     * true.
     */
    public void autoSaveState()
    {
        if (Extractor.isEmuShuttingDown())
            return;
        final String autoPath = gameSettings.stateFilePath;
        if (emuManager.isSelectedN64()) {
            // the core must run to save; pause it again afterwards
            final boolean resume = Extractor.isEmuPause();
            if (resume) {
                Extractor.resumeEmulator();
            }
            // A paused core was resumed above, because it must run to save. When event 11 arrives,
            // a screenshot is taken and the core is paused again.
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int event, int result, int slot) {
                    if (event == 11) {
                        Extractor.setOnStateCallbackListener(null);
                        EmuFunctionJni.takeScreenshot(autoPath + ".png");
                        if (resume) {
                            Extractor.pauseEmulator();
                        }
                    }
                }
            });
            EmuFunctionJni.emuSaveFile(autoPath);
        } else {
            EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(autoPath, true);
        }
    }

    /**
     * Two flags written as one byte each and read back in the same order. A change to one side
     * must be matched on the other.
     */
    public static class GameStatus implements Parcelable {
        public static final Parcelable.Creator<GameStatus> CREATOR = new Parcelable.Creator<GameStatus>() {
            @Override
            public GameStatus createFromParcel(Parcel parcel) {
                return new GameStatus(parcel);
            }

            @Override
            public GameStatus[] newArray(int size) {
                return new GameStatus[size];
            }
        };
        public boolean primaryFlag;
        public boolean secondaryFlag;

        public GameStatus() {}

        /**
         * Reads the bytes in writeToParcel's order; any non-zero byte means true.
         */
        public GameStatus(Parcel parcel) {
            primaryFlag = parcel.readByte() != 0;
            secondaryFlag = parcel.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeByte((byte) (primaryFlag ? 1 : 0));
            parcel.writeByte((byte) (secondaryFlag ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}

/*
 * Drives a native emulator core from Java through static state. globalsRefresh and emuContextInit
 * hand the activity, surface, settings and directory paths to the native library, and
 * startupEmulator builds a command-line style argument list and runs the core on a dedicated
 * "CoreThread". Pause, resume, window and shutdown calls go to one of two native APIs, chosen by
 * whether CoreRegistry reports the N64 core as selected. Progress comes back through the single
 * StateCallback slot, which shutdownEmulator and the waitFor methods take over in turn, while a
 * five-second response timer on the main Handler calls killEmulator if the core stops answering.
 * Shutdown ends in EmuShutdownTask, which joins the core thread and then either finishes the
 * activity with a result Intent or kills the process.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.GameActivity;
import com.syrolix.lib_classicboy.view.GameOverlay;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.core.RomInfo;
import app.files.ConfigFile;
import app.parcel.ConfigState;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.ConfigHelper;
import app.ui2.Messages;
import app.util.Logger;

/**
 * All members are static, so there is one emulator session per process. clearGameState drops the
 * session references, and startupEmulator refuses to start while sCoreThread is still set.
 */
public class Extractor {
    /**
     * Milliseconds the core may go without answering a shutdown or wait step before
     * mEmuTimeOutKill fires. Each step clears and re-arms the timer, so the limit applies to each
     * step, not to the whole shutdown.
     */
    public static final int EMU_THREAD_RESP_TIMEOUT = 5000;

    /**
     * Milliseconds EmuShutdownTask waits in Thread.join for the core thread; if the thread is
     * still alive afterwards, the process is killed.
     */
    public static final int EMU_THREAD_EXIT_TIMEOUT = 5000;

    /**
     * Group codes 1000 to 1003 for the non-N64 core's state callbacks. The N64 paths in this class
     * match small raw group numbers instead (1, 11, 32 and 64).
     */
    public static final int CB_SIGNAL_GROUP_BASE = 1000;
    public static final int CB_SIGNAL_GROUP_NOTIFY = CB_SIGNAL_GROUP_BASE;
    public static final int CB_SIGNAL_GROUP_STATE = CB_SIGNAL_GROUP_BASE + 1;
    public static final int CB_SIGNAL_GROUP_COMMAND = CB_SIGNAL_GROUP_BASE + 2;
    public static final int CB_SIGNAL_GROUP_SETTING = CB_SIGNAL_GROUP_BASE + 3;

    /**
     * Sub-codes that arrive with CB_SIGNAL_GROUP_STATE. shutdownEmulator compares the native
     * status query against STOP, and EXIT ends both the shutdown sequence and the waitForEmuState
     * loops.
     */
    public static final int CB_EMU_STATE_INIT = 0;
    public static final int CB_EMU_STATE_RUN = 1;
    public static final int CB_EMU_STATE_PAUSE = 2;
    public static final int CB_EMU_STATE_STOP = 3;
    public static final int CB_EMU_STATE_TURBO = 4;
    public static final int CB_EMU_STATE_SCAN = 5;
    public static final int CB_EMU_STATE_EXIT = 6;

    /**
     * Sub-codes for CB_SIGNAL_GROUP_COMMAND. shutdownEmulator reacts only to SAVE, whose third
     * callback argument carries the save error code.
     */
    public static final int CB_EMU_COMM_SAVE = 1;
    public static final int CB_EMU_COMM_LOAD = 2;
    public static final int CB_EMU_COMM_SCREEN_SAVE = 3;
    public static final int CB_EMU_COMM_SAVE_NOTIFY = 4;
    public static final int CB_EMU_COMM_LOAD_NOTIFY = 5;
    public static final int CB_EMU_COMM_MESSAGE_NOTIFY = 6;

    public static final int CB_VID_FORMAT_RGB565 = 0;
    public static final int CB_VID_FORMAT_RGB5551 = 1;
    public static final int CB_VID_FORMAT_RGB888 = 2;
    public static final int CB_VID_FORMAT_ABGR8888 = 3;

    /**
     * Directory ids passed as the first argument of the native path registration call in
     * emuContextInit and setPluginAttachPath. emuContextInit registers every id here except
     * UNKNOWN.
     */
    public static final int CB_ID_DIR_UNKNOWN = 0;
    public static final int CB_ID_DIR_STORAGE = 1;
    public static final int CB_ID_DIR_APK = 2;
    public static final int CB_ID_DIR_APP = 3;
    public static final int CB_ID_DIR_DATA = 4;
    public static final int CB_ID_DIR_PLUGIN = 5;
    public static final int CB_ID_DIR_CONFIG = 6;
    public static final int CB_ID_DIR_BIOS = 7;
    public static final int CB_ID_DIR_ROM = 8;
    public static final int CB_ID_DIR_STATE = 9;
    public static final int CB_ID_DIR_SCREEN = 10;
    public static final int CB_ID_DIR_CHEATS = 11;
    public static final int CB_ID_DIR_ROM_DATA = 12;
    public static final int CB_ID_DIR_PATCH = 13;
    public static final int CB_ID_DIR_TEMP = 14;
    public static final int CB_ID_DIR_LIB = 15;

    public static final int CB_UI_STATE_INIT = 0;
    public static final int CB_UI_STATE_WAIT_EMU_EXIT = 1;

    private static final String CB_EMU_ERROR_INFO_PREFIX = "info_error_";

    /**
     * Each listener slot below has its own lock object, which its setter uses. A slot holds one
     * listener, so setting a new one replaces the old one.
     */
    public static final Object sEmuPauseCallbackLock = new Object();
    /**
     * setEmuPause casts this to GameOverlay, so anything registered here must be a GameOverlay.
     * globalsRefresh resets it to null for each new session.
     */
    public static EmuPauseCallback sEmuPauseCallbackListener = null;

    public static final Object sStateCallbackLock = new Object();
    /**
     * Only one state listener exists at a time. shutdownEmulator and each waitFor method install
     * their own listener and clear it once their awaited signal arrives, so starting one of them
     * while another is waiting replaces the earlier listener.
     */
    public static StateCallback sStateCallbackListener = null;

    public static final Object sMessageCallbackLock = new Object();
    public static MessageCallback sMessageCallbackListener = null;

    public static final Object sExtractorCallbackLock = new Object();
    public static ExtractorCallback sExtractorCallbackListener = null;

    public static final Object sRenderSizeChangedLock = new Object();
    public static RenderSizeListener sRenderSizeChangedListener = null;

    public static final int COMMAND_CHANGE_TITLE = 1;

    /**
     * Session globals filled by globalsRefresh (mUserPrefs also by startupEmulator) and cleared by
     * clearGameState. Most methods read them directly, so globalsRefresh must have run before the
     * core is started or shut down.
     */
    public static GameActivity mGameActivity = null;
    public static SurfaceView mSurface = null;
    public static GameOverlay mOverlay = null;
    public static AppData mAppData = null;
    public static AppSettings mUserPrefs = null;
    /**
     * Cheat option string passed to the core as --cheats by both startup branches. setStartupMode
     * keeps it only for a restart.
     */
    public static String sCheatOptions = null;

    /**
     * Guards loadN64Libraries and unloadN64Libraries, so the native libraries are loaded at most
     * once until they are unloaded again.
     */
    private static boolean mLibrariesLoaded = false;

    /**
     * Controller type flags live in the high byte and pak types in the low byte of one int. For
     * example, DPAD_TYPE_DIGITAL | PAK_TYPE_RUMBLE is 0x200 | 3 = 0x203; masking with
     * DPAD_TYPE_MASK gives 0x200, and masking with PAK_TYPE_MASK gives 3.
     */
    public static final int DPAD_TYPE_ANALOG = 1 << 8;
    public static final int DPAD_TYPE_DIGITAL = 1 << 9;
    public static final int DPAD_TYPE_8WAYS = 1 << 10;
    public static final int DPAD_TYPE_4WAYS = 1 << 11;
    public static final int DPAD_TYPE_MASK = 0xFF00;

    public static final int PAK_TYPE_MASK = 0x00FF;
    public static final int PAK_TYPE_NONE = 1;
    public static final int PAK_TYPE_MEMORY = 2;
    public static final int PAK_TYPE_RUMBLE = 3;
    public static final int PAK_TYPE_TRANSFER = 4;

    public static final int VIBRATE_BITS_STRONG = (1 << 0);

    public static final long VIBRATE_TIMEOUT_SHORT = 50;
    public static final long VIBRATE_TIMEOUT_LONG = 100;

    public static final Vibrator[] sVibrators = new Vibrator[4];

    /**
     * Because this is true, setEmuThreadResponseTimer and clearEmuThreadResponseTimer always post
     * and remove the kill timer.
     */
    public static final boolean EMU_THREAD_TIMEOUT_TEST = true;

    /**
     * Guarded by synchronizing on the list itself in the add, remove and clear methods.
     */
    public static final ArrayList<FpsListener> sFpsListeners = new ArrayList<>();

    /**
     * Non-null from startupEmulator until clearGameState, even after the thread has returned.
     * isGameRunning, the startup guard and EmuShutdownTask read it; it is volatile because those
     * reads happen on other threads.
     */
    public static volatile Thread sCoreThread = null;
    public static AudioTrack sAudioTrack = null;

    /**
     * True when the session is a restart. Startup then skips the --savestate argument and the
     * loading toast, and emuContextInit passes 0 delay seconds.
     */
    public static boolean sIsRestarting = false;
    /**
     * Set to 1 when startupEmulator is called with hackSettings and to 0 otherwise;
     * isEmuSettingHackOpen tests it.
     */
    public static int mSettingHackOpenMethod = 0;

    /**
     * Menu setting recorded by shutdownEmulator. When it is non-zero and the session is not in the
     * system menu, EmuShutdownTask adds it to the result Intent together with the menu state, game
     * speed and game status.
     */
    public static int mSettingHackCloseMethod = 0;

    /**
     * Mirrors the last pause or resume request. It is set only through setEmuPause and reset by
     * globalsRefresh.
     */
    public static boolean isEmuPause = false;

    /**
     * Set by shutdownEmulator and killEmulator and cleared by startupEmulator. Pause and resume do
     * nothing while it is true, and both core threads use it to tell a requested stop from the
     * core returning on its own.
     */
    public static boolean mIsCoreShuttingDown = false;
    public static boolean mIsGameLoadingDone = false;

    /**
     * Written from the state callback with the save error code and read by EmuShutdownTask on the
     * main thread to fill key_coreResult. volatile makes the cross-thread write visible.
     */
    private static volatile int cbEmuSavingResult = 0;
    /**
     * Return value of the blocking native run call, exposed by cbGetEmuStatus. A positive value
     * counts as a self exit even while shutdown is under way.
     */
    private static volatile int cbEmuRunResult = 0;

    /**
     * Set when the core stops without a shutdown request, fails to start, or reports EXIT during
     * waitForEmuState(group, state). startupEmulator clears it before each start.
     */
    private static volatile boolean isCbEmuSelfExit = false;

    /**
     * Records the flag and, when a pause listener is registered, shows the overlay's pause icon at
     * alpha 128 of 255 when paused or hides it with alpha 0. postInvalidate requests the redraw,
     * so this also works when called off the UI thread.
     */
    private static void setEmuPause(boolean paused) {
        Extractor.isEmuPause = paused;
        EmuPauseCallback listener = Extractor.sEmuPauseCallbackListener;
        if (listener != null) {
            GameOverlay ol = (GameOverlay) listener;
            if (ol.pauseIcon != null) {
                if (paused) {
                    ol.pauseIcon.setAlpha(128);
                } else {
                    ol.pauseIcon.setAlpha(0);
                }
                ol.postInvalidate();
            }
        }
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that initializes
     * this class. Both runnables below and the response timer run there.
     */
    public static final Handler mHandler = new Handler();
    /**
     * Starts EmuShutdownTask. It is posted rather than run directly, so the task starts from the
     * handler's thread and not from the thread that delivers the state callback.
     */
    public static final Runnable mEmuWaitExit = new Runnable() {
        @Override
        public void run() {
            new EmuShutdownTask().execute();
        }
    };
    /**
     * Fires only when a step did not clear the timer within EMU_THREAD_RESP_TIMEOUT.
     */
    public static final Runnable mEmuTimeOutKill = new Runnable() {
        @Override
        public void run() {
            Logger.log("CBLOG_ERROR", "EMU shutdown time-out, kill it!");
            killEmulator();
        }
    };

    /**
     * A delay of 0 still defers the shutdown task to a later pass of the handler's message queue,
     * after the current callback has returned.
     */
    private static void waitEmuThreadExit() {
        mHandler.postDelayed(mEmuWaitExit, 0);
    }

    /**
     * Commits app data and user settings before exiting. It does nothing before globalsRefresh or
     * after clearGameState. When the analog-input core is selected, the process kills itself by
     * pid; otherwise System.exit(0) ends it.
     */
    public static void killEmulator() {
        if (mGameActivity == null || mUserPrefs == null) return;
        Extractor.mAppData.commitPreferences();
        Extractor.mUserPrefs.commitPrefs();
        Extractor.mIsCoreShuttingDown = true;
        if (CoreRegistry.getInstance().isSelectedAnalogInput()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        System.exit(0);
    }

    /**
     * Each call posts another delayed kill. Callers that re-arm call clearEmuThreadResponseTimer
     * first, and removeCallbacks there removes every pending copy at once.
     */
    private static void setEmuThreadResponseTimer() {
        if (EMU_THREAD_TIMEOUT_TEST) {
            mHandler.postDelayed(mEmuTimeOutKill, EMU_THREAD_RESP_TIMEOUT);
        }
    }

    private static void clearEmuThreadResponseTimer() {
        if (EMU_THREAD_TIMEOUT_TEST) {
            mHandler.removeCallbacks(mEmuTimeOutKill);
        }
    }

    public static void setOnExtractorCallbackListener(ExtractorCallback callback) {
        synchronized (sExtractorCallbackLock) {
            sExtractorCallbackListener = callback;
        }
    }

    /**
     * The N64 core needs one native pause call. The other cores get two native calls, the first
     * with 0 where resumeEmulator passes the activity's gameSpeed. The overlay icon is updated
     * only after the native call.
     */
    public static void pauseEmulator() {
        if (Extractor.mIsCoreShuttingDown) {
            return;
        }
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.emuPause();
        } else {
            EmuFunctionJni.CBD96A4A24FEDFC45080AD7302AA7E6D48(0);
            EmuFunctionJni.CB5C1D07A997BF3CB73C4DAF9A7623221F();
        }
        setEmuPause(true);
    }

    /**
     * On resume, the non-N64 cores also get the reverb setting from preferences applied again once
     * the core is running.
     */
    public static void resumeEmulator() {
        if (Extractor.mIsCoreShuttingDown) {
            return;
        }
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.emuResume();
        } else {
            EmuFunctionJni.CBD96A4A24FEDFC45080AD7302AA7E6D48(mGameActivity.gameSpeed);
            EmuFunctionJni.CB65BC65EEF737A674275F3CD16E4FC474();
            Extractor.setAudioReverb();
        }
        setEmuPause(false);
    }

    /**
     * Saves the game and stops the core asynchronously. It rotates the auto-save backups, marks
     * the shutdown, then installs a state listener that drives the remaining steps as the core
     * reports them. A second call while shutdown is in progress returns at once. Every path ends
     * either in System.exit(0) for license 1 or in waitEmuThreadExit, which hands over to
     * EmuShutdownTask.
     */
    public static void shutdownEmulator(int menuHackSettings) {
        if (Extractor.mIsCoreShuttingDown || mGameActivity == null || Extractor.mUserPrefs == null) return;
        final String statePath = Extractor.mUserPrefs.stateFilePath;
        // Runs before any new save, so the previous auto-save and its screenshot move to slot 1
        // before stateFilePath is overwritten.
        Extractor.backupGameAutoSave();
        Extractor.mIsCoreShuttingDown = true;
        Extractor.mSettingHackCloseMethod = menuHackSettings;
        final CoreRegistry coreRegistry = CoreRegistry.getInstance();
        if (coreRegistry.isSelectedN64()) {
            // N64 sequence: group 11 re-arms the timer and takes a screenshot saved beside the
            // state file as statePath + ".png"; group 32 stops the core and leaves through exit or
            // the join task.
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int group, int subCode, int data) {
                    if (group == 11) {
                        Extractor.clearEmuThreadResponseTimer();
                        Extractor.setEmuThreadResponseTimer();
                        EmuFunctionJni.takeScreenshot(statePath + ".png");
                    } else if (group == 32) {
                        Extractor.clearEmuThreadResponseTimer();
                        Extractor.setOnStateCallbackListener(null);
                        EmuFunctionJni.emuStop();
                        if (coreRegistry.getSelectedLicense() == 1) {
                            Extractor.mAppData.commitPreferences();
                            Extractor.mUserPrefs.commitPrefs();
                            System.exit(0);
                        } else {
                            Extractor.waitEmuThreadExit();
                        }
                    }
                }
            });
            if (Extractor.isEmuPause()) {
                EmuFunctionJni.emuResume();
            }
            EmuFunctionJni.emuSaveFile(statePath);
            // The timer starts after the save request. If neither group 11 nor group 32 arrives in
            // time, mEmuTimeOutKill ends the process.
            Extractor.setEmuThreadResponseTimer();
        } else {
            // Non-N64 sequence: a COMMAND/SAVE result stores the error code, may record the disk
            // to resume, then issues the next native step. The STATE/EXIT signal ends the
            // shutdown.
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {
                @Override
                public void onStateChanged(int state, int saveResult, int errorCode) {
                    if (state == CB_SIGNAL_GROUP_COMMAND && saveResult == CB_EMU_COMM_SAVE) {
                        Extractor.clearEmuThreadResponseTimer();
                        Extractor.setEmuThreadResponseTimer();
                        // Kept for EmuShutdownTask, which returns it as key_coreResult.
                        Extractor.cbEmuSavingResult = errorCode;
                        // For a temporary ROM that saved without error, last_index from the
                        // auto-save config's disk section is copied to resume_index. A missing or
                        // unparsable value becomes 0, and an index not below diskCount is not
                        // recorded; for example, last_index 1 with diskCount 2 writes resume_index
                        // 1.
                        if (Extractor.mUserPrefs.isTempRom
                                && Extractor.cbEmuSavingResult == 0) {
                            GameActivity gamePack = Extractor.mGameActivity;
                            AppSettings gamePrefs = gamePack.gameSettings;
                            if (gamePrefs.isTempRom) {
                                ConfigFile recordConf = new ConfigFile(gamePrefs.autoSaveConfigPath);
                                int diskIndex = FileUtil.parseIntOr(
                                        recordConf.getValue("disk", "last_index"), 0);
                                if (diskIndex < gamePack.diskCount) {
                                    recordConf.put("disk", "resume_index", "" + diskIndex);
                                    recordConf.save();
                                }
                            }
                        }
                        // This is the same native call the else branch below makes when no state
                        // save is requested, so both paths meet here after the save step.
                        EmuFunctionJni.CB187F8DC4EAECD69EE8E614F6C42FBAEE();
                    }
                    if (state == CB_SIGNAL_GROUP_STATE && saveResult == CB_EMU_STATE_EXIT) {
                        Extractor.clearEmuThreadResponseTimer();
                        Extractor.setOnStateCallbackListener(null);
                        if (coreRegistry.getSelectedLicense() == 1) {
                            Extractor.mAppData.commitPreferences();
                            Extractor.mUserPrefs.commitPrefs();
                            System.exit(0);
                        } else {
                            Extractor.waitEmuThreadExit();
                        }
                    }
                }
            });
            // When the native status already reports STOP, there is nothing to save, so the method
            // goes straight to exit or the join task and returns.
            boolean isEmuStopped = (EmuFunctionJni.CB34A9927F3069B68F4192CEBC7948536B() == Extractor.CB_EMU_STATE_STOP);
            if (isEmuStopped) {
                if (coreRegistry.getSelectedLicense() == 1) {
                    Extractor.mAppData.commitPreferences();
                    Extractor.mUserPrefs.commitPrefs();
                    System.exit(0);
                } else {
                    Extractor.waitEmuThreadExit();
                }
                return;
            }
            // The same native call that pauseEmulator makes as its second step.
            EmuFunctionJni.CB5C1D07A997BF3CB73C4DAF9A7623221F();
            // A state save to stateFilePath is requested only when backups are disabled for the
            // selected core and the game is not in the system menu; its result arrives later as
            // the COMMAND/SAVE callback. Otherwise the saving result is reset to 0 and the native
            // step that follows the save is called directly.
            if (coreRegistry.isSelectedBackupDisabled() && !Extractor.mGameActivity.isSystemMenu) {
                EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(Extractor.mUserPrefs.stateFilePath, true);
            } else {
                cbEmuSavingResult = 0;
                EmuFunctionJni.CB187F8DC4EAECD69EE8E614F6C42FBAEE();
            }
            // One timer covers the wait for the first callback; each later callback clears and
            // re-arms it.
            Extractor.setEmuThreadResponseTimer();
        }
    }

    /**
     * Hands the native core what it needs before a run: the player name (only when non-empty), one
     * directory per CB_ID_DIR id, the selected core's release year and mapper type, video
     * settings, start-up delays and cheat settings. It reads mUserPrefs, mAppData and
     * mGameActivity, so those must be set first, as globalsRefresh does.
     */
    public static void emuContextInit(GameActivity context) {
        CoreRegistry coreRegistry = CoreRegistry.getInstance();
        String romPath = context.romPath;
        // The ROM directory is the ROM file's parent; a bare file name yields null here.
        String dirPath = new File(romPath).getParent();

        String playerName = Extractor.mUserPrefs.getUserName();
        if (!TextUtils.isEmpty(playerName)) {
            EmuFunctionJni.CBD224DDD17C2F91FD540C9E0A1EBCCBF4(playerName);
        }

        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_STORAGE, mAppData.dataParentPath, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_APK, mAppData.sourceDir, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_LIB, mAppData.nativeLibDir, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_APP, mAppData.baseDataPath, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_DATA, mAppData.dataDir, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_CONFIG, mAppData.configDir, false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_PLUGIN, AppData.getPluginLibDir(context, coreRegistry.isSelectedExtendedImages()), false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_ROM, dirPath, false);
        // STATE is the only directory registered with the third argument true.
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_STATE, mUserPrefs.internalSaveDir, true);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_ROM_DATA, coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "data",
                        false), false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_BIOS, coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "bios",
                        false), false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_SCREEN, coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "screenshots",
                        false), false);
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_TEMP, coreRegistry.getTempDirectory(mGameActivity), false);
        // PATCH shares the per-core data subdirectory with ROM_DATA.
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_PATCH, coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "data",
                        false), false);
        // Falls back to the data subdirectory when no cheats subdirectory path comes back.
        String cheatDirPath = coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "cheats", false);
        if (cheatDirPath == null) {
            cheatDirPath = coreRegistry.getSelectedSubDirectoryOrCreate(mGameActivity, "data", false);
        }
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_CHEATS, cheatDirPath, false);

        // Both values stay 0 when no core is selected. They go to two native calls, the second
        // with two leading zeros.
        int year = 0;
        int flashRam = 0;
        RomInfo romInfo = coreRegistry.getSelectedCore();
        if (romInfo != null) {
            year = romInfo.getReleaseYear();
            flashRam = romInfo.getMapperType();
        }
        EmuFunctionJni.CB155CADFF2F0E90DEF6D6AD6F1C6C4817(year, flashRam);
        EmuFunctionJni.CBFAECD525AFA4A9E451675EA7CBB64BB9(0, 0, year, flashRam);

        EmuFunctionJni.CB4C858B9B7B210BF2CDECB3E7EB98179A(mUserPrefs.videoResolution);
        EmuFunctionJni.CB9436D619596D3FBBBC323FFF4F8092B6(mUserPrefs.videoPosition);
        EmuFunctionJni.CB9040672D220BFF24AEF0E68FAF6F9105(mUserPrefs.videoFilter);

        int delayFrames = coreRegistry.getSelectedDelayFrame();
        // A restart skips the start-up delay in seconds but keeps the frame delay.
        int delaySeconds = sIsRestarting ? 0 : coreRegistry.getSelectedDelaySeconds();
        EmuFunctionJni.CB583ECDA68F4EC22119BF830BAB70374B(delayFrames);
        EmuFunctionJni.CBF617F28E6967A6348A962EB46427303A(delaySeconds);

        // Cheat settings reach the core only when PrefsLoader returns them; a null title is sent
        // as an empty string.
        int isApply = mUserPrefs.isApplyCheats() ? 1 : 0;
        ConfigState cheatCfg = PrefsLoader.getCheatSettings();
        if (cheatCfg != null) {
            String gameTitle = cheatCfg.getTitle();
            String cheatTitle = gameTitle != null ? gameTitle : "";
            EmuFunctionJni.CBAB83334349A82525347BC4605C2473FB(isApply, cheatCfg.getMode(), mUserPrefs.autoSavePath, cheatTitle);
        }
    }

    /**
     * True when the native check returns any non-zero value.
     */
    public static boolean checkFullVersionState() {
        return EmuFunctionJni.CB3C9A223CA17A63F0D3E00612FDA159A7() != 0;
    }

    /**
     * Removing a listener does not turn FPS reporting off; only clearOnFpsChangedListener does
     * that, by sending mode 0.
     */
    public static void removeOnFpsChangedListener(FpsListener listener) {
        synchronized (sFpsListeners) {
            sFpsListeners.remove(listener);
        }
    }

    public static void clearOnFpsChangedListener() {
        synchronized (sFpsListeners) {
            sFpsListeners.clear();
        }
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.FPSEnabled(0);
        } else {
            EmuFunctionJni.cbFPSEnabled(0);
        }
    }

    /**
     * Null and already registered listeners are ignored, and in that case the mode is not sent
     * again. A newly added listener sends its mode to whichever core API is selected.
     */
    public static void addOnFpsChangedListener(FpsListener listener, int mode) {
        synchronized (sFpsListeners) {
            if (listener != null) {
                if (!sFpsListeners.contains(listener)) {
                    sFpsListeners.add(listener);
                    if (CoreRegistry.getInstance().isSelectedN64()) {
                        EmuFunctionJni.FPSEnabled(mode);
                    } else {
                        EmuFunctionJni.cbFPSEnabled(mode);
                    }
                }
            }
        }
    }

    public static void setOnRenderSizeChangedListener(RenderSizeListener listener) {
        synchronized (sRenderSizeChangedLock) {
            sRenderSizeChangedListener = listener;
        }
    }

    public static void setOnEmuPauseCallbackListener(EmuPauseCallback callback) {
        synchronized (sEmuPauseCallbackLock) {
            sEmuPauseCallbackListener = callback;
        }
    }

    /**
     * Fills a 16-byte buffer from native code and parses its text as a decimal integer into
     * EmuFunctionJni.logicData.
     */
    public static void actionTrigger() {
        byte[] littleFile = new byte[16];
        EmuFunctionJni.CB94E89ABDEB97E31F41DCAF7DFF5DD11C(littleFile);
        EmuFunctionJni.logicData = Integer.parseInt(new String(littleFile));
    }

    /**
     * Thin wrappers over native video engine calls; they return the native status code unchanged.
     */
    public static int cbCleanVideoEngine() {
        return EmuFunctionJni.CBDF0715DF51B2C3761E69722E2AFE8F63();
    }

    public static int cbCloseVideoEngine() {
        return EmuFunctionJni.CB45E0EA2EC33409CC6874CAD7E2ED4936();
    }

    public static int cbInitVideoEngine(int width, int height) {
        return EmuFunctionJni.CB6F49115A061FA2F35C044330C8B11AA5(width, height);
    }

    public static void cbInitInterface() {
        EmuFunctionJni.CBFB66A42A2419B3455ECAB462D8647C42();
    }

    public static void cbShutdownInterface() {
        EmuFunctionJni.CBDA31B87E7BB384237DBF158BD5B40D74();
    }

    public static void setOnMessageCallbackListener(MessageCallback callback) {
        synchronized (sMessageCallbackLock) {
            sMessageCallbackListener = callback;
        }
    }

    public static GameActivity getGameActivity() {
        return mGameActivity;
    }

    /**
     * Installs a new session. It stores the activity, surface and overlay, creates AppData and
     * AppSettings when null is passed, resets the pause flag and pause listener, and passes the
     * surface, activity and resample quality to native code. With refreshPrefs it also runs
     * emuContextInit, which depends on the fields set above.
     */
    public static void globalsRefresh(GameActivity callerActivity,
                SurfaceView surface, GameOverlay overlay, AppData appData, AppSettings prefs,
                boolean refreshPrefs) {
        Extractor.mGameActivity = callerActivity;
        Extractor.mSurface = surface;
        Extractor.mOverlay = overlay;
        if (appData == null) {
            appData = new AppData(Extractor.mGameActivity);
        }
        AppSettings userPrefs = prefs != null ? prefs : new AppSettings(Extractor.mGameActivity, appData);
        Extractor.mAppData = appData;
        Extractor.mUserPrefs = userPrefs;
        Extractor.sEmuPauseCallbackListener = null;
        Extractor.isEmuPause = false;
        EmuFunctionJni.setNativeSurface(surface);
        EmuFunctionJni.cbSetNativeContext(callerActivity);
        EmuFunctionJni.CBA2EDF596CC19A73C096B46027B264FC2(Extractor.mUserPrefs.audioResampleQuality);
        if (refreshPrefs) {
            Extractor.emuContextInit(callerActivity);
        }
    }

    /**
     * Drops every session reference, so isGameRunning becomes false and startupEmulator may start
     * again. It neither stops the thread nor clears any listener.
     */
    public static void clearGameState() {
        Extractor.sCoreThread = null;
        Extractor.mGameActivity = null;
        Extractor.mSurface = null;
        Extractor.mOverlay = null;
        Extractor.mAppData = null;
        Extractor.mUserPrefs = null;
        Extractor.sAudioTrack = null;
    }

    public static Thread getNativeThread() {
        return Extractor.sCoreThread;
    }

    public static StateCallback getOnStateCallbackListener() {
        synchronized (sStateCallbackLock) {
            return sStateCallbackListener;
        }
    }

    public static void setOnStateCallbackListener(StateCallback listener) {
        synchronized (sStateCallbackLock) {
            sStateCallbackListener = listener;
        }
    }

    /**
     * Window and surface calls pick the N64 API or the other native API by the core selected at
     * the time of the call.
     */
    public static void setEmulatorWindow(Object win) {
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.setNativeWindow(win);
        } else {
            EmuFunctionJni.cbSetNativeWindow(win);
        }
    }

    /**
     * Result of the last native run call. It is 0 while a non-N64 run is in progress, because it
     * is reset just before that call.
     */
    public static int cbGetEmuStatus() {
        return Extractor.cbEmuRunResult;
    }

    public static boolean isCbEmuStartupFail() {
        return Extractor.isCbEmuSelfExit;
    }

    public static void setCbEmuStartupFail(boolean state) {
        Extractor.isCbEmuSelfExit = state;
    }

    public static void unsetEmulatorWindow() {
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.unsetNativeWindow();
        } else {
            EmuFunctionJni.cbUnsetNativeWindow();
        }
    }

    public static void destroyEmulatorSurface() {
        if (CoreRegistry.getInstance().isSelectedN64()) {
            EmuFunctionJni.emuDestroySurface();
        } else {
            EmuFunctionJni.cbEmuDestroySurface();
        }
    }

    /**
     * Blocks the calling thread until a callback with the given group arrives. It takes over the
     * state listener slot and arms the kill timer, so a core that never sends the group ends the
     * process after EMU_THREAD_RESP_TIMEOUT. The loop rechecks done after each wake-up, and an
     * interrupt ends the wait early without the signal.
     */
    public static void waitForEmuAction(final int waitGroup) {
        final Object lock = new Object();
        final boolean[] done = {false};
        Extractor.setOnStateCallbackListener(new StateCallback() {
            @Override
            public void onStateChanged(int group, int subCode, int data) {
                if (group == waitGroup) {
                    // The listener and timer are cleared before waking the waiter, so a later
                    // signal cannot notify again or kill the process.
                    Extractor.setOnStateCallbackListener(null);
                    Extractor.clearEmuThreadResponseTimer();
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });
        Extractor.setEmuThreadResponseTimer();
        synchronized (lock) {
            try {
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Like waitForEmuAction, but it matches group 1 with the expected sub-code, or group 64, so
     * the wait also ends when the core stops before reaching the state.
     */
    public static void waitForEmuState(final int expectedEmuState) {
        final Object lock = new Object();
        final boolean[] done = {false};
        Extractor.setOnStateCallbackListener(new StateCallback() {
            @Override
            public void onStateChanged(int group, int subCode, int data) {
                if (group == 1 && subCode == expectedEmuState) {
                    Extractor.setOnStateCallbackListener(null);
                    Extractor.clearEmuThreadResponseTimer();
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                } else if (group == 64) {
                    // 64 is sent once the core thread has returned
                    Extractor.setOnStateCallbackListener(null);
                    Extractor.clearEmuThreadResponseTimer();
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });
        Extractor.setEmuThreadResponseTimer();
        synchronized (lock) {
            try {
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Variant for the non-N64 groups. It ends on the expected group and sub-code, or on
     * STATE/EXIT, which also sets isCbEmuSelfExit, so callers can see through isCbEmuStartupFail
     * that the core quit instead of reaching the state.
     */
    public static void waitForEmuState(final int expectedGroup, final int expectedEmuState) {
        final Object lock = new Object();
        final boolean[] done = {false};
        Extractor.setOnStateCallbackListener(new StateCallback() {
            @Override
            public void onStateChanged(int group, int subCode, int data) {
                if (group == expectedGroup && subCode == expectedEmuState) {
                    Extractor.setOnStateCallbackListener(null);
                    Extractor.clearEmuThreadResponseTimer();
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                } else if (group == CB_SIGNAL_GROUP_STATE
                        && subCode == CB_EMU_STATE_EXIT) {
                    Extractor.isCbEmuSelfExit = true;
                    Extractor.clearEmuThreadResponseTimer();
                    Extractor.setOnStateCallbackListener(null);
                    synchronized (lock) {
                        done[0] = true;
                        lock.notify();
                    }
                }
            }
        });
        Extractor.setEmuThreadResponseTimer();
        synchronized (lock) {
            try {
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * True from startupEmulator until clearGameState, even after the core thread has finished.
     */
    public static boolean isGameRunning() {
        return Extractor.sCoreThread != null;
    }

    public static boolean isEmuPause() {
        return Extractor.isEmuPause;
    }

    public static boolean isGameLoadingDone() {
        return Extractor.mIsGameLoadingDone;
    }

    public static void setGameLoadingDone(boolean isDone) {
        Extractor.mIsGameLoadingDone = isDone;
    }

    /**
     * Any non-zero menu-setting code counts as set.
     */
    public static boolean isEmuSettingHackClose() {
        return mSettingHackCloseMethod != 0;
    }

    public static boolean isEmuSettingHackOpen() {
        return mSettingHackOpenMethod != 0;
    }

    public static boolean isEmuShuttingDown() {
        return Extractor.mIsCoreShuttingDown;
    }

    /**
     * Cheat options are kept only for a restart; a first start always runs without them.
     */
    public static void setStartupMode(String cheatOptions, boolean isRestarting) {
        if (cheatOptions != null && isRestarting) {
            Extractor.sCheatOptions = cheatOptions;
        } else {
            Extractor.sCheatOptions = null;
        }
        Extractor.sIsRestarting = isRestarting;
    }

    /**
     * Rotates auto-save copies before a new save. With autoSaveNum 2, the current state file and
     * its .png become slot 1; with 3, the existing slot 1 is first copied to slot 2, so the older
     * copy moves before it is overwritten. For example, with stateFilePath s: s1 goes to s2 and
     * s1.png to s2.png, then s to s1 and s.png to s1.png. Returns false for fewer than 2 slots, a
     * missing state file or a copy error.
     */
    public static boolean backupGameAutoSave() {
        if (Extractor.mUserPrefs.autoSaveNum < 2) {
            return false;
        }
        File stateFile = new File(Extractor.mUserPrefs.stateFilePath);
        File confFile = new File(Extractor.mUserPrefs.stateFilePath + ".png");
        if (!stateFile.exists()) {
            return false;
        }
        try {
            File confBackFile = new File(Extractor.mUserPrefs.stateFilePath + "1");
            File confBackFile1 = new File(Extractor.mUserPrefs.stateFilePath + "1.png");
            if (Extractor.mUserPrefs.autoSaveNum == 3 && confBackFile.exists()) {
                File confBackFile2 = new File(Extractor.mUserPrefs.stateFilePath + "2");
                File confBackFile3 = new File(Extractor.mUserPrefs.stateFilePath + "2.png");
                FileUtils.copyFile(confBackFile, confBackFile2);
                // A missing screenshot deletes the target image, so a slot never keeps a picture
                // from an older save.
                if (confBackFile1.exists()) {
                    FileUtils.copyFile(confBackFile1, confBackFile3);
                } else {
                    confBackFile3.delete();
                }
            }
            FileUtils.copyFile(stateFile, confBackFile);
            if (confFile.exists()) {
                FileUtils.copyFile(confFile, confBackFile1);
            } else {
                confBackFile1.delete();
            }
        } catch (Exception fe) {
            fe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the audio-enabled flag, the per-channel volume flag and the volume to native code;
     * returns true when native returns 0.
     */
    public static boolean setAudioVolumeInfo() {
        AppSettings userPrefs = Extractor.mUserPrefs;
        return EmuFunctionJni.CB1CE49456F61375C166FD1FC636715F5D(
                userPrefs.gameAudioEnabled ? 1 : 0, userPrefs.chanVolAdjustable ? 1 : 0, userPrefs.audioVolumes) == 0;
    }

    /**
     * Requires the audio settings permission, and the N64 core reports success without any native
     * call. The volume is the native base value scaled by the user's percentage and rounded; for
     * example, 80 * 50 / 100 = 40.
     */
    public static boolean setStereoVolume() {
        if (!Extractor.mAppData.hasAudioSettingsPermission) {
            return false;
        }
        if (CoreRegistry.getInstance().isSelectedN64()) {
            return true;
        }
        EmuFunctionJni.CB56375C713241CC19C6F476EAD4B99F8B();
        float volume = (float) EmuFunctionJni.CB14DBDC05D9167C03E81126CF1328B285() * Extractor.mUserPrefs.audioVolumes / 100.0f;
        int result = EmuFunctionJni.CBE46EA8E55C2B8D06F42B0407C77680EE(Math.round(volume));
        return result == 0;
    }

    /**
     * Tells the core the device's output sample rate and buffer size. Defaults are 44100 Hz and
     * 128 frames. When AppData reports Jelly Bean MR1 or later and an activity exists, it asks
     * AudioManager instead, and any missing or unparsable property becomes 0 and then falls back
     * to the default.
     */
    public static boolean setAudioSummary() {
        int sysRate = 44100;
        int preSize = 128;
        if (AppData.isJellyBeanMr1OrLater) {
            Activity act = Extractor.mGameActivity;
            if (act != null) {
                AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                try {
                    preSize = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
                } catch(Exception e) {
                    e.printStackTrace();
                    preSize = 0;
                }
                try {
                    sysRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                } catch(Exception e) {
                    e.printStackTrace();
                    sysRate = 0;
                }
            }
        }
        if (preSize == 0) {
            preSize = 128;
        }
        if (sysRate == 0) {
            sysRate = 44100;
        }
        int isAudioOn = Extractor.mUserPrefs.gameAudioEnabled ? 1 : 0;
        return EmuFunctionJni.CBD0FDAACC18FE9C39BCC9EFB70EDE4729(
                isAudioOn, 0,
                sysRate, preSize,
                Extractor.mUserPrefs.chanVolAdjustable ? 1 : 0,
                Extractor.mUserPrefs.audioVolumes) == 0;
    }

    /**
     * Registers only the plugin directory again, using the same rule as emuContextInit.
     */
    public static void setPluginAttachPath(Context context) {
        EmuFunctionJni.CB4E7855833AA8DA8D2A734F8C96E3DBA4(
                CB_ID_DIR_PLUGIN,
                AppData.getPluginLibDir(context, CoreRegistry.getInstance().isSelectedExtendedImages()),
                false);
    }

    /**
     * When reverb is enabled, the per-core preset index is applied and reverb switched on, or
     * reverb is switched off for a negative index. When reverb is disabled, it is switched off
     * only if the app has the audio settings permission. Returns false on any native error or
     * missing permission.
     */
    public static boolean setAudioReverb() {
        if (Extractor.mUserPrefs.audioReverbEnabled) {
            int presetIndex = Extractor.mUserPrefs.getAudioReverb(CoreRegistry.getInstance().getSelectedIndex());
            int result;
            if (presetIndex >= 0) {
                if (EmuFunctionJni.CB3D67E6BFFEDFC36E00BB4BF5BA94F825(presetIndex) != 0) {
                    Logger.log("CBLOG_ERROR", "Audio Reverb setting error, reverb=" + presetIndex);
                    return false;
                }
                result = EmuFunctionJni.CBB04FCFD42142017960D3BBDF493C9FD7(true);
            } else {
                result = EmuFunctionJni.CBB04FCFD42142017960D3BBDF493C9FD7(false);
            }
            if (result != 0) {
                Log.e("APP_JAVA", "Audio Reverb enabled error");
                return false;
            }
            return true;
        } else if (!Extractor.mAppData.hasAudioSettingsPermission) {
            return false;
        } else {
            if (EmuFunctionJni.CBB04FCFD42142017960D3BBDF493C9FD7(false) != 0) {
                Log.e("APP_JAVA", "Audio Reverb disabled error");
                return false;
            }
            return true;
        }
    }

    /**
     * Prefers the state file, then cheatFilePath, and returns the state path even when neither
     * exists.
     */
    private static String getLoadingAutoSavePath() {
        if (new File(Extractor.mUserPrefs.stateFilePath).exists()) {
            return Extractor.mUserPrefs.stateFilePath;
        }
        if (new File(Extractor.mUserPrefs.cheatFilePath).exists()) {
            return Extractor.mUserPrefs.cheatFilePath;
        }
        return Extractor.mUserPrefs.stateFilePath;
    }

    /**
     * Starts one core thread per session and returns at once while sCoreThread is still set. It
     * resets the shutdown and loading flags, stores the settings and sends the audio summary. The
     * N64 core then has its libraries loaded once and runs via emuStart; the others run via one
     * native call with a built argument list. Either run call blocks for the whole game.
     */
    public static void startupEmulator(final String libPath,
                               final String gameName,
                               final String diskImage, final int diskIndex,
                               final String subsystem,
                               final AppSettings appSettings, final ConfigHelper configHelper,
                               final boolean hackSettings, final boolean isEmuProcess) {
        if (Extractor.sCoreThread != null) {
            Logger.log("CBLOG_WARNING", "Game not finished, do nothing!");
            return;
        }
        Extractor.mSettingHackOpenMethod = hackSettings ? 1 : 0;
        Extractor.mIsCoreShuttingDown = false;
        Extractor.mIsGameLoadingDone = false;
        Extractor.mUserPrefs = appSettings;

        final CoreRegistry coreRegistry = CoreRegistry.getInstance();
        EmuFunctionJni.emuKeepInPause(false);

        setAudioSummary();

        if (coreRegistry.isSelectedN64()) {
            Extractor.loadN64Libraries(configHelper.libraryPath, Build.VERSION.SDK_INT);
            Extractor.isCbEmuSelfExit = false;
            Extractor.sCoreThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (configHelper.featureConfig.active) {
                        EmuFunctionJni.inputInit();
                        EmuFunctionJni.inputSetConfig(0,
                                Extractor.mUserPrefs.input1Active,
                                Extractor.mUserPrefs.getDefault2Int(1));
                        EmuFunctionJni.inputSetConfig(1,
                                Extractor.mUserPrefs.input2Active,
                                Extractor.mUserPrefs.getDefault2Int(2));
                        EmuFunctionJni.inputSetConfig(2,
                                Extractor.mUserPrefs.input3Active,
                                Extractor.mUserPrefs.getDefault2Int(3));
                        EmuFunctionJni.inputSetConfig(3,
                                Extractor.mUserPrefs.input4Active,
                                Extractor.mUserPrefs.getDefault2Int(4));
                    }
                    // The argument list follows command-line form: a program name, then option
                    // pairs, with libPath always last.
                    ArrayList<String> argList = new ArrayList<String>();
                    argList.add("mupen64plus");
                    argList.add("--corelib");
                    argList.add(configHelper.coreLibPath);
                    argList.add("--configdir");
                    argList.add(configHelper.configDir);
                    // A restart does not load the auto-save again.
                    if (!Extractor.sIsRestarting) {
                        argList.add("--savestate");
                        argList.add(Extractor.getLoadingAutoSavePath());
                    }
                    if (!configHelper.speedLimit) {
                        argList.add("--nospeedlimit");
                    }
                    if (Extractor.sCheatOptions != null) {
                        argList.add("--cheats");
                        argList.add(Extractor.sCheatOptions);
                    }
                    argList.add(libPath);
                    Extractor.attachN64FrontendLib();
                    // Blocks until the N64 core returns; the result is kept for cbGetEmuStatus.
                    Extractor.cbEmuRunResult = EmuFunctionJni.emuStart(configHelper.emuWidth, configHelper.emuHeight, argList.toArray());
                    StateCallback sListener = Extractor.getOnStateCallbackListener();
                    if (sListener != null) {
                        sListener.onStateChanged(64, 1, 0);
                    }
                    // A requested shutdown with result 0 leaves finishing to the shutdown path.
                    // Anything else counts as the core exiting by itself: license 1 ends the
                    // process, and otherwise the activity finishes with result -10 and
                    // key_coreResult.
                    if (!Extractor.mIsCoreShuttingDown || Extractor.cbEmuRunResult > 0) {
                        Extractor.isCbEmuSelfExit = true;
                        if (coreRegistry.getSelectedLicense() == 1) {
                            Extractor.mAppData.commitPreferences();
                            Extractor.mUserPrefs.commitPrefs();
                            System.exit(0);
                        }
                        Intent backHome = new Intent();
                        backHome.putExtra("key_coreResult", Extractor.cbEmuRunResult);
                        Extractor.mGameActivity.setResult(-10, backHome);
                        Extractor.mGameActivity.finish();
                    }
                }
            }, "CoreThread");
            Extractor.sCoreThread.start();
            // This runs right after start, so isCbEmuSelfExit is true here only if the new thread
            // has already reached its exit handling.
            if (!Extractor.sIsRestarting && !Extractor.isCbEmuSelfExit && !hackSettings) {
                Extractor.sIsRestarting = false;
                Messages.showFormattedToast(Extractor.mGameActivity, R.string.toast_loadingSession);
            }
            // The core is resumed from this thread unless it has already exited.
            if (!Extractor.isCbEmuSelfExit) {
                Extractor.resumeEmulator();
            }
        } else {
            Extractor.isCbEmuSelfExit = false;
            Extractor.sCoreThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Before building its arguments, the thread passes to native code, in this
                    // order: base size, video rectangle, four input ports with their flags and
                    // memory limit, and audio resampling settings.
                    EmuFunctionJni.CB5B32799E886D299D32881D873201EE56(0);
                    EmuFunctionJni.CB77BFA933E8446B49326149F9EA7A3DAB(
                            Extractor.mUserPrefs.baseWidth,
                            Extractor.mUserPrefs.baseHeight);
                    EmuFunctionJni.CBD87D9F3128FB9A64D38067AED7730630(
                            Extractor.mUserPrefs.videoX, Extractor.mUserPrefs.videoY,
                            Extractor.mUserPrefs.videoWidth, Extractor.mUserPrefs.videoHeight);
                    EmuFunctionJni.CB7CB8FB8A1C57B6377B4099E140A937F8(0,
                            Extractor.mUserPrefs.input1Active,
                            Extractor.mUserPrefs.getInputFlags(1),
                            coreRegistry.getSelectedMemoryLimit()
                    );
                    EmuFunctionJni.CB7CB8FB8A1C57B6377B4099E140A937F8(1,
                            Extractor.mUserPrefs.input2Active,
                            Extractor.mUserPrefs.getInputFlags(2),
                            coreRegistry.getSelectedMemoryLimit()
                    );
                    EmuFunctionJni.CB7CB8FB8A1C57B6377B4099E140A937F8(2,
                            Extractor.mUserPrefs.input3Active,
                            Extractor.mUserPrefs.getInputFlags(3),
                            coreRegistry.getSelectedMemoryLimit()
                    );
                    EmuFunctionJni.CB7CB8FB8A1C57B6377B4099E140A937F8(3,
                            Extractor.mUserPrefs.input4Active,
                            Extractor.mUserPrefs.getInputFlags(4),
                            coreRegistry.getSelectedMemoryLimit()
                    );
                    EmuFunctionJni.CB5C4C64AA7D9E4CDEF250CEF971414845(
                            Extractor.mUserPrefs.audioTurboResampleEnabled,
                            Extractor.mUserPrefs.audioResampleQuality
                    );

                    // Turn the core's option preferences into "--key value" arguments
                    AppSettings userPrefs = Extractor.mUserPrefs;
                    // prefValues is cleared and refilled on each start, so it holds only this
                    // session's values.
                    PrefsLoader.prefValues.clear();
                    String value = null;
                    for (String key : PrefsLoader.prefTypes.keySet()) {
                        String prefKey = PrefsLoader.prefKey(key);
                        String type = PrefsLoader.prefTypes.get(key);
                        // Each type string decides how the stored preference is read and turned
                        // into text; int and boolean use the defaults 0 and false.
                        if (type.equals("int")) {
                            value = "" + userPrefs.getSafeInt(prefKey, 0);
                        } else if (type.equals("boolean")) {
                            value = "" + userPrefs.getBooleanPref(prefKey, false);
                        } else if (type.equals("String")) {
                            value = userPrefs.getStringSafe(prefKey, "");
                        } else if (type.equals("float")) {
                            float floatValue = 0.0f;
                            try {
                                // A ClassCastException from a preference stored under another type
                                // leaves 0.0.
                                floatValue = userPrefs.prefs.getFloat(prefKey, 0.0f);
                            } catch (ClassCastException cce) {
                            }
                            value = "" + floatValue;
                        } else if (type.startsWith("int|")) {
                            int scale = FileUtil.parseIntOr(type.substring(4), 1);
                            float scaled = (float) userPrefs.getSafeInt(prefKey, 0) / scale;
                            value = String.format("%." + (scale / 10) + "f", scaled);
                        }
                        if (value != null) {
                            PrefsLoader.prefValues.put(key, value);
                        }
                    }
                    HashMap<String, String> values = PrefsLoader.prefValues;
                    ArrayList<String> argList = new ArrayList<>();
                    argList.add(coreRegistry.getSelectedName());
                    if (values.size() > 0) {
                        // HashMap order is unspecified, so the option pairs may appear in any
                        // order, but each key stays next to its value.
                        for (String key : values.keySet()) {
                            argList.add("--" + key);
                            argList.add(values.get(key));
                        }
                    }
                    argList.add("--configdir");
                    argList.add(Extractor.mAppData.dataDir);
                    if (!Extractor.sIsRestarting) {
                        argList.add("--savestate");
                        argList.add(getLoadingAutoSavePath());
                    }
                    if (gameName != null) {
                        argList.add("--gameName");
                        argList.add(gameName);
                    }
                    if (subsystem != null) {
                        argList.add("--subsystem");
                        argList.add(subsystem);
                    }
                    // The disk options are added only as a pair, and only for a non-zero disk
                    // index.
                    if (diskImage != null && diskIndex != 0) {
                        argList.add("--initDiskImage");
                        argList.add(diskImage);
                        argList.add("--initDiskIndex");
                        argList.add(diskIndex + "");
                    }
                    int gameSpeed = Extractor.mGameActivity.gameSpeed;
                    // A speed of 0 means no --gamespeed option.
                    if (gameSpeed != 0) {
                        argList.add("--gamespeed");
                        argList.add(gameSpeed + "");
                    }

                    if (coreRegistry.getSelectedCore().hasSave) {
                        argList.add("--simd");
                    }
                    if (Extractor.mGameActivity.isSystemMenu) {
                        argList.add("--systemMenu");
                    }
                    if (Extractor.mUserPrefs.stateCompress) {
                        argList.add("--stateZip");
                    }
                    if (isEmuProcess) {
                        argList.add("--process");
                    }
                    if (coreRegistry.isSelectedExtendedImages()) {
                        argList.add("--external");
                    }
                    if (Extractor.sCheatOptions != null) {
                        argList.add("--cheats");
                        argList.add(Extractor.sCheatOptions);
                    }
                    // --renderBuf, then --corelib with the plugin name, then libPath always close
                    // the list.
                    argList.add("--renderBuf");
                    argList.add("--corelib");
                    argList.add(coreRegistry.getSelectedPluginName());
                    argList.add(libPath);
                    // Reset first, so cbGetEmuStatus reports 0 while the blocking run call is
                    // active.
                    Extractor.cbEmuRunResult = 0;
                    Extractor.cbEmuRunResult = EmuFunctionJni.CB91B446AAB7085DAB7DB8482768582075(argList.toArray());
                    // Same exit rule as the N64 branch, but it also sets the shutdown flag and
                    // logs whether the run ended with an error code or as a clean self exit.
                    if (!Extractor.mIsCoreShuttingDown || Extractor.cbEmuRunResult > 0) {
                        Extractor.isCbEmuSelfExit = true;
                        Extractor.mIsCoreShuttingDown = true;
                        if (Extractor.cbEmuRunResult != 0) {
                            Logger.log("CBLOG_ERROR", "Emulator startup fail!, error code = " + Extractor.cbEmuRunResult);
                        } else {
                            Logger.log("CBLOG_WARNING", "Emulator Self Exit!");
                        }
                        if (coreRegistry.getSelectedLicense() == 1) {
                            Extractor.mAppData.commitPreferences();
                            Extractor.mUserPrefs.commitPrefs();
                            System.exit(0);
                        }
                        Intent backHome = new Intent();
                        backHome.putExtra("key_coreResult", Extractor.cbEmuRunResult);
                        Extractor.mGameActivity.setResult(-10, backHome);
                        Extractor.mGameActivity.finish();
                    }
                }
            }, "CoreThread");
            Extractor.sCoreThread.start();
        }
    }

    /**
     * Moves the current game path to the front of the selected core's recent queue, removing any
     * earlier copy so the path appears once. Returns false for null settings or an empty path.
     */
    public static boolean updateRecent(AppSettings appSettings) {
        if (appSettings == null) return false;
        ArrayDeque<String> recent = appSettings.getSaveSlotQueue(appSettings.emuCoreIndex);
        String item = appSettings.currentGamePath;
        if (TextUtils.isEmpty(item)) {
            return false;
        }
        if (recent.contains(item)) {
            recent.remove(item);
        }
        try {
            recent.offerFirst(item);
        } catch(NullPointerException npe) {}
        appSettings.setSlotQueue(appSettings.emuCoreIndex, recent);
        return true;
    }

    /**
     * The flag is set before the native load, and the SDK version is passed through to it.
     */
    public static void loadN64Libraries(String libPath, int sdkVersion) {
        if (!Extractor.mLibrariesLoaded) {
            Extractor.mLibrariesLoaded = true;
            EmuFunctionJni.loadLibraries(libPath, sdkVersion);
        }
    }

    /**
     * Passes the selected plugin name; the N64 core thread calls this just before emuStart.
     */
    public static void attachN64FrontendLib() {
        EmuFunctionJni.CB823533AC4B3A86FD46939FAA5CEC79AB(CoreRegistry.getInstance().getSelectedPluginName());
    }

    public static void detachN64FrontendLib() {
        EmuFunctionJni.CBCBA4EF99C52E784567A0886EAAC178C9();
    }

    public static void unloadN64Libraries() {
        if (Extractor.mLibrariesLoaded) {
            Extractor.mLibrariesLoaded = false;
            EmuFunctionJni.unloadLibraries();
        }
    }

    /**
     * Final step of a normal shutdown, started by waitEmuThreadExit. The background part waits up
     * to EMU_THREAD_EXIT_TIMEOUT for the core thread. onPostExecute then runs on the main thread
     * and either kills the process or finishes the activity with RESULT_OK (-1) and an Intent
     * describing the session.
     */
    public static class EmuShutdownTask extends AsyncTask<Void, Void, Integer> {
        public EmuShutdownTask() {}

        @Override
        public void onPreExecute() {
        }

        @Override
        public Integer doInBackground(Void... dummy) {
            int result = 0;
            // A null thread counts as already exited. An interrupted or rejected join falls
            // through to the isAlive check.
            if (Extractor.sCoreThread != null) {
                try {
                    Extractor.sCoreThread.join(Extractor.EMU_THREAD_EXIT_TIMEOUT);
                } catch (InterruptedException value) {
                } catch (IllegalArgumentException pe) {
                }
                // A result of -1 tells onPostExecute to call killEmulator instead of finishing
                // normally.
                if (Extractor.sCoreThread.isAlive()) {
                    Logger.log("CBLOG_ERROR", "EMU thread join timeout, kill it...");
                    result = -1;
                }
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Void... values) {}

        @Override
        public void onPostExecute(Integer result) {
            if (result != 0) {
                Extractor.killEmulator();
            } else {
                // key_coreResult carries the save error code. A system-menu session only flags
                // itself, while a menu-setting close also passes the menu state, the speed and a
                // game status, which is created empty if missing.
                Intent backHome = new Intent();
                backHome.putExtra("key_coreResult", Extractor.cbEmuSavingResult);
                if (Extractor.mGameActivity.isSystemMenu) {
                    backHome.putExtra("key_coreSystemMenu", true);
                } else if (Extractor.mSettingHackCloseMethod != 0) {
                    backHome.putExtra("key_coreSettings", Extractor.mSettingHackCloseMethod);
                    backHome.putExtra("key_coreMenuState",
                            Extractor.mGameActivity.gameMenuHelper.encodeState());
                    backHome.putExtra("key_coreGameSpeed", Extractor.mGameActivity.gameSpeed);
                    if (Extractor.mGameActivity.gameStatus == null) {
                        Extractor.mGameActivity.gameStatus =
                                new GameActivity.GameStatus();
                    }
                    backHome.putExtra("gameContextStatus", Extractor.mGameActivity.gameStatus);
                }
                backHome.putExtra("key_coreImageChanged", Extractor.mGameActivity.diskReplaceChanged);
                backHome.putExtra(ExtraKeys.currentPlayItemKey, Extractor.mGameActivity.gameEntry);
                Extractor.mGameActivity.setResult(-1, backHome);
                Extractor.mGameActivity.finish();
            }
        }
    }

    /**
     * Single-slot callback for native progress. type is the signal group, data the sub-code, and
     * param extra data such as the save error code.
     */
    public interface StateCallback {
        void onStateChanged(int type, int data, int param);
    }

    /**
     * Marker type with no methods; its setter only stores the instance.
     */
    public interface MessageCallback {
    }

    /**
     * Callbacks for extracting archive entries, whose parameters name offsets, size and CRC. This
     * class only stores the instance, via setOnExtractorCallbackListener.
     */
    public interface ExtractorCallback {
        int extractFile(String entryName, long zipWriteOffset,
                        long zipEntryOffset, String path, long zipFileSize, long fileCRC);

        String resolveEntryPath(String path);

        void reportExtractProgress(String segment, int paramInt1,
                                   int paramInt2, int paramInt3, int paramInt4);
    }

    public interface RenderSizeListener {
    }

    public interface EmuPauseCallback {
    }

    /**
     * Receives frame rate updates; registering one also turns on native FPS reporting.
     */
    public interface FpsListener {
        void onFpsChanged(int fps);
    }
}

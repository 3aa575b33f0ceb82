/*
 * Connects the Java emulator front end to its native libraries in both directions. When the class
 * is first initialised, the static block loads the shared libraries. The static Java methods are
 * callbacks that native code invokes, and the native declarations at the end are the calls Java
 * makes into native code. The callbacks share static state reached through Extractor: a single
 * sAudioTrack for PCM output, the sVibrators array, mGameActivity, mOverlay, mUserPrefs, and
 * listener fields that each have their own lock. Audio must be created by the audio-init callback
 * before the write and flush callbacks run, because those use sAudioTrack without a null check.
 * Work that touches the UI is posted to the activity's UI thread.
 */
package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceView;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import app.ui.Extractor;
import app.ui.ExtraKeys;
import app.core.CoreRegistry;
import app.files.ConfigFile;
import app.settings.AppData;
import app.gl.AbiUtils;
import app.ui2.Messages;
import app.core.touch.DeferredUpdate;
import app.core.touch.GamepadTouchHandler;
import app.input.controller.GenericMotionHandler;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@Keep
public class EmuFunctionJni extends Extractor {
    public static final String LOG_TAG = "APP_JAVA";
    public static final String LIB_TEST = "emu_test";

    /**
     * Only emuKeepInPause writes this flag and only isEmuKeepInPause reads it. Nothing else in
     * this class consults it.
     */
    private static boolean isEmuKeepInPause;
    /**
     * Set only by the single-string callback below, which parses a decimal string. For example,
     * "12" stores 12, and non-numeric text throws before the field changes.
     */
    public static int logicData;
    /**
     * Holds the 40-character hex string built from five 32-bit words. It stays null until the
     * five-word formatting callback has run at least once.
     */
    public static String plHeader;
    /**
     * Must be assigned before the header-building callback runs, because that callback reads it
     * together with two other static words at formatting time.
     */
    public static int plHeaderWord0;
    public static int p1;
    public static int p2;
    public static boolean ClassicBoy;
    /**
     * A one-shot target for the message callback, which shows one toast and then clears the field.
     * resFree clears it as well.
     */
    public static Activity msgActivity;
    /**
     * Starts as true, so isMenuPause reports a paused menu until setMenuPause changes it.
     */
    public static boolean menuPause = true;
    /**
     * The CPU family codes run from 0 to 6 as plain sequential values. They are separate from the
     * feature-bit constants below.
     */
    public static final long ANDROID_CPU_FAMILY_UNKNOWN = 0;
    public static final long ANDROID_CPU_FAMILY_ARM = 1;
    public static final long ANDROID_CPU_FAMILY_X86 = 2;
    public static final long ANDROID_CPU_FAMILY_MIPS = 3;
    public static final long ANDROID_CPU_FAMILY_ARM64 = 4;
    public static final long ANDROID_CPU_FAMILY_X86_64 = 5;
    public static final long ANDROID_CPU_FAMILY_MIPS64 = 6;
    /**
     * The feature constants are single bits (1, 2 and 4) meant to be tested with a bitwise AND
     * against a feature mask. The ARM and ARM64 sets each use their own mask.
     */
    public static final long ANDROID_CPU_ARM_FEATURE_ARMv7 = 1;
    public static final long ANDROID_CPU_ARM_FEATURE_NEON = 4;
    public static final long ANDROID_CPU_ARM64_FEATURE_ASIMD = 2;
    /**
     * These are the command codes that the disk-control callback switches on; the existing comment
     * inside that method gives each one's arguments. CB_DISK_TOTAL_NUM caps the index that
     * select-index will accept.
     */
    public static final int CB_DISK_REPLACE_IMAGE = 0;
    public static final int CB_DISK_SELECT_INDEX = 1;
    public static final int CB_DISK_ADD_IMAGE = 2;
    public static final int CB_DISK_ADD_LABEL = 3;
    public static final int CB_DISK_SET_COUNT = 4;
    public static final int CB_DISK_SET_INDEX = 5;
    public static final int CB_DISK_TOTAL_NUM = 8;
    /**
     * These are the message types that the toast callback maps to string resources. Any other
     * value shows nothing, but it still clears msgActivity.
     */
    public static final int MSG_IAB_SUCCESS = 1;
    public static final int MSG_IAB_FAIL = 2;
    public static final int MSG_FUNCTION_UNAVAILABLE = 3;
    public static final int MSG_FULL_VERSION = 4;
    public static final int MSG_SKU_CONSUME = 5;

    static {
        // These four libraries are loaded explicitly only on releases before JellyBean MR2.
        // Because they come first in this block, they are already loaded by the time the three
        // unconditional libraries below are loaded.
        if (!AppData.isJellyBeanMr2OrLater) {
            EmuFunctionJni.loadNativeLibName("ae-imports");
        }
        if (!AppData.isJellyBeanMr2OrLater) {
            EmuFunctionJni.loadNativeLibName("hidapi");
        }
        if (!AppData.isJellyBeanMr2OrLater) {
            EmuFunctionJni.loadNativeLibName("SDL2");
        }
        if (!AppData.isJellyBeanMr2OrLater) {
            EmuFunctionJni.loadNativeLibName("soundtouch");
        }
        // A failed load is logged by loadNativeLibName and does not throw, so class initialisation
        // always finishes. A missing library only shows up later, as UnsatisfiedLinkError on the
        // first native call that needs it.
        EmuFunctionJni.loadNativeLibName("ae-vidext");
        EmuFunctionJni.loadNativeLibName("ae-exports");
        EmuFunctionJni.loadNativeLibName("mupen64plus-input-android");
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric input, and the
     * exception goes back to the native caller. Leading zeros are allowed, so "007" stores 7.
     */
    public static void CB1989081E70DBB8BF3F918F307EBFB3338083(String logicData) {
        EmuFunctionJni.logicData = Integer.parseInt(logicData);
    }

    /**
     * Pauses only when a track exists and is not already paused, so calling this repeatedly or
     * before audio setup does nothing.
     */
    public static void CB19890A6DE2D5F62CA94E83DB801A4AD7762B() {
        if (sAudioTrack != null && sAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
            EmuFunctionJni.sAudioTrack.pause();
        }
    }

    /**
     * Nothing happens until cbSetNativeContext has supplied the activity. The command is only
     * queued on the UI thread, so this method returns before any config writes, toasts or state
     * changes take place.
     */
    public static void CB19890B680F007E63E8CEB51D07BA47A73EFF(final int ctrlCmd, final int index, final String message,
                                     final int sbi) {
        // ctrlCmd: 0:Replace Image 1:Select Index (index=disk_index, message=path) 2:Add Image (message=path)
        //          3:Add Label 4:Set Count (index=diskCount) 5:Set Index (index=disk_index)
        if (mGameActivity == null) {
            return;
        }
        // Runs on the UI thread because the cases show toasts, change activity fields and may
        // create a Handler, which binds to the looper of the thread that creates it.
        mGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The selected game name and core file name are read once, up front. They are used
                // only at the end to decide whether to send the Beetle PSX button pulse.
                CoreRegistry coreRegistry = CoreRegistry.getInstance();
                String gameId = coreRegistry.getSelectedName();
                String coreName = coreRegistry.getSelectedCore().getFileName();
                boolean isChanged = false;
                switch (ctrlCmd) {
                    case CB_DISK_REPLACE_IMAGE:
                        // The replacement path comes from the activity's diskReplacePath with its
                        // tag stripped. It is accepted only if the registry places it in app
                        // storage or the stripped path exists as a file.
                        String gamePath = GameItem.stripTag(mGameActivity.diskReplacePath);
                        File file = new File(gamePath);
                        boolean isInAppStorage = coreRegistry.isInAppStorage(mGameActivity, mGameActivity.diskReplacePath);
                        if (isInAppStorage || file.exists()) {
                            // When the intent carries a swap play item, the matching playlist
                            // entry becomes the activity's gameEntry. It is written back as the
                            // current-play extra, so later reads of the intent see the new game.
                            GameItem parcel = mGameActivity.getIntent().getParcelableExtra(ExtraKeys.swapPlayItemKey);
                            String gameName = null;
                            if (parcel != null) {
                                mGameActivity.gameEntry = PlayListStore.findById(mGameActivity.gameList, parcel.itemId);
                                mGameActivity.getIntent().putExtra(ExtraKeys.currentPlayItemKey, mGameActivity.gameEntry);
                                gameName = parcel.name;
                            }
                            // The parent directory is remembered as the game directory only for
                            // files outside app storage. App-storage entries leave the stored
                            // directory unchanged.
                            if (!isInAppStorage) {
                                mUserPrefs.setGameDir(file.getParent());
                            }
                            mUserPrefs.setCurrentGame(mGameActivity, file.getAbsolutePath(), gameName);
                            mGameActivity.diskReplaceChanged = true;
                            isChanged = true;
                        }
                        // The toast appears whether or not the replacement was accepted, and it
                        // shows whatever currentGameId mUserPrefs holds at this point.
                        Messages.showToast(mGameActivity, mGameActivity.getString(R.string.toast_gameDiskChanged, mUserPrefs.currentGameId));
                        break;
                    case CB_DISK_SELECT_INDEX:
                        // Only indexes 0 to 7 are acted on. Any other index writes nothing and
                        // leaves isChanged false, so no button pulse follows.
                        if (index < CB_DISK_TOTAL_NUM) {
                            // Each case opens the autosave config anew and saves it straight away,
                            // so every disk command's write reaches the file before the next
                            // command runs.
                            ConfigFile w_autoSave = new ConfigFile(mUserPrefs.autoSaveConfigPath);
                            w_autoSave.put("disk", "last_index", "" + index);
                            w_autoSave.save();
                            mGameActivity.diskIndex = index;
                            mGameActivity.diskSwitchPath = message;
                            // The label is the file name without folders or extension. For
                            // "roms/Game (Disc 2).cue" at index 1, cutting after the last '/'
                            // gives "Game (Disc 2).cue", and cutting at the last '.' gives "Game
                            // (Disc 2)", shown as "Game (Disc 2) #2". Because the extension cut
                            // needs k>0, a name like ".cue" is kept whole.
                            String str_name = message;
                            int k = str_name.lastIndexOf("/");
                            if (k >= 0)
                                str_name = str_name.substring(k + 1);
                            k = str_name.lastIndexOf(".");
                            if (k > 0)
                                str_name = str_name.substring(0, k);
                            Messages.showToast(mGameActivity, mGameActivity.getString(R.string.toast_gameDiskChanged, str_name + " #" + (index + 1)));
                            isChanged = true;
                        }
                        break;
                    case CB_DISK_ADD_IMAGE:
                        ConfigFile w_autoSave = new ConfigFile(mUserPrefs.autoSaveConfigPath);
                        // Each image is stored under its own key built from the index. For
                        // example, index 2 writes key "image_2" in section "disk" with the given
                        // path as its value.
                        w_autoSave.put("disk", "image_" + index, message);
                        w_autoSave.save();
                        break;
                    case CB_DISK_ADD_LABEL:
                        break;
                    // For this command, index carries the disk count. It is kept on the activity
                    // and saved under "count" in the autosave config.
                    case CB_DISK_SET_COUNT:
                        mGameActivity.diskCount = index;
                        w_autoSave = new ConfigFile(mUserPrefs.autoSaveConfigPath);
                        w_autoSave.put("disk", "count", "" + index);
                        w_autoSave.save();
                        break;
                    // Saves the same last_index key as select-index, but without the bounds check,
                    // toast, activity update or change flag.
                    case CB_DISK_SET_INDEX:
                        w_autoSave = new ConfigFile(mUserPrefs.autoSaveConfigPath);
                        w_autoSave.put("disk", "last_index", "" + index);
                        w_autoSave.save();
                        break;
                    default:
                        break;
                }
                // Only an accepted replace or select, with the Beetle PSX core chosen by either
                // name, reaches this branch. Button 11 on the touch gamepad is pressed and
                // refreshed, and a DeferredUpdate for the same button is posted 40 ms later.
                if (isChanged &&
                    (gameId.equals("BeetlePsx") || coreName.equals("Beetle-PSX"))) {
                    GamepadTouchHandler w_gamepad = mGameActivity.rumbleController;
                    w_gamepad.setButtonPressed(11, true);
                    w_gamepad.refresh();
                    // new Handler() takes the current thread's looper. That works here because
                    // run() is executing on the UI thread.
                    new Handler().postDelayed(
                        new DeferredUpdate(w_gamepad, 11), 40);
                }
            }
        });
    }

    /**
     * Returns one of AudioTrack's play-state constants, or -1 when no track has been created or
     * the track has been released.
     */
    public static int CB1989153E9FA8C50084826C768CE475FA0783() {
        int state = -1;
        if (sAudioTrack != null) {
            state = sAudioTrack.getPlayState();
        }
        return state;
    }

    /**
     * Reports 1 when a state listener is registered and 0 otherwise, so native code can skip
     * producing state events nobody receives.
     */
    public static int CB198931BBD05AAABEC4251BD97462EE22AD90() {
        return sStateCallbackListener == null ? 0 : 1;
    }

    /**
     * Reads and calls the listener while holding the extractor lock, so the listener cannot be
     * swapped between the null check and the call. Returns null when no listener is registered.
     */
    public static String CB1989382EF04E11537076D1997A59C809DE63(String message) {
        synchronized (sExtractorCallbackLock) {
            if (sExtractorCallbackListener != null) {
                return sExtractorCallbackListener.resolveEntryPath(message);
            }
        }
        return null;
    }

    /**
     * Does nothing when msgActivity is null. Otherwise it shows the toast for a known type and
     * always clears msgActivity, so each activity assignment gets at most one message.
     */
    public static void CB19893C5E68E53DA855BA28923E20F4FEA11A(int msgType) {
        if (EmuFunctionJni.msgActivity != null) {
            if (msgType == MSG_IAB_SUCCESS) {
                Messages.showToast(EmuFunctionJni.msgActivity, EmuFunctionJni.msgActivity.getString(R.string.toast_billingSuccess));
            } else if (msgType == MSG_IAB_FAIL) {
                Messages.showToast(EmuFunctionJni.msgActivity, EmuFunctionJni.msgActivity.getString(R.string.toast_billingFail));
            } else if (msgType == EmuFunctionJni.MSG_FUNCTION_UNAVAILABLE) {
                Messages.showToast(EmuFunctionJni.msgActivity, EmuFunctionJni.msgActivity.getString(R.string.toast_function_unavailable));
            } else if (msgType == MSG_FULL_VERSION) {
                Messages.showToast(EmuFunctionJni.msgActivity, EmuFunctionJni.msgActivity.getString(R.string.toast_fullVersion));
            } else if (msgType == EmuFunctionJni.MSG_SKU_CONSUME) {
                Messages.showToast(EmuFunctionJni.msgActivity, EmuFunctionJni.msgActivity.getString(R.string.debug_sku_premium_consume));
            }
            EmuFunctionJni.msgActivity = null;
        }
    }

    /**
     * Restarts playback only when a track exists and is not already playing, so repeated resumes
     * are harmless.
     */
    public static void CB19894B1E98B547974EB0577533CF486CCDCB() {
        if (sAudioTrack != null && sAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            EmuFunctionJni.sAudioTrack.play();
        }
    }

    /**
     * Formats each word as 8 zero-padded lowercase hex digits and joins five of them into a
     * 40-character string. For example, 255 becomes "000000ff" and -1 becomes "ffffffff" (two's
     * complement). Locale.US keeps the digits ASCII on every device.
     */
    public static void CB198955E2D737FB836B82D7046F00DBF056BA(int word3, int word4) {
        EmuFunctionJni.plHeader = String.format(Locale.US, "%08x", EmuFunctionJni.plHeaderWord0)
                + String.format(Locale.US, "%08x", EmuFunctionJni.p1)
                + String.format(Locale.US, "%08x", EmuFunctionJni.p2)
                + String.format(Locale.US, "%08x", word3)
                + String.format(Locale.US, "%08x", word4);
    }

    /**
     * Removes the position listener first so no periodic notification can call into native code
     * during or after release. It then pauses, flushes, releases and nulls the track. The write,
     * pause-flush and similar callbacks need a fresh audio init after this.
     */
    public static void CB1989606FEC7ED9F7D049CF050BAB5EA89FF9() {
        if (sAudioTrack != null) {
            sAudioTrack.setPlaybackPositionUpdateListener(null);
            sAudioTrack.pause();
            sAudioTrack.flush();
            sAudioTrack.release();
            sAudioTrack = null;
        }
    }

    /**
     * Flushing before stop discards queued data. In streaming mode, stop alone would otherwise
     * play out what is left in the buffer. A track that is already stopped is left untouched.
     */
    public static void CB198961A510B825AED2AEC5E432262CCC7881() {
        if ((EmuFunctionJni.sAudioTrack != null) && (EmuFunctionJni.sAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)) {
            EmuFunctionJni.sAudioTrack.pause();
            EmuFunctionJni.sAudioTrack.flush();
            EmuFunctionJni.sAudioTrack.stop();
        }
    }

    /**
     * controller is a zero-based index into sVibrators, which registerVibrator fills at positions
     * 0 to 3, and it must be within the array's bounds. Bit 0 of intensity selects the pulse
     * length: 3 gives 100 ms and 2 gives 50 ms. On Oreo and later the amplitude is fixed at 100
     * out of 255.
     */
    public static void CB198964CBEB8A48AB45D53CB4F4DBBAD555C5(int controller, int intensity, boolean state) {
        if (sVibrators[controller] == null) {
            return;
        }
        if (state) {
            if ((intensity & 1) != 0) {
                if (AppData.isOreoOrLater) {
                    sVibrators[controller].vibrate(VibrationEffect.createOneShot(100, 100));
                } else {
                    sVibrators[controller].vibrate(100);
                }
            } else {
                if (AppData.isOreoOrLater) {
                    sVibrators[controller].vibrate(VibrationEffect.createOneShot(50, 100));
                } else {
                    sVibrators[controller].vibrate(50);
                }
            }
        } else {
            sVibrators[controller].cancel();
        }
    }

    /**
     * The registered message listener is cast to GameActivity, so it must be one. The call runs on
     * the caller's thread while holding the message lock.
     */
    public static void CB19896D6B7B581747041ADF20A2A55A7405B8(int eventType, int intParam1, int intParam2, String strParam) {
        synchronized (sMessageCallbackLock) {
            if (sMessageCallbackListener != null) {
                ((GameActivity) sMessageCallbackListener).onEmuEvent(eventType, intParam1, intParam2, strParam);
            }
        }
    }

    /**
     * Returns whatever the extractor listener reports, or 0 when no listener is registered. The
     * call is made while holding the extractor lock.
     */
    public static int CB1989719AA2724F33BC9F1ABCFBDC36C97314(String archivePath, long archiveSize, long archiveTimestamp,
                                  String entryName, long entryFlags, long filterMask) {
        int result = 0;
        synchronized (sExtractorCallbackLock) {
            if (sExtractorCallbackListener != null) {
                result = sExtractorCallbackListener.extractFile(archivePath, archiveSize, archiveTimestamp, entryName, entryFlags, filterMask);
            }
        }
        return result;
    }

    /**
     * State changes are forwarded only while a listener is registered and are otherwise dropped.
     * Native code can check the registration callback first.
     */
    public static void CB19897484152905BD712F21F762ACECD6C402(int stateCode, int previousValue, int newValue) {
        synchronized (sStateCallbackLock) {
            if (sStateCallbackListener != null) {
                sStateCallbackListener.onStateChanged(stateCode, previousValue, newValue);
            }
        }
    }

    /**
     * Fills the first count entries starting at buffer[0], with 1 at even positions and 0 at odd
     * ones, so count 5 gives 1,0,1,0,1. It always returns the same constant.
     */
    public static int CB19898741A05FFF27B07AD3A7B4B018C032F4(String first, String second, String third, String fourth, String fifth, short[] buffer, int offset, int count) {
        int index;
        for (index = 0; index < count; ++index) {
            buffer[index] = (short) (((index & 1) == 1) ? 0 : 1);
        }
        return 43605;
    }

    /**
     * Sets the index on whichever core the registry currently has selected. A different selection
     * later will not carry this index.
     */
    public static void CB19898B0B97D81173BA0B2748084B6D2A695A(int index) {
        CoreRegistry.getInstance().getSelectedCore().setSelectedIndex(index);
    }

    /**
     * Returns early until an activity is set. The render-size update is posted to the UI thread,
     * where the listener, which must be a GameActivity, receives vidExtType==1 as a boolean.
     */
    public static void CB19898CDBB7CCC59062DF7379266745E84FFF(final int videoPluginType, final int vidExtType,
                                        final int window_width, final int window_height, final float aspect) {
        if (mGameActivity == null) {
            return;
        }
        mGameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (sRenderSizeChangedLock) {
                    if (sRenderSizeChangedListener != null) {
                        ((GameActivity) sRenderSizeChangedListener).onRenderSizeChanged(videoPluginType,
                                vidExtType == 1, window_width, window_height, aspect);
                    }
                }
            }
        });
    }

    /**
     * Reads an int preference that may have been stored as another type, trying int, then a parsed
     * string, then a boolean. For example, a stored "42" makes getInt throw ClassCastException and
     * parses to 42. A stored true fails getInt and getString and maps to 1. A stored "abc" falls
     * back to the default. A missing key returns the default, and mGameActivity must be set for
     * the preference lookup.
     */
    public static int CB19898D100009FF833FCB21272B0E9544A423(String prefName, int defaultValue) {
        int value = defaultValue;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mGameActivity);
        if (pref.contains(prefName)) {
            try {
                value = pref.getInt(prefName, defaultValue);
            } catch (ClassCastException e1) {
                try {
                    value = Integer.valueOf(pref.getString(prefName, String.valueOf(defaultValue)));
                } catch (ClassCastException e2) {
                    try {
                        value = (pref.getBoolean(prefName, defaultValue != 0) ? 1 : 0);
                    } catch (ClassCastException e3) {
                        value = defaultValue;
                    }
                } catch (NumberFormatException e4) {
                    value = defaultValue;
                }
            }
        }
        return value;
    }

    /**
     * Any existing track is torn down first, so only one AudioTrack exists at a time. The returned
     * size is the buffer actually used, or 0 if creation failed and sAudioTrack was left null.
     */
    public static int CB1989A6CF835BFE961680C3952C2596A27907(int sampleRate, boolean is16bit, boolean isStereo, int bufferSize, int periodInFrames) {
        if (sAudioTrack != null) {
            sAudioTrack.setPlaybackPositionUpdateListener(null);
            sAudioTrack.pause();
            sAudioTrack.flush();
            sAudioTrack.release();
            sAudioTrack = null;
        }
        int w_channel = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int w_encoding = is16bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // The buffer is raised to at least the platform minimum; for example, a request of 2048
        // with a minimum of 7680 uses 7680. If getMinBufferSize returns a negative error code, max
        // keeps the requested size.
        bufferSize = Math.max(bufferSize, AudioTrack.getMinBufferSize(sampleRate, w_channel, w_encoding));
        sAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, w_channel, w_encoding,
                bufferSize, AudioTrack.MODE_STREAM);
        if (sAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            sAudioTrack.release();
            sAudioTrack = null;
            bufferSize = 0;
        } else {
            // Every periodInFrames played frames, the listener calls into native code through
            // CB4BA6632BB3BA5152E699608B9896D8E2. Marker events are ignored.
            sAudioTrack.setPositionNotificationPeriod(periodInFrames);
            sAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPeriodicNotification(AudioTrack track) {
                    EmuFunctionJni.CB4BA6632BB3BA5152E699608B9896D8E2();
                }

                @Override
                public void onMarkerReached(AudioTrack track) {

                }
            });
            String w_trackInfo = "AudioTrack=" + sAudioTrack + ", AudioTrack state=" + sAudioTrack.getState();
        }
        return bufferSize;
    }

    /**
     * Blocks until all count bytes are written. A partial write advances the offset: a first write
     * of 3000 out of 4096 leaves 1096 to write from offset+3000. A return of 0 sleeps 1 ms and
     * retries, and a negative error abandons the rest. Interrupts are swallowed and the loop
     * continues.
     */
    public static void CB1989AF36ACAB243A6B32CFEF8004847ADB90(byte[] samples, int offset, int count) {
        for (int w_bytesWritten = 0; w_bytesWritten < count; ) {
            int w_bytes = sAudioTrack.write(samples, offset + w_bytesWritten, count - w_bytesWritten);
            if (w_bytes > 0) {
                w_bytesWritten += w_bytes;
            } else if (w_bytes == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Pause followed by flush throws away queued audio but keeps the track allocated, so the play
     * callback can resume it. This requires a prior audio init.
     */
    public static void CB1989B2EE543B2D0C6563A55170E20772F412() {
        sAudioTrack.pause();
        sAudioTrack.flush();
    }

    /**
     * Iterates while holding the list's own monitor, so each listener runs on the caller's thread
     * with that lock held for the whole loop.
     */
    public static void CB1989CC1B57BA159D21CA6A09CD6BE7BE405A(int fps) {
        synchronized (sFpsListeners) {
            for (FpsListener listener : sFpsListeners) {
                listener.onFpsChanged(fps);
            }
        }
    }

    /**
     * Works like the byte writer, but count and offset are measured in 16-bit samples rather than
     * bytes. It uses the same retry rules: 0 sleeps 1 ms, and a negative result stops.
     */
    public static void CB1989D767A93054139C13EBACE7EE76F944CF(short[] samples, int offset, int count) {
        int w_count;
        for (w_count = 0; w_count < count; ) {
            int w_samplesWritten = sAudioTrack.write(samples, offset + w_count, count - w_count);
            if (w_samplesWritten > 0) {
                w_count += w_samplesWritten;
            } else if (w_samplesWritten == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                return;
            }
        }
    }

    /**
     * Progress is forwarded to the extractor listener while holding the extractor lock, and is
     * dropped when no listener is registered.
     */
    public static void CB1989EDF4CF803E5295C90BF3F301D6F68927(String progressLabel, int workProgress, int totalProgress, int progressStep, int progressTotal) {
        synchronized (sExtractorCallbackLock) {
            if (sExtractorCallbackListener != null) {
                sExtractorCallbackListener.reportExtractProgress(progressLabel, workProgress, totalProgress, progressStep,
                        progressTotal);
            }
        }
    }

    /**
     * Marks loading as finished and then calls postInvalidate, which may be called from a non-UI
     * thread, so the overlay redraws. Reverb is applied last. mOverlay must be set before this
     * runs.
     */
    public static void CB1989F64E49F2EC2F511C1CDE16916B272B45(boolean isSuccess, int index, int count) {
        mIsGameLoadingDone = true;
        mOverlay.postInvalidate();
        setAudioReverb();
    }

    /**
     * Enables or disables touch input on the overlay's axis handler, and does nothing when there
     * is no overlay or no handler.
     */
    public static void CB1989F988162A15BE664FD4C16548FCCDC8F0(boolean state) {
        if (mOverlay != null) {
            GenericMotionHandler w_axisHandler = mOverlay.getAxisProvider();
            if (w_axisHandler != null) {
                w_axisHandler.setTouchEnabled(state);
            }
        }
    }

    /**
     * Works the same way as the touch toggle above, but switches mouse input on the same axis
     * handler.
     */
    public static void CB1989FFE5FD2B2D0634408157719C97A95D53(boolean state) {
        if (mOverlay != null) {
            GenericMotionHandler w_axisHandler = mOverlay.getAxisProvider();
            if (w_axisHandler != null) {
                w_axisHandler.setMouseEnabled(state);
            }
        }
    }

    /**
     * The activity is cast to GameActivity. The disk and render-size callbacks return early until
     * this has run, and the preference lookup needs it.
     */
    public static void cbSetNativeContext(Activity activity) {
        mGameActivity = (GameActivity) activity;
    }

    public static void emuKeepInPause(boolean keepInPause) {
        EmuFunctionJni.isEmuKeepInPause = keepInPause;
    }

    /**
     * The user's videoHardwareType overrides the detected CPU family whenever it is 0 or more. For
     * example, -1 keeps the detected family and 2 returns 2.
     */
    public static int getHardwareType() {
        int hardwareType = AbiUtils.getInstance().family;
        if (mUserPrefs.videoHardwareType >= 0) {
            hardwareType = mUserPrefs.videoHardwareType;
        }
        return hardwareType;
    }

    public static boolean isClassicBoy() {
        return EmuFunctionJni.ClassicBoy;
    }

    public static boolean isEmuKeepInPause() {
        return EmuFunctionJni.isEmuKeepInPause;
    }

    public static boolean isMenuPause() {
        return EmuFunctionJni.menuPause;
    }

    /**
     * Takes a full file path, removes any double quotes and loads it with System.load. For
     * example, "\"/x/libfoo.so\"" loads /x/libfoo.so. Null, empty and "dummy" in any letter case
     * are skipped, and a link failure is logged with its stack trace.
     */
    public static void loadNativeLib(String libName) {
        String w_fileName;
        if ((libName == null) || (libName.length() <= 0)) {
            return;
        }
        libName = libName.replace("\"", "");
        if (libName.equalsIgnoreCase("dummy")) {
            return;
        }
        w_fileName = libName;
        try {
            System.load(w_fileName);
        } catch (UnsatisfiedLinkError w_e) {
            Log.e("FileUtil", "Unable to load native library \'" + w_fileName + "\'",
                    w_e);
        }
    }

    /**
     * Takes a short name, which System.loadLibrary maps to a platform file name in the app's
     * library path; for example, "SDL2" becomes libSDL2.so. A failure is logged and not thrown.
     */
    public static void loadNativeLibName(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError w_e) {
            Log.e("CBLOG_ERROR", "Unable to load native library \'" + libName + "\'");
        }
    }

    /**
     * controller is 1-based, from 1 to 4, and is stored at controller-1. Other values are ignored,
     * as is any device when the vibrate-permission flag is off. Before Honeycomb, hasVibrator is
     * unavailable, so a vibrator is assumed. Registering a device for controller 1 also passes
     * index 0 and true to native code.
     */
    @TargetApi(11)
    public static void registerVibrator(int controller, Vibrator device) {
        boolean hasVibration;
        if (AppData.isHoneycombOrLater) {
            hasVibration = device.hasVibrator();
        } else {
            hasVibration = true;
        }
        if (mAppData.hasVibratePermission && hasVibration) {
            if ((controller > 0) && (controller < 5)) {
                sVibrators[controller - 1] = device;
                if ((controller == 1) && (device != null)) {
                    int w_cbCode = CBD44F810FADBE20E10632E30770B54478(controller - 1, true);
                }
            }
        }
    }

    /**
     * Clears game state and drops msgActivity, so a later message callback has no activity to show
     * a toast on.
     */
    public static void resFree() {
        clearGameState();
        EmuFunctionJni.msgActivity = null;
    }

    /**
     * Uses the same zero-based indexing as the intensity variant above, but always sends a fixed
     * 100 ms pulse. A false state cancels any ongoing vibration.
     */
    public static void rumble(int controller, boolean state) {
        if (sVibrators[controller] == null) {
            return;
        }
        if (state) {
            if (AppData.isOreoOrLater) {
                sVibrators[controller].vibrate(VibrationEffect.createOneShot(100, 100));
            } else {
                sVibrators[controller].vibrate(100);
            }
        } else {
            sVibrators[controller].cancel();
        }
    }

    /**
     * Builds a flat list of "--key value" pairs that are read in order. The list includes the
     * runtime SDK level, the app's data directory (the parent of its files directory) and its
     * native library path. It is passed to native code as an Object[] together with lunchId.
     */
    public static void sendBuildInfo(Context context, int lunchId) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("--buildType");
        args.add("release");
        args.add("--minSdkVersion");
        args.add(String.valueOf(18));
        args.add("--sdkVersion");
        args.add(String.valueOf(Build.VERSION.SDK_INT));
        args.add("--flavor");
        args.add("lite");
        args.add("--gitHash");
        args.add("f67edbee");
        args.add("--buildTime");
        args.add("20211024-10:20:58");
        args.add("--workDir");
        boolean featureFlagA = AppData.isFroyoOrLater;
        args.add(context.getFilesDir().getParentFile().getAbsolutePath());
        args.add("--libDir");
        args.add(AppData.getNativeLibPath(context));
        EmuFunctionJni.CB07B94F02FCEC10B435DD0B72B9ED49FA(args.toArray(), lunchId);
    }

    public static void setClassicBoy(boolean classicBoy) {
        EmuFunctionJni.ClassicBoy = classicBoy;
    }

    public static void setMenuPause(boolean pause) {
        EmuFunctionJni.menuPause = pause;
    }

    /**
     * Stores the surface in a shared static field, replacing any earlier one. This method does not
     * call into native code.
     */
    public static void setNativeSurface(SurfaceView surface) {
        mSurface = surface;
    }

    /**
     * When checkNeon is set and the CPU lacks NEON, the library tries libName+"_no_neon" first and
     * falls back to the plain name only if that fails. For example, "core" tries "core_no_neon"
     * and then "core". A name already ending in _no_neon goes straight to the plain load.
     */
    public static void loadNativeLibName(String libName, boolean checkNeon) {
        // Prefer the "_no_neon" build of the library on CPUs without NEON
        if (checkNeon && AbiUtils.lacksNeon() && !libName.endsWith("_no_neon")) {
            String w_noNeonName = libName + "_no_neon";
            boolean w_loaded = true;
            try {
                System.loadLibrary(w_noNeonName);
            } catch (UnsatisfiedLinkError w_e) {
                Log.e("FileUtil", "Unable to load no-neon native library \'" + w_noNeonName + "\'");
                w_loaded = false;
            }
            if (w_loaded) {
                return;
            }
        }
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError w_e) {
            Log.e("FileUtil", "Unable to load native library \'" + libName + "\'");
        }
    }

    /**
     * With checkNeon set on a CPU without NEON, "/x/libcore.so" becomes "/x/libcore_no_neon.so",
     * but only if that file exists; otherwise the original path is loaded. The NEON branch expects
     * the path to contain ".so".
     */
    public static void loadNativeLib(String libName, boolean checkNeon) {
        if ((libName == null) || (libName.length() <= 0)) {
            return;
        }
        String w_fileName = libName.replace("\"", "");
        if (w_fileName.equalsIgnoreCase("dummy")) {
            return;
        }
        // Use the "_no_neon.so" variant when it exists and the CPU lacks NEON
        if (checkNeon && AbiUtils.lacksNeon() && !w_fileName.endsWith("_no_neon.so")) {
            String w_noNeonName = w_fileName.substring(0, w_fileName.lastIndexOf(".so")) + "_no_neon.so";
            if (new File(w_noNeonName).exists()) {
                w_fileName = w_noNeonName;
            }
        }
        try {
            System.load(w_fileName);
        } catch (UnsatisfiedLinkError w_e) {
            Log.e("FileUtil", "Unable to load native library \'" + w_fileName + "\'",
                    w_e);
        }
    }

    /**
     * The native declarations below are implemented in the libraries loaded above. Each name and
     * signature must match what those libraries provide, and calling one whose library failed to
     * load throws UnsatisfiedLinkError.
     */
    public static native int CB008A4B9341FC85597E209BED15D03637(int[] values);

    public static native int CB015000AC099BCB5F4D4B943346E11458(int first, String second, int third, String fourth, boolean[] fifth);

    public static native int CB049669CD4BCD5ECA74061008F8E763D9();

    /**
     * sendBuildInfo calls this method with its argument list converted to an Object[] of Strings,
     * plus the launch id.
     */
    public static native int CB07B94F02FCEC10B435DD0B72B9ED49FA(Object[] first, int second);

    public static native int CB08169958E548252C9B16B4729713366D();

    public static native int CB0A6969928ABFE393968BA6C74BC2D7AE();

    public static native int CB0C7E57E17990069AEAA8213C017C875C(String text);

    public static native int CB0D20D4EAFDF1ABD0CB56D2A3A3FB2561(float value);

    public static native int CB0FD3C51F5A4F6941EB39097DBC8288FF(boolean enabled);

    public static native String CB1024E52C8B4A9F650BA523972611E9ED();

    public static native boolean CB1179A32C4D75FBE59BD615C53E665097();

    public static native int CB134B93771340F1F18EB178C3274AF4C1(int value);

    public static native int CB14DBDC05D9167C03E81126CF1328B285();

    public static native int CB155CADFF2F0E90DEF6D6AD6F1C6C4817(int first, int second);

    public static native int CB161BCC5D67A581324718BD31747EBFAA(int first, int second);

    public static native int CB17BB399E99C60C668149343F9076C278();

    public static native int CB187F8DC4EAECD69EE8E614F6C42FBAEE();

    public static native int CB19821BB38DF745A702B35F16FFDCAC8F(int value);

    /**
     * This Java-side method has an empty body, so a call to it returns immediately without
     * touching any state.
     */
    public static void CB19890FD8E0D6791CDD691A83C4677F24CBB3(String text, int value) {
    }

    /**
     * This method also has an empty body, so calls to it have no effect.
     */
    public static void CB1989ECA345D68257C0E88FC3F593BA916E77() {
    }

    public static native int CB1B5C5BB30F9C1A5D4B1F0950B89810AD(String first, boolean second);

    public static native int
    CB1C8F9430B9EDCF0A48DAED2769B410ED(int first, boolean[] second, int third, int fourth, int fifth,
                                       int sixth, int seventh, int eighth, int ninth);

    public static native int CB1CE49456F61375C166FD1FC636715F5D(int first, int second, int third);

    public static native int CB1FADE8139F4E16B2770D49C76C0AC8CB();

    public static native int CB20A7D7211E67063E73619333D86F00AB(int first, boolean second);

    public static native int CB2233F57058A46B817A0D57A37B33322D(int[] values);

    public static native int CB22CC01A4A74B0E64C8A6259B2219665F();

    public static native int CB27839E2DFCC2D27BBD68958CF969505A();

    public static native boolean CB311CA1B88297549D9596D194B042BD6B(int value);

    public static native int CB337C81998C9B60BBDDDF3E83673789C2(int value);

    public static native int CB34A9927F3069B68F4192CEBC7948536B();

    public static native int CB3679C59411D29C82EB40AE000F0330AC(String text);

    public static native int CB3A35308F3C867122156DD86215B33427(int value);

    public static native int CB3B3A68A63ECC360B0D9BCD58FBD631BA(int value);

    public static native int CB3C80AD49C4FD7AF0A00E9A34BD844E26();

    public static native int CB3C9A223CA17A63F0D3E00612FDA159A7();

    public static native int CB3D67E6BFFEDFC36E00BB4BF5BA94F825(int value);

    public static native int CB43E020A1A77C8CED0D3E03E96FDBD503(boolean[] first, int second, int third,
                                                                boolean fourth, boolean fifth,
                                                                boolean sixth);

    public static native float CB440E36EC68C9F03D7EEEA1D374DCC358();

    public static native int CB45E0EA2EC33409CC6874CAD7E2ED4936();

    public static native int CB471118015D09678C5B74CF0DCB9A1BBE(String text);

    public static native int CB476D4F4BAEF8ECFF2E4FB40F2EB5FFFA(int first, int second, int third, String fourth);

    public static native int CB47F1366DF8A3F2658D756B37893F903C();

    /**
     * The audio track's periodic-position listener invokes this method once every notification
     * period.
     */
    public static native int CB4BA6632BB3BA5152E699608B9896D8E2();

    public static native int CB4C858B9B7B210BF2CDECB3E7EB98179A(int value);

    public static native int CB4E4E621A42A270886EFD5F1BBF3354D7();

    public static native int CB4E7855833AA8DA8D2A734F8C96E3DBA4(int first, String second, boolean third);

    public static native int CB4F6699FDC83ED344FB01B81733EA0424(String first, boolean second);

    public static native String CB4FECC207EAA50F8AD5823AD1DFEF61EE(String first, String second, int third, int[] fourth);

    public static native int CB56375C713241CC19C6F476EAD4B99F8B();

    public static native int CB583ECDA68F4EC22119BF830BAB70374B(int value);

    public static native int CB5A21FD48A68C50E974ECDB885760A8CD();

    public static native int CB5A994E90750A11856B2C27EBECFBA37F(int first, int second, int third, int fourth);

    public static native int CB5B32799E886D299D32881D873201EE56(int value);

    public static native int CB5B7C887089F828067CFE52640396507E();

    public static native float CB5BD529A28E24847E0F42EBE234D1A5E0();

    public static native int CB5C1D07A997BF3CB73C4DAF9A7623221F();

    public static native int CB5C4C64AA7D9E4CDEF250CEF971414845(boolean first, int second);

    public static native int CB5C9C4DE0FF4200D65B0FA78A76ADCB87(String first, String second);

    public static native int CB5CF1989FC2BD8A627CE854DC9D9A2F42(byte[] first, int second);

    public static native int CB5F1494CD5CB2DB06ABE33AE54089EAE3();

    public static native int CB5F31EDE0DAC2BC4E9B6CC81F6C670BE0(int value);

    public static native int CB5F70FAB66421447DD2B69328ABF1D616();

    public static native int CB63C424B3BFCF5D06B72F7B82395FD632(String text);

    public static native int CB65BC65EEF737A674275F3CD16E4FC474();

    public static native int CB65CFA2D8B2962DBC2150E5A4BA3D77D7();

    public static native int CB6D7A9819EED04B395FDC253EFE50E51C();

    public static native int CB6E587E6434BDEEA1838793D1190DF78E();

    public static native int CB6F49115A061FA2F35C044330C8B11AA5(int first, int second);

    public static native int CB707F204945FD8722B87CFB5E6CB8E806(boolean enabled);

    public static native String CB709CA1F4697B9F8823DFA415A9A043C8(String first, String second, String third);

    public static native boolean CB70DA7FA2362994ED910660ED4D6C545A();

    public static native int CB713E4B8D32A26B4091F426D41F9C602F(String first, boolean second);

    public static native int CB71AD1E542DA6390C234BB05A30CCE0B7(int value);

    public static native int CB741EFF2424C96D350690D94C7AFC0545(int value);

    public static native int CB76936E9F4C3CE3D404BA84AF2AD5122C(boolean enabled);

    public static native int CB77BFA933E8446B49326149F9EA7A3DAB(int first, int second);

    public static native int CB79895588ECFE9313A57CC86572995909(int first, int second, int third);

    public static native boolean CB79FEC460D152CB1B0AED14AF8A8C8A6A();

    public static native long CB7C12F4713FAD4E4D2C019C40156EBAB3(int first, String second, int[] third);

    public static native int CB7CB8FB8A1C57B6377B4099E140A937F8(int first, boolean second, int third, int fourth);

    public static native int CB7DC516B6186CCB20C69B48E2E8D3AD97();

    public static native int CB7E62EE9C313F5E98C47A7255562A91A8(int value);

    public static native int CB7FC4171591D33277943C238932879A1A();

    public static native int CB802DA1FE29EA160440489202B2D61190();

    public static native int CB8143D66E32BBFB155D9F57CDC8677D7B(int[] values);

    public static native int CB815CD06248FDDFC944E7A77F60F612C6(String text);

    public static native int CB819A7E85291748CB208EF036148CC522(int value);

    public static native int CB823533AC4B3A86FD46939FAA5CEC79AB(String text);

    public static native String CB82EB59522936A8321570A499E70D1084(String text);

    public static native int CB8358F31F61D13563A3E25C6EAEC75685(String text);

    public static native int CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(String text);

    public static native int CB8AE25B2000A50EF33E310CCC12359F32(int first, boolean second);

    public static native int CB8C652F52FCC1BBFFB90E3AAA51FE784E(float value);

    public static native long CB8C925565C9737E5C2DB44E255E8D4E3D(int first, String second, int[] third);

    public static native int CB8E96286486F654063E4A2CCD1EFFEE4B(int value);

    public static native int CB9040672D220BFF24AEF0E68FAF6F9105(int value);

    public static native String CB916AB11B2C2CD2B5A9D1B5BD330C54A1(String first, int[] second, boolean third);

    public static native int CB91B446AAB7085DAB7DB8482768582075(Object[] args);

    public static native int CB9421DE6C7B0157FECEC251AF0E67CEAD(String text);

    public static native int CB94298AC8EE9E1161E4E893A9A3F236CB(int value);

    public static native int CB9436D619596D3FBBBC323FFF4F8092B6(int value);

    public static native int CB94E89ABDEB97E31F41DCAF7DFF5DD11C(byte[] data);

    public static native int CB9574C99F4F4D629DF722DDBA6F9DC4AE();

    public static native long CB963D8CD7480C265293C959D2E3B777FE();

    public static native int CB96AFE47321D479618423580F38336D8F(Object first, String second, String third);

    public static native int CB97866CB9E814C96CAFAAD3B6CB7FB7BC(String text);

    public static native int CB9904106391A8116296C4A1D8C7B5FACD(byte[] first, int second);

    public static native int CBA0F1515D357AC97016E33326F85EDF1B(byte[] data);

    public static native int CBA2EDF596CC19A73C096B46027B264FC2(int value);

    public static native int CBA35F527233905C46F5B192ADCA2D9E03(boolean enabled);

    public static native boolean CBA5E3533EA1C68CEEE76FF51B0E6650A0();

    public static native int CBA7148A5CB881394CB52183A2AC9CD43F();

    public static native int CBA8B89CB8986041479305EF85EF92E439(int first, int second, int third, int fourth, int fifth);

    public static native int CBAB83334349A82525347BC4605C2473FB(int first, int second, String third, String fourth);

    public static native String CBAC548666EF8543178F1D06FA773E154B(String first, long[] second, long[] third);

    public static native int CBADAD9A857B402CE33F4D55F76C120FB9(int value);

    public static native int CBB04FCFD42142017960D3BBDF493C9FD7(boolean enabled);

    public static native int CBB08D495F7AB4E60F9BA05F2726D8A943(int first, int second, int third, int fourth, int fifth);

    public static native int CBB43FB08F02F03E93E4A873A97E8561C7(int first, boolean[] second, int third, int fourth);

    public static native int CBB5ADB65B11F8BC30422855A9708943F3(int value);

    public static native int CBB780976B79E6B6B945DFEC79A4C91845(int value);

    public static native int CBB87BB49AFEF6E78F2FC4882C2C3C2C5A(int first, boolean second);

    public static native int CBB978D22602C2B4D5C2C455E15F39013E(String first, String second, int third);

    public static native int CBBB62F427BD14E9CAEA2444FB2E8AFAAE(Object first, String second);

    public static native int CBBC3B02F2FC402ACD32C85CE3F0A9F9D6(int value);

    public static native int CBC38347872AD16B2F6A7771B9359CBBE5(String text);

    public static native int CBC445A983ACF7BCD18AD2981D43E20D4A();

    public static native int CBC4912D27C1A14B0DCD2E2B59EA522D8A(int first, int second, int third, int fourth, int fifth);

    public static native int CBC5644BC6EE07482D22EABDBA6DD1C261();

    public static native int CBC578FC49F8FC6FD43B531EC38E8EAAF5(String text);

    public static native int CBC58FF66B7F5BDF1438B5B7EB67462765(boolean enabled);

    public static native int CBC632C88E36BBBAD807B4A6018E3BD75B(String first, String second);

    public static native int CBC6BB6658D31D3E4319AC0CBEF89EBEE0(int value);

    public static native int CBC8AE2F7821EAC5E14098E4B946952CDD(int first, boolean second);

    public static native int CBC8CDCE9C0B068E0604EC3C658642B9C3(byte[] first, int second);

    public static native int CBC976E727F6659AAB91A5E4BBB7753E35(String first, long[] second);

    public static native int CBCAE3536640BBF900167912CFF6C1A5F3(boolean enabled);

    public static native int CBCBA4EF99C52E784567A0886EAAC178C9();

    public static native int CBCEB981F243AC32FF39880D88AF3CD554(String first, String second, int third);

    public static native int CBD0FDAACC18FE9C39BCC9EFB70EDE4729(int first, int second, int third, int fourth, int fifth, int sixth);

    public static native int CBD224DDD17C2F91FD540C9E0A1EBCCBF4(String text);

    public static native int CBD2DFEE73E391FB37359467E43CB3881E(int[] values);

    public static native int CBD3D1AD5B6937638B38E9983C8290FBDB();

    /**
     * registerVibrator calls this method with index 0 and true when it registers a device for the
     * first controller.
     */
    public static native int CBD44F810FADBE20E10632E30770B54478(int first, boolean second);

    public static native int CBD87D9F3128FB9A64D38067AED7730630(int first, int second, int third, int fourth);

    public static native long CBD90635FFDCD8F25B213E846D519627AD();

    public static native int CBD96A4A24FEDFC45080AD7302AA7E6D48(int value);

    public static native int CBD9D65B4A3E4BCDFFFB5F0AA9449111D3();

    public static native int CBDA31B87E7BB384237DBF158BD5B40D74();

    public static native int CBDC3DB05AD469E1E4AD652A1BE111021E(int value);

    public static native String CBDCAF178C6D75A50EAAFC8BDF7B10DF9A();

    public static native int CBDD8BF93DE334E59A2C87E5561D64E5D8(int first, int second, int third);

    public static native int CBDDD80729C2C7491D4AE7E89B4C12C36A();

    public static native boolean CBDECBD8006EA272903AB1AB64E6CBF299(int value);

    public static native int CBDEE1D235213BB4366CF326E48AB74243();

    public static native int CBDEF77857C04760856DDFBD4D89E46603(int[] values);

    public static native int CBDF0715DF51B2C3761E69722E2AFE8F63();

    public static native ArchiveInfo CBDF4D2E4D3353F4C59B158F74255EBAA8(Object[] args);

    public static native int CBE46EA8E55C2B8D06F42B0407C77680EE(int value);

    public static native int CBEA8A4F86C523DE84FC25CE32A5A8CF60(int first, int second, int third, int fourth, int fifth);

    public static native int CBED14C22444F8FAD274D60561CAC96193(int value);

    public static native String CBED37DC2AD0B79ECC05B1D18E3F0ED61D(String first, long second, long third);

    public static native int CBF05088615127F48027FBFF4D2D4D81FC(int first, int second, int third, int fourth, int fifth, int sixth, int seventh);

    public static native boolean CBF0ED3872BF2116961597ED9E09FC2F76(int value);

    public static native int CBF4000DD5149663BCEE253AAA295455CD();

    public static native String CBF405070E66047F70DFDC61F282A47564(String text);

    public static native int CBF617F28E6967A6348A962EB46427303A(int value);

    public static native String CBF8A9DCA34A88BE784E47EAF388DE2C1B();

    public static native int CBF91AEE9FFB751EEB1A497FCC6B5168AA();

    public static native int CBF9356C79A605DFDDF8E2E497D46E1D82(int first, int second, int third);

    public static native int CBFAA3864E8FDAA2AA39EE3F1012D468CD(int[] values);

    public static native int CBFAECD525AFA4A9E451675EA7CBB64BB9(int first, int second, int third, int fourth);

    public static native int CBFB66A42A2419B3455ECAB462D8647C42();

    public static native int CBFEA08C311166887ABC0CD48AF7CAACD9(int first, int second, boolean third);

    /**
     * From here on the native declarations use readable names. Their behaviour is defined entirely
     * in the native libraries, and the same matching-signature rule applies.
     */
    public static native void FPSEnabled(int value);

    public static native void cbEmuDestroySurface();

    public static native void cbFPSEnabled(int value);

    public static native int cbInterfaceVersionGet();

    public static native int cbLoadNativeLib(String path);

    public static native void cbSetNativeWindow(Object surface);

    public static native void cbUnsetNativeWindow();

    public static native void emuAdvanceFrame();

    public static native void emuDestroySurface();

    public static native void emuGameShark(boolean enabled);

    public static native boolean emuGetFramelimiter();

    public static native int emuGetSlot();

    public static native int emuGetSpeed();

    public static native int emuGetState();

    public static native int emuGetVolume();

    public static native void emuLoadFile(String path);

    public static native void emuLoadSlot();

    public static native void emuPause();

    public static native void emuReset();

    public static native void emuResume();

    public static native void emuSaveFile(String path);

    public static native void emuSaveFileExt(int type, String path);

    public static native void emuSaveSlot();

    public static native void emuScreenshot();

    public static native void emuSetFramelimiter(boolean enabled);

    public static native void emuSetSlot(int slot);

    public static native void emuSetSpeed(int speed);

    public static native void emuSetVolume(int volume);

    public static native void emuShutdown();

    /**
     * This is one of the few readable-named native calls that returns a value, passing two strings
     * and an Object[] argument list to native code.
     */
    public static native int emuStart(String first, String second, Object[] args);

    public static native void emuStop();

    public static native String getCoreLibInfo();

    public static native String getHeaderCRC(String path);

    public static native String getHeaderName(String path);

    public static native void inputInit();

    public static native void inputSetConfig(int controller, boolean enabled, int value);

    public static native void inputSetState(int controller, boolean[] states, int x, int y);

    public static native void loadLibraries(String path, int value);

    public static native void raphnetInit(int first, int second, int third);

    /**
     * Its parameter list matches the native declaration CB43E020A1A77C8CED0D3E03E96FDBD503 above,
     * type for type, but it returns nothing.
     */
    public static native void setAccelerometerState(boolean[] first, int second, int third,
                                                     boolean fourth, boolean fifth, boolean sixth);

    public static native void setActionVerify(int value);

    public static native void setCheatArgs(String args);

    public static native void setNativeWindow(Object surface);

    public static native void takeScreenshot(String path);

    public static native void unloadLibraries();

    public static native void unsetNativeWindow();
}

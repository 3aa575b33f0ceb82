/*
 * Builds and runs a pop-up grid menu drawn over the game overlay. The menu is a list of toggleable
 * MenuItem2 entries, and which entries it holds depends on the selected core and on the settings.
 * layoutItems sizes and centres the grid for the view, then posts layoutRunnable, which replays
 * any saved toggle bitmask and reopens the menu if it was open. Touches arrive through onTouch,
 * which marks pressed entries and calls performAction on release; each action flips its entry,
 * applies the effect through the activity, the overlay or native calls, and then closes the menu.
 * toggleMenu pauses or resumes the emulator along with the menu, and saveState/restoreState carry
 * the open flag, the encodeState bitmask and a held volume across activity recreation.
 */
package app.ui2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import app.ui.Extractor;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.core.CoreRegistry;
import app.core.RomInfo;
import app.settings.AppData;
import app.settings.AppSettings;
import app.core.touch.ControllerState;
import app.core.touch.layout.PadLayout;
import app.core.touch.layout.Sprite;
import app.util.Logger;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.GameActivity;
import com.syrolix.lib_classicboy.view.GameOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor registers this object as the overlay's reveal listener. Extractor feeds
 * onFpsChanged whenever the FPS counter is subscribed.
 */
public class ScreenMenu implements GameOverlay.OverlayRevealListener, Extractor.FpsListener, GameOverlay.SensorSwitchListener
{
    /**
     * Keys shared by saveState and restoreState; each value must be written and read under the
     * same key.
     */
    public static final String BUNDLE_KEY_MENU_OPEN = "BUNDLE_KEY_MENU_OPEN";
    public static final String BUNDLE_KEY_MENU_STATE = "BUNDLE_KEY_MENU_STATE";
    public static final String BUNDLE_KEY_N64_VOLUME = "BUNDLE_KEY_N64_VOLUME";

    /**
     * Each label is both the sprite name and the lookup key into PadLayout.KEY_CODES, which gives
     * every MenuItem2 its actionId; performAction switches on those ids.
     */
    static final String MENU_ITEM_F1 = "F1";
    static final String MENU_ITEM_F2 = "F2";
    static final String MENU_ITEM_F3 = "F3";
    static final String MENU_ITEM_F4 = "F4";
    static final String MENU_ITEM_F5 = "F5";
    static final String MENU_ITEM_F6 = "F6";
    static final String MENU_ITEM_F7 = "F7";
    static final String MENU_ITEM_F8 = "F8";
    static final String MENU_ITEM_F9 = "F9";
    static final String MENU_ITEM_F10 = "F10";
    static final String MENU_ITEM_F11 = "F11";
    static final String MENU_ITEM_F12 = "F12";
    static final String MENU_ITEM_F13 = "F13";
    static final String MENU_ITEM_FXX = "FXX";

    public GameActivity activity;
    public GameOverlay overlay;
    public AppSettings settings;
    public CoreRegistry prefs;
    /**
     * Multiplier that toggleMenu and closeMenu set to 0 when the menu opens and to 1 when it
     * closes; applyAlpha multiplies it with scale.
     */
    public float alpha;
    /**
     * While false, draw2, onButtonEvent and onTouch return without doing anything.
     */
    public boolean enabled;
    public boolean menuOpen;
    /**
     * Every toggleMenu and closeMenu call sets this to true; onButtonEvent only opens the menu
     * while it is false.
     */
    public boolean paused;
    /**
     * Bitmask in encodeState's format that waits for layoutRunnable to replay it; 0 means nothing
     * is pending.
     */
    public long pendingState;
    /**
     * Open flag read from the Bundle; layoutRunnable reopens the menu once from it and then clears
     * it.
     */
    public boolean restoredMenuOpen;
    /**
     * Music-stream volume held while the speaker item mutes under isSelectedN64. It is also
     * written to the Bundle, and release treats 0 as nothing held.
     */
    public int savedVolume;
    /**
     * Emulator volume held between mute and unmute; unlike savedVolume, it is not written to the
     * Bundle.
     */
    private int savedEmuVolume;
    /**
     * Display order: layoutItems places entries row by row in this order, and draw2, applyAlpha
     * and onTouch iterate over it.
     */
    public List<MenuItem2> items = new ArrayList<>();
    /**
     * Created on the thread that builds the menu; it posts layoutRunnable after each layout, and
     * release clears it.
     */
    public final Handler handler;
    /**
     * Which of these fields are assigned depends on the constructor's branches; fields for entries
     * that were not built stay null.
     */
    public MenuItem2 f12Item, rotationItem, dpadItem, speakerItem, gestureItem, sensorItem, overlayItem, layoutItem, swapItem, micItem;
    public MenuItem2 fpsItem, saveItem, loadItem, moreItem;
    /**
     * Transparency setting divided by 100. For example, 80 gives 0.8, so a fully shown sprite gets
     * alpha 204 (0.8 × 255). It must be set before any MenuItem2 is built, because the item
     * constructor reads it.
     */
    public float scale;
    /**
     * Screen rectangle covering the whole grid; layoutItems sets it, and onTouch uses it for hit
     * testing and partial redraws.
     */
    public Rect bounds = new Rect();
    public GameOverlay.FpsWidget fpsWidget;

    /**
     * Builds the entries in display order: speed; rotation lock; dpad mode or microphone,
     * depending on whether the selected RomInfo is loaded; speaker; then either gesture, sensor
     * and FPS or, for a modified core, overlay, layout and screen swap; and finally save, load and
     * more. Entries made unusable by a setting or a missing overlay component are kept but greyed
     * through setEnabled(false).
     */
    public ScreenMenu(GameActivity act, GameOverlay overlay, AppData data, AppSettings settings)
    {
        this.activity = act;
        this.overlay = overlay;
        this.settings = settings;
        enabled = true;
        pendingState = 0;
        restoredMenuOpen = false;

        overlay.setOverlayRevealListener(this);
        prefs = CoreRegistry.getInstance();
        // Computed before any MenuItem2 exists, because each item constructor applies scale to its
        // sprite alpha.
        scale = this.settings.screenMenuTransparency / 100.0f;
        handler = new Handler();

        // enqueue menu items

        RomInfo romInfo = prefs.getSelectedCore();
        boolean modifiedCore = romInfo.modified;
        boolean loadedRom = romInfo.loaded;

        // speed control
        Sprite el = new Sprite(MENU_ITEM_F12, new app.util.Sprite(act, R.drawable.ic_f12_game_speed), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        // Greyed out in system-menu mode, so performAction case 32 returns without opening the
        // speed dialog.
        MenuItem2 item = f12Item = new MenuItem2(MENU_ITEM_F12, el, false);
        items.add(item);
        if (act.isSystemMenu) {
            f12Item.setEnabled(false);
        }

        // lock rotation toggle
        el = new Sprite(MENU_ITEM_F1, new app.util.Sprite(act, R.drawable.ic_f1_lock_rotation_on), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        item = rotationItem = new MenuItem2(MENU_ITEM_F1, el, false);
        item.iconOnRes = R.drawable.ic_f1_lock_rotation_on;
        item.iconOffRes = R.drawable.ic_f1_lock_rotation_off;
        items.add(item);
        // The rotation lock is usable only when no fixed orientation is configured
        // (videoOrientationSet == -1).
        if (settings.videoOrientationSet != -1) {
            rotationItem.setEnabled(false);
        }

        // dpad mode toggle
        if (!loadedRom) {
            el = new Sprite(MENU_ITEM_F2, new app.util.Sprite(act, R.drawable.ic_f2_dpad_analog_on), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = dpadItem = new MenuItem2(MENU_ITEM_F2, el, false);
            item.iconOnRes = R.drawable.ic_f2_dpad_analog_on;
            item.iconOffRes = R.drawable.ic_f2_dpad_analog_off;
            items.add(item);
            // The dpad mode toggle is greyed out when the direction mode is "both".
            if (settings.touchscreenDirectionMode.equals("both")) {
                dpadItem.setEnabled(false);
            }
        }
        // microphone input
        else {
            el = new Sprite(MENU_ITEM_F13, new app.util.Sprite(act, R.drawable.ic_f13_mic_input), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = micItem = new MenuItem2(MENU_ITEM_F13, el, false);
            items.add(item);
        }

        // speaker on/off toggle
        el = new Sprite(MENU_ITEM_F3, new app.util.Sprite(act, R.drawable.ic_f3_speaker_off), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        item = speakerItem = new MenuItem2(MENU_ITEM_F3, el, false);
        item.iconOnRes = R.drawable.ic_f3_speaker_off;
        item.iconOffRes = R.drawable.ic_f3_speaker_on;
        items.add(item);
        // The speaker toggle is greyed out while game audio is turned off in the settings.
        if (!settings.gameAudioEnabled) {
            speakerItem.setEnabled(false);
        }

        // gesture and sensor (not for modified core)
        if (!modifiedCore) {
            // gesture controller
            if (settings.isGestureEnabled()) {
                // gesture on/off
                el = new Sprite(MENU_ITEM_F4, new app.util.Sprite(act, R.drawable.ic_f4_gesture_on), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
                // With gestures enabled, the entry gets on/off icons that toggle swaps. Otherwise
                // a lock sprite without icon ids is built, and performAction case 24 sends a
                // native message instead of toggling.
                item = gestureItem = new MenuItem2(MENU_ITEM_F4, el, false);
                item.iconOnRes = R.drawable.ic_f4_gesture_on;
                item.iconOffRes = R.drawable.ic_f4_gesture_off;
            }
            else {
                // gesture lock
                el = new Sprite(MENU_ITEM_F4, new app.util.Sprite(act, R.drawable.ic_f4_gesture_lock), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
                gestureItem = new MenuItem2(MENU_ITEM_F4, el, false);
            }
            items.add(gestureItem);
            // Greyed out when the overlay has no controller; the sensor entry below follows the
            // same rule for sensorInput.
            if (overlay.controller == null)
                gestureItem.setEnabled(false);

            // sensor off/on
            if (settings.isGestureEnabled()) {
                // sensor on/off
                el = new Sprite(MENU_ITEM_F5, new app.util.Sprite(act, R.drawable.ic_f5_sensor_on), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
                item = sensorItem = new MenuItem2(MENU_ITEM_F5, el, false);
                item.iconOnRes = R.drawable.ic_f5_sensor_on;
                item.iconOffRes = R.drawable.ic_f5_sensor_off;
            }
            else {
                // sensor lock
                el = new Sprite(MENU_ITEM_F5, new app.util.Sprite(act, R.drawable.ic_f5_sensor_lock), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
                sensorItem = new MenuItem2(MENU_ITEM_F5, el, false);
            }
            items.add(sensorItem);
            if (overlay.sensorInput == null)
                sensorItem.setEnabled(false);

            // fps on/off
            el = new Sprite(MENU_ITEM_F9, new app.util.Sprite(act, R.drawable.ic_f9_fps_on), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = fpsItem = new MenuItem2(MENU_ITEM_F9, el, false);
            item.iconOnRes = R.drawable.ic_f9_fps_on;
            item.iconOffRes = R.drawable.ic_f9_fps_off;
            items.add(item);
            // Greyed out when the settings already force the FPS display on; the widget is then
            // shown by the block at the end of the constructor.
            if (settings.videoFpsDisplayEnabled) {
                fpsItem.setEnabled(false);
            }
        }
        // menu items for modified cores
        else {
            // virtual buttons on/off toggle
            el = new Sprite(MENU_ITEM_F6, new app.util.Sprite(act, R.drawable.ic_f6_button_off), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = overlayItem = new MenuItem2(MENU_ITEM_F6, el, false);
            item.iconOnRes = R.drawable.ic_f6_button_off;
            item.iconOffRes = R.drawable.ic_f6_button_on;
            items.add(item);

            // overlay layout switch
            el = new Sprite(MENU_ITEM_F7, new app.util.Sprite(act, R.drawable.ic_f7_layout_switch), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = layoutItem = new MenuItem2(MENU_ITEM_F7, el, false);
            items.add(item);

            // screen order switch
            el = new Sprite(MENU_ITEM_F8, new app.util.Sprite(act, R.drawable.ic_f8_screens_switch), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
            item = swapItem = new MenuItem2(MENU_ITEM_F8, el, false);
            items.add(item);
        }

        // save state
        el = new Sprite(MENU_ITEM_F10, new app.util.Sprite(act, R.drawable.ic_f10_save), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        saveItem = new MenuItem2(MENU_ITEM_F10, el, false);
        // Save and load share this enabling rule, based on isSelectedBackupDisabled and
        // system-menu mode.
        if (!prefs.isSelectedBackupDisabled() || act.isSystemMenu)
            saveItem.setEnabled(false);
        items.add(saveItem);

        // load state
        if (settings.isGestureEnabled() || prefs.isSelectedExternal()) {
            // The load icon uses the lock variant unless gestures are enabled or the selected core
            // is external; performAction case 31 repeats the same test to choose between loading
            // and the native message.
            el = new Sprite(MENU_ITEM_F11, new app.util.Sprite(act, R.drawable.ic_f11_load), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        }
        else {
            el = new Sprite(MENU_ITEM_F11, new app.util.Sprite(act, R.drawable.ic_f11_load_lock), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        }
        loadItem = new MenuItem2(MENU_ITEM_F11, el, false);
        if (!prefs.isSelectedBackupDisabled() || act.isSystemMenu)
            loadItem.setEnabled(false);
        items.add(loadItem);

        // more actions
        el = new Sprite(MENU_ITEM_FXX, new app.util.Sprite(act, R.drawable.ic_fxx_menu_more), new app.util.Sprite(act, R.drawable.ic_fxx_focus));
        item = moreItem = new MenuItem2(MENU_ITEM_FXX, el, false);
        items.add(item);

        // decide if enable fps widget
        fpsWidget = overlay.getFpsWidget();
        // The counter is shown only when the settings enable it and the overlay provides a widget;
        // the subscription passes maxFrameSkip.
        if (settings.videoFpsDisplayEnabled && fpsWidget != null) {
            fpsWidget.visible = true;
            Extractor.addOnFpsChangedListener(this, settings.maxFrameSkip);
        }

        // link to overlay
        overlay.setScreenMenu(this);
        // Starts fully opaque, matching the closed state that toggleMenu and closeMenu restore.
        alpha = 1.0f;
    }

    /**
     * Clears menuOpen without going through toggleMenu, so the emulator is not resumed and sprite
     * alphas keep their current value.
     */
    public void disable() {
        enabled = false;
        menuOpen = false;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Packs each entry that is on into bit (actionId − 20). For example, an entry with actionId 23
     * that is on sets bit 3, value 8, and layoutRunnable later replays bit 3 as performAction(23),
     * which toggles it back on. Bits 62 and 63 are written only when the overlay is not locked and
     * the touchscreen is enabled.
     */
    public long encodeState()
    {
        long state = 0;
        for (MenuItem2 item : items)
        {
            if (item.actionId != -1 && item.on)
                state |= 1L << (item.actionId - 20);
        }

        // overlay toggle and hide mode are kept in the two highest bits
        if (!overlay.overlayLocked && settings.touchscreenEnabled)
        {
            if (isOverlayToggled())
                state |= 1L << 62;
            if (overlay.overlayHide)
                state |= 1L << 63;
        }

        return state;
    }

    /**
     * True only when the overlay entry exists (it is built only in the modified-core branch), is
     * not disabled, and is on.
     */
    public boolean isOverlayToggled() {
        return (overlayItem != null && !overlayItem.disabled && overlayItem.on);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Closes the menu without touching the emulator's pause state, unlike toggleMenu's closing
     * branch; the save, load, speed and more actions use this method.
     */
    public void closeMenu()
    {
        menuOpen = false;
        paused = true;

        alpha = 1.0f;
        applyAlpha(alpha);

        overlay.restoreIfHidden();
    }

    /**
     * Dispatches on the actionId values 21–34. Each case returns early when its entry is disabled,
     * flips the entry, applies the effect, and then calls toggleMenu only if the menu is open.
     * That keeps the menu closed when layoutRunnable replays actions. Ids without a case do
     * nothing.
     */
    public void performAction(int keyCode)
    {
        switch (keyCode)
        {
            case 21:
            {
                if (rotationItem.disabled)
                {
                    break;
                }

                // do rotation action
                rotationItem.toggle();

                if (rotationItem.on)
                {
                    // Locking applies the orientation stored in settings.videoOrientation.
                    int orientation = settings.videoOrientation;
                    activity.setRequestedOrientation(orientation);
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_lockRotation));
                }
                else
                {
                    // Unlocking resets to an unspecified orientation only when no fixed
                    // orientation is configured; otherwise only the toast is shown.
                    if (settings.videoOrientationSet == -1)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_unlockRotation));
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 22:
            {
                if (dpadItem.disabled)
                {
                    break;
                }

                // cannot switch when gesture is on
                if (overlay.gestureSwitchOn) {
                    // While the gesture switch is on, the dpad mode cannot change; the menu is
                    // still closed, and dpadItem is not toggled.
                    if (menuOpen)
                        toggleMenu();
                    break;
                }

                // do dpad action
                dpadItem.toggle();

                // For modes 1 and 2, switchMode writes through the touch ini ConfigFile and
                // returns the new mode. The overlay is refreshed and the toast shown only when the
                // mode actually flipped (1 to 2 or 2 to 1). Any other mode leaves the layout
                // alone, even though dpadItem has already been toggled.
                PadLayout layout = overlay.getTouchMap();
                int dpadMode = layout.getDpadMode();

                if (dpadMode == 1)
                {
                    String touchMapPath = settings.getTouchIniPath();
                    ConfigFile outConfig = new ConfigFile(touchMapPath);
                    int newMode = layout.switchMode(outConfig);
                    if (newMode == 2)
                    {
                        overlay.updateTouchMap();
                        overlay.restoreIfHidden();
                        Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_dpadAnalog));
                    }
                }
                else if (dpadMode == 2)
                {
                    String touchMapPath = settings.getTouchIniPath();
                    ConfigFile outConfig = new ConfigFile(touchMapPath);
                    int newMode = layout.switchMode(outConfig);
                    if (newMode == 1)
                    {
                        overlay.restoreIfHidden();
                        overlay.updateTouchMap();
                        Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_dpadDigital));
                    }
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 23:
            {
                if (speakerItem.disabled)
                {
                    break;
                }

                // do speaker action
                speakerItem.toggle();

                if (speakerItem.on)
                {
                    // N64 mutes through the volume settings
                    if (prefs.isSelectedN64())
                    {
                        // The emulator volume and, when an AudioManager is available, the
                        // music-stream volume are held separately. Both are restored on unmute;
                        // the stream value is also restored in release.
                        savedEmuVolume = EmuFunctionJni.emuGetVolume();
                        EmuFunctionJni.emuSetVolume(0);
                        // getSystemService may return null; then only the emulator volume is
                        // muted, and savedVolume keeps its previous value.
                        AudioManager systemService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        if (systemService != null) {
                            savedVolume = systemService.getStreamVolume(AudioManager.STREAM_MUSIC);
                            systemService.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        }
                    }
                    else {
                        // Cores other than the one selected by isSelectedN64 mute through this
                        // native call with true; the unmute branch passes false.
                        EmuFunctionJni.CB76936E9F4C3CE3D404BA84AF2AD5122C(true);
                    }
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_disableSound));
                }
                else
                {
                    // N64 unmutes by restoring the held volumes.
                    if (prefs.isSelectedN64()) {
                        EmuFunctionJni.emuSetVolume(savedEmuVolume);
                        AudioManager systemService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                        if (systemService != null) {
                            systemService.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                            // Reset to 0 so that release does not restore the stream volume a
                            // second time.
                            savedVolume = 0;
                        }
                    }
                    else {
                        EmuFunctionJni.CB76936E9F4C3CE3D404BA84AF2AD5122C(false);
                    }
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_enableSound));
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 24:
            {
                if (gestureItem.disabled)
                {
                    break;
                }

                // do gesture action
                if (settings.isGestureEnabled())
                {
                    gestureItem.toggle();
                    overlay.setGestureSwitchOn(gestureItem.on);
                    if (gestureItem.on) {
                        Messages.showToast(activity, activity.getString(R.string.toast_gestureControllerOn));
                    } else {
                        Messages.showToast(activity, activity.getString(R.string.toast_gestureControllerOff));
                    }

                    if (menuOpen)
                        toggleMenu();
                }
                else {
                    // In the lock case, the native call with 3 runs while msgActivity points at
                    // the activity, and msgActivity is cleared right after; this branch leaves the
                    // menu open.
                    EmuFunctionJni.msgActivity = activity;
                    EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                    EmuFunctionJni.msgActivity = null;
                }
                break;
            }
            case 25:
            {
                if (sensorItem.disabled)
                {
                    break;
                }

                // do sensor action
                if (settings.isGestureEnabled())
                {
                    sensorItem.toggle();
                    overlay.setSensorSwitchOn(sensorItem.on);
                    if (sensorItem.on) {
                        Messages.showToast(activity, activity.getString(R.string.toast_sensorControllerOn));
                    } else {
                        Messages.showToast(activity, activity.getString(R.string.toast_sensorControllerOff));
                    }

                    if (menuOpen)
                        toggleMenu();
                }
                else {
                    EmuFunctionJni.msgActivity = activity;
                    EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                    EmuFunctionJni.msgActivity = null;
                }
                break;
            }
            case 26:
            {
                // Besides its disabled flag, this entry also needs the touchscreen to be enabled.
                if (overlayItem.disabled || !settings.touchscreenEnabled)
                {
                    break;
                }

                // do toggle overlay action
                overlayItem.toggle();

                // Hiding the overlay sets bit 1 in rumbleController.flags and resets
                // ControllerState; showing it again only clears that bit.
                if (overlayItem.on)
                {
                    overlay.setActive(false);
                    activity.rumbleController.flags |= 1;
                    ControllerState.resetStates();
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_disableOverlay));
                }
                else {
                    overlay.setActive(true);
                    activity.rumbleController.flags &= ~1;
                    Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_enableOverlay));
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 27:
            {
                if (layoutItem.disabled)
                {
                    break;
                }

                // do layout action
                layoutItem.toggle();

                // Toggle layout
                if (layoutItem.on)
                {
                    // The layout, swap and mic entries all send a named command with 1 or 0 that
                    // mirrors the entry's new on state.
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemToggleLayout", 1, null, null);
                }
                else {
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemToggleLayout", 0, null, null);
                }
                Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_switchScreenLayout));

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 28:
            {
                if (swapItem.disabled)
                {
                    break;
                }

                // do swap action
                swapItem.toggle();

                // Swap screen
                if (swapItem.on)
                {
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemSwapScreen", 1, null, null);
                }
                else {
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemSwapScreen", 0, null, null);
                }
                Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_swapScreenPosition));

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 29:
            {
                if (fpsItem.disabled)
                {
                    break;
                }

                // do fps on/off action
                fpsItem.toggle();

                // The entry toggles even without a widget, but the visibility change and the toast
                // need one. Hiding re-subscribes with 0 in place of maxFrameSkip.
                if (fpsItem.on)
                {
                    if (fpsWidget != null) {
                        fpsWidget.visible = true;
                        Extractor.addOnFpsChangedListener(this, settings.maxFrameSkip);
                        Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_enableFPS));
                    }
                }
                else {
                    if (fpsWidget != null) {
                        fpsWidget.visible = false;
                        Extractor.addOnFpsChangedListener(this, 0);
                        Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_screenMenu_disableFPS));
                    }
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 30:
            {
                if (saveItem.disabled)
                {
                    break;
                }

                // do save state action
                if (activity != null) {
                    // quickSaveState runs only with a non-null activity; closeMenu leaves the
                    // pause state as it is.
                    activity.quickSaveState();
                }
                closeMenu();
                break;
            }
            case 31:
            {
                if (loadItem.disabled)
                {
                    break;
                }

                // do load state action
                if (settings.isGestureEnabled() || prefs.isSelectedExternal()) {
                    // If the slot-0 file for the selected index exists, a confirmation dialog is
                    // shown with CancelListener(this); otherwise the emulator resumes directly.
                    // The menu closes in both cases.
                    if (activity != null) {
                        File slotFile = new File(settings.getSlotPathRoot(prefs.selectedIndex, 0));
                        if (slotFile.exists()) {
                            String title = activity.getString(R.string.confirm_title);
                            String msg = activity.getString(R.string.confirm_gameQuickLoadingWarning);
                            DialogUtils.showConfirmDialog(activity, title, msg, new CancelListener(this));
                        } else {
                            Extractor.resumeEmulator();
                        }
                    }
                    closeMenu();
                }
                else {
                    EmuFunctionJni.msgActivity = activity;
                    EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                    EmuFunctionJni.msgActivity = null;
                }
                break;
            }
            case 32:
            {
                if (f12Item.disabled)
                {
                    break;
                }

                // do speed control action
                activity.showTurboSpeedDialog();
                // Opens the speed dialog and then closes the menu without resuming the emulator.
                closeMenu();
                break;
            }
            case 33:
            {
                if (micItem.disabled)
                {
                    break;
                }

                // do microphone input action
                micItem.toggle();

                // toggle microphone input
                if (micItem.on)
                {
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemMicInput", 1, null, null);
                }
                else {
                    EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, "menuItemMicInput", 0, null, null);
                }

                if (menuOpen)
                    toggleMenu();
                break;
            }
            case 34:
            {
                // open more actions menu
                closeMenu();
                // Closes the grid first, then opens the activity's context menu anchored on the
                // overlay view.
                activity.openContextMenu(overlay);
                break;
            }
        }
    }

    /**
     * Bundle getters return false or 0 for missing keys, and 0 pending state means nothing will be
     * replayed. The values take effect only when layoutRunnable runs after a layout.
     */
    public void restoreState(Bundle state)
    {
        restoredMenuOpen = state.getBoolean(BUNDLE_KEY_MENU_OPEN);
        pendingState = state.getLong(BUNDLE_KEY_MENU_STATE);
        savedVolume = state.getInt(BUNDLE_KEY_N64_VOLUME);
    }

    /**
     * A pendingState that has not been replayed yet is saved as is, so a second save before layout
     * does not lose it; otherwise the live entries are encoded.
     */
    public void saveState(Bundle state)
    {
        state.putBoolean(BUNDLE_KEY_MENU_OPEN, menuOpen);
        if (pendingState == 0)
            state.putLong(BUNDLE_KEY_MENU_STATE, encodeState());
        else
            state.putLong(BUNDLE_KEY_MENU_STATE, pendingState);
        state.putInt(BUNDLE_KEY_N64_VOLUME, savedVolume);
    }

    /**
     * Opening pauses the emulator if it isn't already paused, sets every sprite alpha to 0 and
     * starts the overlay fade-in. Closing restores alpha 1, resumes a paused emulator and restores
     * a hidden overlay. Both directions set paused to true.
     */
    public void toggleMenu()
    {
        menuOpen = !menuOpen;
        paused = true;

        if (menuOpen)
        {
            if (!Extractor.isEmuPause()) {
                Extractor.pauseEmulator();
            }

            alpha = 0.0f;
            applyAlpha(alpha);

            overlay.startFadeIn();
        }
        else
        {
            alpha = 1.0f;
            applyAlpha(alpha);

            if (Extractor.isEmuPause()) {
                Extractor.resumeEmulator();
            }

            overlay.restoreIfHidden();
        }
    }

    /**
     * Drops queued layoutRunnable posts so they cannot run afterwards, unsubscribes from FPS
     * updates, and, under isSelectedN64, puts back a held music-stream volume.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        Extractor.clearOnFpsChangedListener();

        if (prefs.isSelectedN64()) {
            if (savedVolume != 0) {
                AudioManager systemService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (systemService != null) {
                    systemService.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                }
            }
        }
    }

    /**
     * Draws every entry, including disabled ones, which setEnabled has tinted grey.
     */
    public void draw2(Canvas canvas) {
        if (!enabled)
            return;

        // render items
        for (MenuItem2 item : items)
        {
            item.element.draw(canvas);
        }
    }

    /**
     * Only the release of event 20 counts, and only while paused is false.
     */
    public void onButtonEvent(int event, boolean isDown)
    {
        if (!enabled)
            return;

        if (event == 20 && !isDown && !paused) { // button up
            toggleMenu();
        }
    }

    /**
     * Calculate menu screen layout
     */
    public void layoutItems(int viewW, int viewH)
    {
        // Rows come from the item count and the orientation, and columns are the ceiling of total
        // ÷ rows.
        int availableW = viewW;
        int availableH = viewH;
        int total = items.size();
        int cols, rows = 5;

        boolean portrait = viewW <= viewH;

        int maxHeight = 70;
        int minHeight = 10;
        int itemMin = Utility.dpToPx(activity, minHeight);

        // Portrait mapping: fewer than 9 items gives 2 rows; 9 or 11–15 gives 3; 10 or 16–24 gives
        // 4; 25 or more keeps the default 5. For example, 12 items give 3 rows of 4.
        if (portrait)
        {
            if (total < 9)
            {
                rows = 2;
            }
            else if (total == 10)
            {
                rows = 4;
            }
            else if (total < 16)
            {
                rows = 3;
            }
            else if (total < 25)
            {
                rows = 4;
            }
        }
        else
        {
            // Landscape mapping: up to 4 items gives 2 rows; 5–9 gives 3; 10 gives 2; 11–16 gives
            // 4; 17–25 gives 5; more gives 6. For example, 10 items give 2 rows of 5.
            if (total <= 4)
            {
                rows = 2;
            }
            else if (total <= 9)
            {
                rows = 3;
            }
            else if (total == 10)
            {
                rows = 2;
            }
            else if (total <= 16)
            {
                rows = 4;
            }
            else if (total <= 25)
            {
                rows = 5;
            }
            else
            {
                rows = 6;
            }
        }

        // Ceiling division: 11 items in 4 rows gives 11 / 4 = 2 with a remainder, so 3 columns.
        if (total % rows == 0)
            cols = total / rows;
        else
            cols = (total / rows) + 1;

        // check if items of 70dp fit
        boolean fit;
        int itemSize = Utility.dpToPx(activity, maxHeight);

        // Items start at 70dp and must stay strictly smaller than the view in both directions.
        fit = itemSize * cols < availableW && itemSize * rows < availableH;
        if (!fit)
        {
            // reduce itemSize
            while (true)
            {
                // Shrinks one pixel at a time until the grid fits, or stops with fit still false
                // once the size drops below 10dp.
                itemSize = itemSize - 1;

                boolean fit1 = itemSize >= itemMin;
                boolean fit2 = itemSize * cols < availableW && itemSize * rows < availableH;

                if (!fit1)
                {
                    break;
                }

                if (fit2)
                {
                    fit = true;
                    break;
                }
            }
        }
        else
        {
            // grow items until the grid spans half of the shorter side
            if (viewH > viewW)
            {
                // Grows items when more than half of the shorter side is unused. For example, with
                // a 1920×1080 landscape view, 2 rows and a 210px start size, usedH is 420; (1080 −
                // 420) / 1080 ≈ 0.61, so extra = 540 − 420 = 120 and each item grows by 60, to
                // 270.
                float side = viewW;
                int usedW = itemSize * cols;
                if ((viewW - usedW) / side > 0.5f)
                {
                    int extra = (int) (side * 0.5f) - usedW;
                    if (extra > 0)
                        itemSize += extra / cols;
                }
            }
            else
            {
                float side = viewH;
                int usedH = itemSize * rows;
                if ((viewH - usedH) / side > 0.5f)
                {
                    int extra = (int) (side * 0.5f) - usedH;
                    if (extra > 0)
                        itemSize += extra / rows;
                }
            }
        }

        if (!fit)
        {
            // When the grid cannot fit, the menu is disabled and items keep their old bounds, but
            // layoutRunnable is still posted so pending state gets replayed.
            disable();
            Logger.log("CBLOG_ERROR", "Screen too small to fit in the overlay menu!");

            handler.postDelayed(layoutRunnable, 100);
            return;
        }

        int totalW = cols * itemSize;
        int totalH = rows * itemSize;

        // Centres the grid. For example, a 1920×1080 view with 5 columns and 2 rows of 270px gives
        // totalW 1350 and totalH 540, so bounds are (285, 270, 1635, 810).
        bounds.set((viewW - totalW) / 2, (viewH - totalH) / 2, viewW / 2 + totalW / 2, viewH / 2 + totalH / 2);
        Point p = new Point(bounds.left, bounds.top);

        MenuItem2 item;

        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < cols; j++)
            {
                int index = i * cols + j;

                // center the last item when it starts a new row and the column count is odd
                if (index == items.size() - 1 && cols % 2 == 1 && j == 0)
                {
                    // When the last item alone starts a row and the column count is odd, it moves
                    // to the middle column. For example, 7 items in 3 columns put item 6 at j = 1
                    // of row 2.
                    j += cols / 2;
                }
                // Ends the row once the list runs out; later rows break immediately on their first
                // index.
                if (index >= items.size())
                    break;

                item = items.get(index);

                int dist = itemSize;
                int left = j * itemSize + p.x;
                int top = i * itemSize + p.y;
                Rect bounds2 = new Rect(left, top, left + dist, top + dist);

                // The view and its shadow share one rectangle, and alpha is reset to the full
                // scale × 255 regardless of the current alpha multiplier.
                item.element.view.setBounds(bounds2);
                item.element.shadowView.setBounds(bounds2);
                item.element.setAlpha(Math.round(scale * 255));
            }
        }

        // restore pending state after layout
        handler.postDelayed(layoutRunnable, 100);
    }

    /**
     * Handles a touch while the menu is open.
     * @return whether the touch is consumed by the menu
     */
    public boolean onTouch(int keyCode, int x, int y)
    {
        if (!enabled)
            return false;

        if (!menuOpen)
        {
            // do nothing, our overlay's touch handler will toggle this when needed
        }
        else
        {
            // Touches inside the grid are consumed. ACTION_UP runs the action of every entry under
            // the point and clears all pressed flags; any other action marks only the entry under
            // the point as active. Only the grid rectangle is invalidated.
            if (bounds.contains(x, y))
            {
                if (keyCode == MotionEvent.ACTION_UP) // perform action
                {
                    for (MenuItem2 item : items)
                    {
                        if (item.element.hitTest(x, y))
                        {
                            performAction(item.actionId);
                        }
                        item.element.active = false;
                    }
                }
                else
                { // mark pressed items
                    for (MenuItem2 item : items)
                    {
                        if (item.element.hitTest(x, y))
                        {
                            item.element.active = true;
                        }
                        else
                            item.element.active = false;
                    }
                }
                // redraw
                overlay.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);

                return true;
            }
            else
            {
                // pass touch event to real menu button if visible in overlay
                PadLayout.PadButton fxx = overlay.getF0MenuElement();
                if (fxx != null)
                {
                    // Outside the grid, a touch on the overlay's menu button image while that
                    // button is not pressed returns false so the overlay handles it; every other
                    // outside touch is consumed. Without a menu button, the touch is not consumed.
                    if ((fxx.image != null && !fxx.pressed) && fxx.image.bounds.contains(x, y))
                    {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void applyAlpha(float alpha)
    {
        // For example, scale 0.8 with alpha 1 gives 204, and alpha 0 gives 0.
        for (MenuItem2 item : items)
            item.element.setAlpha((int) (scale * alpha * 255));
    }

    // Set pending state
    public void setPendingState(long state) {
        pendingState = state;
    }

    /**
     * Runs after each layout. It replays pending bits first, then reopens the menu. If the menu
     * were reopened first, every replayed action would call toggleMenu while the menu was open and
     * close it again.
     */
    public Runnable layoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (pendingState != 0)
            {
                // restore menu items
                for (int i = 0; i < 64; i++)
                {
                    // Bits 0–31 replay as performAction(i + 20), bits 62 and 63 restore the
                    // overlay modes, and bits 32–61 are ignored.
                    if ((pendingState & 1L << i) != 0)
                    {
                        if (i < 32)
                        {
                            performAction(i + 20);
                        }
                        else if (i == 62)
                        {
                            // overlay toggled
                            overlay.setActive(false);
                            // Bit 62 deactivates the overlay; in hide mode the menu is disabled,
                            // otherwise the overlay's menu element is shown.
                            if (overlay.overlayHide) {
                                disable();
                            }
                            else {
                                overlay.showMenuElement();
                            }
                        }
                        else if (i == 63)
                        {
                            // overlay hide mode
                            overlay.setOverlayHide(true);
                            overlay.setActive(false);
                            disable();
                        }
                    }
                }
                overlay.postInvalidate();
                // Cleared so that later saves encode the live entries instead of this replayed
                // mask.
                pendingState = 0;
            }

            // restore menu state
            if (restoredMenuOpen && !menuOpen) {
                // Reopened at most once; the flag is cleared even when the menu is already open.
                toggleMenu();
            }
            restoredMenuOpen = false;

            // check for contextMenu state
            if (activity.wasContextMenuOpen && !activity.isContextMenuOpen) {
                // A context menu that was open before recreation, and is not open now, is reopened
                // with the emulator paused; the flag is then reset.
                Extractor.pauseEmulator();
                activity.openContextMenu(activity.overlay);
            }
            activity.wasContextMenuOpen = false;
        }
    };

    /**
     * A toggleable entry of the screen menu
     */
    public class MenuItem2
    {
        /**
         * Inner class, so each entry reads the outer scale and activity when building or swapping
         * sprites.
         */
        public String label;
        public boolean on;
        public Sprite element;
        public int actionId;
        public boolean disabled;
        public int iconOnRes;
        public int iconOffRes;

        public MenuItem2(String label, Sprite element, boolean on)
        {
            this.label = label;
            this.element = element;
            this.on = on;
            this.iconOnRes = 0;
            this.iconOffRes = 0;

            // actionId comes from PadLayout.KEY_CODES by label and is −1 when the map is null or
            // has no entry for the label; encodeState skips entries with −1.
            Integer i = PadLayout.KEY_CODES == null ? null : PadLayout.KEY_CODES.get(label);
            actionId = i == null ? -1 : (int) i;

            // Applies the outer scale at construction, before layoutItems or applyAlpha run.
            element.setAlpha((int) (scale * 255));
        }

        public void toggle()
        {
            on = !on;
            if (element != null)
            {
                // Turning on swaps in iconOffRes and turning off swaps in iconOnRes, while the
                // starting sprite is built from the iconOnRes drawable. An icon id of 0, as on
                // lock and action-only entries, means no swap.
                if (on && iconOffRes != 0) {
                    element.replaceView(new app.util.Sprite(activity, iconOffRes));
                }
                else {
                    if (iconOnRes != 0)
                        element.replaceView(new app.util.Sprite(activity, iconOnRes));
                }
            }
        }

        public void setEnabled(boolean value)
        {
            // Keeps the sprite's disabled flag in sync and tints the drawable grey with a multiply
            // filter; re-enabling removes the filter. A sprite without a drawable only gets the
            // flags.
            this.disabled = !value;
            element.disabled = this.disabled;

            if (this.disabled)
            {
                if (element.view.drawable != null)
                    element.view.drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            else
            {
                if (element.view.drawable != null)
                    element.view.drawable.setColorFilter(null);
            }
        }
    }

    // FPS change listener
    @Override
    public void onFpsChanged(int fps) {
        // Clamps to 0–99 so the widget shows at most two digits; for example, 120 is shown as 99.
        // The widget frame is redrawn only when the shown value changes.
        if (fpsWidget != null) {
            int fps2 = Utility.clamp(fps, 0, 99);
            if (fpsWidget.count != fps2) {
                fpsWidget.count = fps2;
                overlay.postInvalidate(fpsWidget.frame.left, fpsWidget.frame.top, fpsWidget.frame.right, fpsWidget.frame.bottom);
            }
        }
    }
}

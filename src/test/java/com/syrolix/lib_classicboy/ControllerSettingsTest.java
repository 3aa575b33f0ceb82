package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;
import android.view.View;
import android.view.ViewRootImpl;

import app.StartApp;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.Sprite;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.dialog2.MultiSelectListDialog;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.ExtraKeys;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.TogglePreference;

import com.syrolix.lib_classicboy.controllers.InputDebugActivity;
import com.syrolix.lib_classicboy.controllers.InputMapActivity;
import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;
import com.syrolix.lib_classicboy.controllers.mapping.GestureSettingsActivity;
import com.syrolix.lib_classicboy.controllers.mapping.SensorSettingsActivity;
import com.syrolix.lib_classicboy.controllers.mapping.TouchMapActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The controller settings: the core menu's controller screen (EmuMenuControllerActivity) and the
 * screens it opens, and the app's input settings (SettingsInputActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class ControllerSettingsTest {

    @Test
    public void aKeyBoundToPlayerOnesButtonReachesTheCoreAsThatButton() throws Exception {
        File rom = GameActivityTest.rom("Gamma Quest.nes");
        Activity main = StartApp.startAsLauncher();
        EmuMenuControllerActivity controllers = controllerScreen(GameActivityTest.openCoreMenu(main, "NES"));

        // gamepad 1 -> its button map; the pad's A button (input 6) is bound to the key Z
        InputMapActivity map = (InputMapActivity) open(controllers, "NES_InputMapCustomEnabled1");
        assertEquals(1, map.playerIndex);
        GameActivityTest.click(map, "NES_inputButtonCtrl1");
        press(DialogUtils.dialog, KeyEvent.KEYCODE_Z);
        assertFalse(DialogUtils.dialog.isShowing());
        // the button lists its keys: the preset's and now Z
        String keys = map.findPreference("NES_inputButtonCtrl1").getSummary().toString();
        assertTrue(keys, Arrays.asList(keys.split("\n")).contains(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_Z)));
        // gamepad 2 on: each player takes keys only from the devices the player map gives it, and the
        // key bound above gave player 1 the keyboard
        ((TogglePreference) controllers.findPreference("NES_InputMapCustomEnabled2")).onCheckedChanged(null, true);

        // the game, started as the main screen starts it, takes Z as player 1's A
        ((BaseMainActivity) main).onRomSelected(GameActivityTest.gameItem(rom), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GameActivity game = GameActivityTest.startGame(shadowOf(menu).getNextStartedActivity());
        focus(game.getWindow().getDecorView());
        List<ShadowEmuFunctionJni.PadInput> sent = ShadowEmuFunctionJni.padStates;
        sent.clear();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        assertEquals(2, sent.size());
        assertEquals(0, sent.get(0).player);
        assertTrue(sent.get(0).buttons[6]);
        assertFalse(sent.get(1).buttons[6]);
    }

    @Test
    public void theControllerScreenKeepsItsChoicesPerCoreAndRemindsOfThePlayerMapOnTheWayBackToTheGame() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = GameActivityTest.openCoreMenu(main, "NES");
        // the game closed for the controller settings: the core menu opens them so
        Intent fromGame = new Intent(menu, EmuMenuControllerActivity.class);
        fromGame.putExtra(ExtraKeys.coreIsSettingsHackKey, true);
        EmuMenuControllerActivity controllers = Robolectric.buildActivity(EmuMenuControllerActivity.class, fromGame).setup().get();

        // the switches stand under the core's own keys: gamepad 1 on, the others off
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(((TogglePreference) controllers.findPreference("NES_InputMapCustomEnabled1")).checked);
        assertFalse(((TogglePreference) controllers.findPreference("NES_InputMapCustomEnabled2")).checked);
        assertTrue(prefs.getBoolean("NES_InputMapCustomEnabled1", false));
        assertTrue(controllers.findPreference("NES_GesturesCustomEnabled").isEnabled());
        assertTrue(controllers.findPreference("NES_SensorInputEnabled").isEnabled());

        // touch buttons: the pad's buttons are offered, the one picked is kept for the game
        GameActivityTest.click(controllers, "touchscreenButtonsSel");
        GameActivityTest.waitFor(() -> controllers.getSupportFragmentManager().findFragmentByTag("TAG_MULTI_SELECT_LIST_FRAGMENT") != null);
        AlertDialog buttons = (AlertDialog) ((MultiSelectListDialog) controllers.getSupportFragmentManager()
                .findFragmentByTag("TAG_MULTI_SELECT_LIST_FRAGMENT")).getDialog();
        ListView list = buttons.getListView();
        String startLabel = controllers.getResources().getStringArray(R.array.inputMenuActivity_entries)[4];
        int start = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().trim().equals(startLabel)) start = i;
        assertTrue(start >= 0);
        shadowOf(list).performItemClick(start);
        buttons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameActivityTest.idle(1);
        assertEquals(startLabel, controllers.findPreference("touchscreenButtonsSel").getSummary().toString());
        assertEquals(Arrays.asList(4), new AppSettings(controllers, new AppData(controllers)).getTouchscreenButtons());

        // a second gamepad switched on has no controller yet: the player map opens for it
        ((TogglePreference) controllers.findPreference("NES_InputMapCustomEnabled2")).onCheckedChanged(null, true);
        assertEquals(controllers.getString(R.string.toast_playerControllerNotBind, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(controllers.findPreference("playerControllerMap").isEnabled());

        // Back to the game first asks for player 1's controller; mapped, the screen closes
        controllers.onBackPressed();
        assertFalse(controllers.isFinishing());
        AlertDialog playerMap = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(playerMap.isShowing());
        Button player1 = playerMap.findViewById(R.id.btnPlayer1);
        String unmapped = player1.getText().toString();
        player1.performClick();
        press(DialogUtils.dialog, KeyEvent.KEYCODE_BUTTON_A);
        assertFalse(DialogUtils.dialog.isShowing());
        assertFalse(unmapped.equals(player1.getText().toString()));
        playerMap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameActivityTest.idle(1);
        assertTrue(controllers.isFinishing());
    }

    @Test
    public void aLongPressOnAPlayerInThePlayerMapUnmapsItForGood() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuControllerActivity controllers = controllerScreen(GameActivityTest.openCoreMenu(main, "NES"));
        // a second gamepad on: the player map can be edited
        ((TogglePreference) controllers.findPreference("NES_InputMapCustomEnabled2")).onCheckedChanged(null, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

        // player 1 given the key's controller, then OK
        AlertDialog playerMap = playerMap(controllers);
        Button player1 = playerMap.findViewById(R.id.btnPlayer1);
        String unmapped = player1.getText().toString();
        player1.performClick();
        press(DialogUtils.dialog, KeyEvent.KEYCODE_BUTTON_A);
        playerMap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameActivityTest.idle(1);
        assertTrue(prefs.getString("playerControllerMap", ""), prefs.getString("playerControllerMap", "").startsWith("1:"));

        // reopened, a long press on player 1 unmaps it, then OK: it stays unmapped
        playerMap = playerMap(controllers);
        assertTrue(playerMap.findViewById(R.id.btnPlayer1).performLongClick());
        playerMap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameActivityTest.idle(1);
        assertEquals("", prefs.getString("playerControllerMap", null));
        assertEquals(unmapped, ((Button) playerMap(controllers).findViewById(R.id.btnPlayer1)).getText().toString());
        assertFalse(controllers.isFinishing());
    }

    @Test
    public void theAppsInputSettingsKeepAPlayersMapProfileAndSwitch() throws Exception {
        Activity main = StartApp.startAsLauncher();
        ActivityController<SettingsInputActivity> settings = Robolectric.buildActivity(SettingsInputActivity.class,
                new Intent(main, SettingsInputActivity.class)).setup();
        SettingsInputActivity input = settings.get();
        assertFalse(((TogglePreference) input.findPreference("inputEnabled4")).checked);

        // player 4's global map: a preset, the pickers, then saved as a profile
        InputMenuActivity pad = (InputMenuActivity) open(input, "inputEnabled4");
        settings.pause().stop();
        assertEquals(4, pad.playerNumber);
        menuItem(pad, R.id.menuItem_ps3);
        confirm();
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_B), pad.findPreference("inputButtonCtrl1").getSummary().toString());
        menuItem(pad, R.id.menuItem_deadzone);
        pick(7, 0);
        menuItem(pad, R.id.menuItem_sensitivity);
        pick(150, 50);
        menuItem(pad, R.id.menuItem_save);
        SettingsActivityTest.find(DialogUtils.dialog.getWindow().getDecorView(), EditText.class).setText("pad4");
        confirm();

        // everything changed, then the profile loaded back
        menuItem(pad, R.id.menuItem_unmapAll);
        confirm();
        assertEquals(pad.getString(R.string.input_unmapping), pad.findPreference("inputButtonCtrl1").getSummary().toString());
        menuItem(pad, R.id.menuItem_deadzone);
        pick(0, 0);
        menuItem(pad, R.id.menuItem_load);
        ListView files = DialogUtils.dialog.getListView();
        assertEquals("pad4", files.getAdapter().getItem(0).toString());
        shadowOf(files).performItemClick(0);
        GameActivityTest.idle(1);
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_B), pad.findPreference("inputButtonCtrl1").getSummary().toString());

        // the switch turns player 4 on; the game reads the map, dead zone and sensitivity
        switchOn(pad);
        AppSettings game = new AppSettings(pad, new AppData(pad));
        assertTrue(game.inputEnabled4);
        assertEquals(6, game.inputMap4.bindings.get(KeyEvent.KEYCODE_BUTTON_B, -1));
        assertEquals(7, game.inputMapOffset4);
        assertEquals(150, game.inputMapScale4);

        // back on the input settings, player 4's switch shows it
        settings.restart().start().resume();
        assertTrue(((TogglePreference) input.findPreference("inputEnabled4")).checked);
    }

    @Test
    public void aCoresButtonMapUnmapsTakesPresetsIsSwitchedAndShowsItsKeysInDiagnostics() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuControllerActivity controllers = controllerScreen(GameActivityTest.openCoreMenu(main, "NES"));
        InputMapActivity map = (InputMapActivity) open(controllers, "NES_InputMapCustomEnabled1");

        // unmap all, then a preset: what the screen shows is what the game reads for player 1
        menuItem(map, R.id.menuItem_unmapAll);
        confirm();
        assertEquals(map.getString(R.string.input_unmapping), map.findPreference("NES_inputButtonCtrl1").getSummary().toString());
        assertEquals(0, new AppSettings(map, new AppData(map)).inputMap1.bindings.size());
        menuItem(map, R.id.menuItem_xbox360);
        confirm();
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_START), map.findPreference("NES_inputFunStart").getSummary().toString());
        assertEquals(4, new AppSettings(map, new AppData(map)).inputMap1.bindings.get(KeyEvent.KEYCODE_BUTTON_START, -1));

        // the switch turns the core's own map for player 1 off
        MenuBuilder menu = new MenuBuilder(map);
        map.onCreateOptionsMenu(menu);
        ((CompoundButton) menu.findItem(R.id.toggleSwitch).getActionView()).setChecked(false);
        assertFalse(new AppSettings(map, new AppData(map)).inputMapCustomEnabled1);

        // diagnostics show the key a controller sends
        menuItem(map, R.id.menuItem_controllerDiagnostics);
        Intent next = shadowOf(map).getNextStartedActivity();
        InputDebugActivity debug = Robolectric.buildActivity(InputDebugActivity.class, next).setup().get();
        focus(debug.getWindow().getDecorView());
        debug.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertTrue(debug.keyText.getText().toString().contains(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_X)));
    }

    @Test
    public void tiltAndGestureSetupsActAndKeepWhatTheyAreGiven() throws Exception {
        // the device has an accelerometer
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity main = StartApp.startAsLauncher();
        SettingsInputActivity input = Robolectric.buildActivity(SettingsInputActivity.class, new Intent(main, SettingsInputActivity.class)).setup().get();

        // tilt setup: the preview's ball follows a tilt, in steps and then as a stick
        SensorSettingsActivity tilt = (SensorSettingsActivity) open(input, "sensorInputEnabled");
        focus(tilt.getWindow().getDecorView());
        if (!tilt.leftRightCheck.isChecked()) tilt.leftRightCheck.performClick();
        Point rest = new Point(tilt.dpadOverlay.ballPoint);
        tiltBy(sensors, 6f);
        assertTrue(tilt.dpadOverlay.ballPoint.x != rest.x);
        tilt.findViewById(R.id.angleDeadZone).performClick();
        pick(12, 1);
        tilt.findViewById(R.id.sensorDirMode).performClick();
        tiltBy(sensors, 6f);
        assertTrue(tilt.analogStrengthBar.getProgress() > 0);
        menuItem(tilt, R.id.gesturesSave);
        AppSettings saved = new AppSettings(tilt, new AppData(tilt));
        saved.loadSensorSettings(false);
        assertEquals(12f, saved.sensorAngleDeadZone, 0f);
        assertTrue(saved.sensorPitchEnabled);

        // gesture calibration: a value picked and saved
        GestureSettingsActivity calibration = (GestureSettingsActivity) open(input, "gestureInputEnabled");
        calibration.findViewById(R.id.gestureDebounceTime).performClick();
        pick(3, 1);
        menuItem(calibration, R.id.gesturesSave);
        saved = new AppSettings(calibration, new AppData(calibration));
        saved.loadGestureSettings();
        assertEquals(3, saved.gesturesDebounceTime);

        // the core's gesture map: a stroke drawn in the prompt is bound to the pad's A button
        EmuMenuControllerActivity controllers = controllerScreen(GameActivityTest.openCoreMenu(main, "NES"));
        GestureMapActivity gestures = (GestureMapActivity) open(controllers, "NES_GesturesCustomEnabled");
        GameActivityTest.click(gestures, "NES_gesture_inputButtonCtrl1");
        focus(DialogUtils.dialog.getWindow().getDecorView());
        View pad = DialogUtils.dialog.getWindow().getDecorView().findFocus();
        stroke(pad, 300, 0);
        assertTrue(gestures.pendingIndex > 8);
        confirm();
        String bound = gestures.findPreference("NES_gesture_inputButtonCtrl1").getSummary().toString();
        assertEquals(gestures.getResources().getStringArray(R.array.gestureNames)[gestures.pendingIndex - 9], bound);
        assertEquals(6, new ControllerPresetMap(saved.getGestureCustomMap(gestures.appConfig.selectedIndex)).bindings.get(gestures.pendingIndex, -1));
    }

    @Test
    public void aTouchLayoutSavedInTheControllerSettingsIsTheGamesPad() throws Exception {
        File rom = GameActivityTest.rom("Gamma Quest.nes");
        Activity main = StartApp.startAsLauncher();
        EmuMenuControllerActivity controllers = controllerScreen(GameActivityTest.openCoreMenu(main, "NES"));

        // the touch map: the A button moved and saved as the core's own layout
        GameActivityTest.click(controllers, "NES_TouchscreenCustomEnabled");
        ShadowActivity.IntentForResult edit = shadowOf(controllers).getNextStartedActivityForResult();
        TouchMapActivity touch = Robolectric.buildActivity(TouchMapActivity.class, edit.intent).setup().get();
        focus(touch.getWindow().getDecorView());
        Sprite a = null;
        for (Sprite control : touch.mapView.controls)
            if (control.label.equals("A")) a = control;
        PointF from = a.getCenter();
        drag(touch.mapView, from, -100, 0);
        PointF to = a.getCenter();
        assertEquals(from.x - 100, to.x, 1f);
        menuItem(touch, R.id.menuItem_touchMapSave);
        assertTrue(touch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(touch).getResultCode());
        ConfigFile layout = new ConfigFile(new AppSettings(touch, new AppData(touch)).customTouchIniPath);
        assertEquals(to.x / touch.mapView.getWidth() * 100f, Float.parseFloat(layout.getValue("A", "x")), 0.01f);
        shadowOf(controllers).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(controllers.getString(R.string.toast_savingFile, controllers.getString(R.string.touchscreenCustomFile)),
                ShadowToast.getTextOfLatestToast());
        // the row's switch turned on by the user: the game reads the saved layout only then
        ((TogglePreference) controllers.findPreference("NES_TouchscreenCustomEnabled")).onCheckedChanged(null, true);

        // the game draws A where it was saved, and a touch there presses the core's A
        ((BaseMainActivity) main).onRomSelected(GameActivityTest.gameItem(rom), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GameActivity game = GameActivityTest.startGame(shadowOf(menu).getNextStartedActivity());
        android.graphics.Rect drawn = GameActivityTest.button(game, "A");
        assertEquals(to.x, drawn.exactCenterX(), 2f);
        GameActivityTest.tap(game, drawn);
        List<ShadowEmuFunctionJni.PadInput> sent = ShadowEmuFunctionJni.padStates;
        assertTrue(sent.get(sent.size() - 2).buttons[6]);
    }

    // ---- helpers ----

    /** The core menu's controller entry. */
    static EmuMenuControllerActivity controllerScreen(EmuMenuActivity menu) throws Exception {
        return (EmuMenuControllerActivity) open(menu, "screenInput");
    }

    /** The controller screen's player map, opened from its entry. */
    static AlertDialog playerMap(EmuMenuControllerActivity controllers) throws Exception {
        GameActivityTest.click(controllers, "playerControllerMap");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry and starts the screen it opens. */
    static Activity open(app.dialog.BaseActivity screen, String key) throws Exception {
        GameActivityTest.click(screen, key);
        Intent next = shadowOf(screen).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void menuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** The positive button of the prompt shown last. */
    static void confirm() throws Exception {
        DialogUtils.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameActivityTest.idle(1);
    }

    /** The number picker shown last set to value (its scale starts at min), then OK. */
    static void pick(int value, int min) throws Exception {
        SeekBar bar = DialogUtils.dialog.findViewById(R.id.seekbar);
        bar.setProgress(value - min);
        confirm();
    }

    /** The enable switch in the screen's action bar turned on. */
    static void switchOn(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        ((CompoundButton) menu.findItem(R.id.toggleSwitch).getActionView()).setChecked(true);
    }

    /** The phone tilted sideways by x (m/s2 of gravity along its width), held for a while. */
    static void tiltBy(SensorManager sensors, float x) {
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    new float[] { x, 0f, (float) Math.sqrt(9.81f * 9.81f - x * x) }).build());
        }
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawn from the middle of the view by (dx, dy). */
    static void stroke(View view, int dx, int dy) throws InterruptedException {
        drag(view, new PointF(view.getWidth() / 2f, view.getHeight() / 2f), dx, dy);
    }

    /** A finger put down at from, moved by (dx, dy) in ten steps of 20 ms and lifted. */
    static void drag(View view, PointF from, int dx, int dy) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int i = 1; i <= 10; i++) {
            // the gesture reader takes the finger's moves at most every 16 ms of the clock
            Thread.sleep(20);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from.x + dx * i / 10f, from.y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, from.x + dx, from.y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A key pressed and released while the dialog's window has the focus. */
    static void press(Dialog dialog, int keyCode) throws Exception {
        focus(dialog.getWindow().getDecorView());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    /**
     * What the system's next frame and the window manager do for a window just shown (frames are
     * paused here, see StartApp): lay it out, which attaches its views, and give it the input focus.
     */
    static void focus(View decor) throws Exception {
        java.lang.reflect.Field roots = android.view.WindowManagerGlobal.class.getDeclaredField("mRoots");
        roots.setAccessible(true);
        java.lang.reflect.Field scheduled = ViewRootImpl.class.getDeclaredField("mTraversalScheduled");
        scheduled.setAccessible(true);
        Method traversal = ViewRootImpl.class.getDeclaredMethod("doTraversal");
        traversal.setAccessible(true);
        for (Object root : new java.util.ArrayList<Object>((java.util.List<?>) roots.get(android.view.WindowManagerGlobal.getInstance()))) {
            if ((Boolean) scheduled.get(root)) traversal.invoke(root);
        }
        ((ShadowViewRootImpl) Shadow.extract(decor.getParent())).callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
    }
}


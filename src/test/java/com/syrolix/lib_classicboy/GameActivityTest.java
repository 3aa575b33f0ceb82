package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

import app.StartApp;
import app.core.touch.layout.PadLayout;
import app.playlist.art.GameItem;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The core menu (EmuMenuActivity) and a game on the core's stand-in (GameActivity), started as the
 * main screen starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class GameActivityTest {

    @Test
    public void aGameTappedOnTheMainScreenRunsOnTheCoreTakesTheTouchPadAndExitsToTheCoreMenu() throws Exception {
        File rom = rom("Alpha Quest.nes");
        Activity main = StartApp.startAsLauncher();
        ((BaseMainActivity) main).onRomSelected(gameItem(rom), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent gameIntent = shadowOf(menu).getNextStartedActivity();
        GameActivity game = startGame(gameIntent);

        // the core runs the ROM, continuing from the game's auto save
        String[] args = ShadowEmuFunctionJni.startArgs;
        assertEquals("NES", args[0]);
        assertEquals(rom.getAbsolutePath(), args[args.length - 1]);
        assertEquals(game.gameSettings.stateFilePath, option(args, "--savestate"));
        assertEquals(1, ShadowEmuFunctionJni.state);
        // the game area is laid out at the NES core's picture size (256 x 240), as wide as the screen
        layOut(game);
        assertEquals(720 + "x" + 720 * 240 / 256, game.gameSurface.getWidth() + "x" + game.gameSurface.getHeight());

        // a touch on the pad's A button reaches the core while it is held
        tap(game, button(game, "A"));
        List<ShadowEmuFunctionJni.PadInput> sent = ShadowEmuFunctionJni.padStates;
        assertTrue(sent.get(sent.size() - 2).buttons[6]);
        assertFalse(sent.get(sent.size() - 1).buttons[6]);

        // leaving the app saves the game where it stands
        ShadowEmuFunctionJni.savedStates.clear();
        running.pause().stop();
        waitFor(() -> !ShadowEmuFunctionJni.savedStates.isEmpty());
        assertEquals(game.gameSettings.stateFilePath, ShadowEmuFunctionJni.savedStates.get(0));
        running.start().resume();

        // the game menu's exit saves, stops the core and returns to the core menu, which closes
        pick(game, R.id.menuItem_exit);
        closed(game);
        assertEquals(3, ShadowEmuFunctionJni.state);
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertEquals(0, shadowOf(game).getResultIntent().getIntExtra("key_coreResult", -1));
        shadowOf(menu).receiveResult(gameIntent, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
    }

    @Test
    public void theCoreMenuRunsTheCurrentGameOpensItsScreensAndGatesTheStateInTheIssueReport() throws Exception {
        File rom = rom("Beta Quest.nes");
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = openCoreMenu(main, "NES");
        // no game chosen yet: nothing to start or resume
        assertFalse(menu.findPreference("actionResume").isEnabled());
        assertFalse(menu.findPreference("actionStartGame").isEnabled());
        assertFalse(menu.findPreference("actionRecentGames").isEnabled());
        assertFalse(menu.findPreference("screenGameSettings").isEnabled());
        // the NES core describes no cheats and no memory cards
        assertNull(menu.findPreference("gameCheats"));
        assertNull(menu.findPreference("screenMemCard"));
        assertEquals(EmuMenuAdvancedActivity.class.getName(), startedBy(menu, "screenCoreSettings"));
        assertEquals(EmuMenuControllerActivity.class.getName(), startedBy(menu, "screenInput"));

        // a game chosen in the browser is the core's current game: it starts afresh or resumes
        menu.emuConfig.setCurrentGame(menu, rom.getAbsolutePath(), null);
        menu = Robolectric.buildActivity(EmuMenuActivity.class, menu.getIntent()).setup().get();
        assertTrue(menu.findPreference("actionResume").isEnabled());
        assertEquals(rom.getName(), menu.findPreference("actionStartGame").getSummary().toString());
        assertEquals(EmuMenuGameSettingsActivity.class.getName(), startedBy(menu, "screenGameSettings"));
        click(menu, "actionStartGame");
        Intent fresh = shadowOf(menu).getNextStartedActivity();
        assertTrue(fresh.getBooleanExtra("isRestarting", false));
        shadowOf(menu).receiveResult(fresh, Activity.RESULT_CANCELED, null);
        click(menu, "actionResume");
        Intent resumed = shadowOf(menu).getNextStartedActivity();
        assertFalse(resumed.getBooleanExtra("isRestarting", true));
        GameActivity game = startGame(resumed);

        // a game closed for the controller settings opens them, then starts again where it stopped
        pick(game, R.id.menuItem_ctrl_settings);
        closed(game);
        Intent result = shadowOf(game).getResultIntent();
        assertEquals(2, result.getIntExtra("key_coreSettings", 0));
        shadowOf(menu).receiveResult(resumed, shadowOf(game).getResultCode(), result);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(EmuMenuControllerActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(menu).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent again = shadowOf(menu).getNextStartedActivity();
        assertTrue(again.getBooleanExtra(app.ui.ExtraKeys.coreIsSettingsHackKey, false));
        assertFalse(menu.isFinishing());
        assertTrue(menu.findPreference("actionRecentGames").isEnabled());

        // the issue report may attach a state only in the full version, which this is not
        click(menu, "actionIssueReport");
        DialogFragment report = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("TAG_ISSUE_REPORT_FRAGMENT");
        android.widget.CheckBox state = report.getDialog().findViewById(R.id.issueReportGameState);
        assertFalse(state.isEnabled());
        assertTrue(state.getText().toString().endsWith("(" + menu.getString(R.string.appFullVersionState_title) + ")"));
        // the game's data may be attached
        assertTrue(((android.widget.CheckBox) report.getDialog().findViewById(R.id.issueReportIfAttachData)).isChecked());
    }

    @Test
    public void theDigitalPadsZonesGamepadKeysStickHalvesAndDeadzoneReachTheCore() throws Exception {
        File rom = rom("Gamma Quest.nes");
        Activity main = StartApp.startAsLauncher();
        // the controller settings' own button map for this core: the default preset
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("NES_InputMapCustomEnabled1", true).commit();
        ((BaseMainActivity) main).onRomSelected(gameItem(rom), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GameActivity game = startGame(shadowOf(menu).getNextStartedActivity());

        // the digital pad is a 3 x 3 grid: edges press one direction, corners none on a 4-way pad
        app.util.Sprite pad = game.gameSkin.digitalPad.image;
        int w = (int) (pad.width * pad.scale), h = (int) (pad.height * pad.scale);
        assertEquals("up", directions(game, new Rect(pad.posX + w / 3, pad.posY, pad.posX + w * 2 / 3, pad.posY + h / 3)));
        assertEquals("right", directions(game, new Rect(pad.posX + w * 2 / 3, pad.posY + h / 3, pad.posX + w, pad.posY + h * 2 / 3)));
        assertEquals("left", directions(game, new Rect(pad.posX, pad.posY + h / 3, pad.posX + w / 3, pad.posY + h * 2 / 3)));
        assertEquals("", directions(game, new Rect(pad.posX, pad.posY + h * 2 / 3, pad.posX + w / 3, pad.posY + h)));

        // a gamepad's B key is the core's first action button (c1) while it is held
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(lastPad(0).buttons[6]);
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(lastPad(0).buttons[6]);

        // each half of a stick axis feeds its own slot: right and left give the stick's two signs
        stick(game, 0.8f);
        assertTrue(lastPad(0).leftX > 0);
        stick(game, -0.8f);
        assertTrue(lastPad(0).leftX < 0);

        // a second gamepad for player 2 with a 25 % deadzone: small deflections stay centred, the
        // rest of the travel is spread over the whole range
        new app.core.touch.GamepadControllerState(2, new app.core.touch.layout.PlayerSlotMap(),
                new app.core.touch.layout.ControllerPresetMap(app.core.touch.layout.ControllerPresetMap.presets.get("DEFAULT")),
                25, 100, game.axisProvider);
        stick(game, 1f);
        int full = lastPad(1).leftX;
        stick(game, 0.2f);
        assertEquals(0, lastPad(1).leftX);
        stick(game, 0.625f);
        assertEquals(full / 2, lastPad(1).leftX, 1);

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void aGamepadKeyBoundToTheSolarSensorsIncreaseHoldsItsPadButtonOnlyWhileItIsDown() throws Exception {
        Activity main = StartApp.startAsLauncher();
        // player 1's own button map for this core, stored as the controller settings store it: the
        // gamepad's L2 key is the solar sensor's increase (39)
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("NES_InputMapCustomEnabled1", true).commit();
        app.settings.AppSettings settings = new app.settings.AppSettings(main, new app.settings.AppData(main));
        settings.setInputMapString(settings.emuCoreIndex, 1, "39:" + KeyEvent.KEYCODE_BUTTON_L2);
        GameActivity game = SlotsActivityTest.play(main, "Delta Quest.nes", "Delta Quest");

        // the core's pad button 22 is pressed while the key is down, and released with it
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        assertTrue(lastPad(0).buttons[22]);
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L2));
        assertFalse(lastPad(0).buttons[22]);

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    // ---- helpers ----

    /** The directions the core got while the finger was on area. */
    static String directions(GameActivity game, Rect area) {
        List<ShadowEmuFunctionJni.PadInput> sent = ShadowEmuFunctionJni.padStates;
        int before = sent.size();
        tap(game, area);
        String[] names = { "up", "down", "left", "right" };
        String pressed = "";
        for (int i = 0; i < 4; i++)
            for (int n = before; n < sent.size(); n++)
                if (sent.get(n).buttons[i] && !pressed.contains(names[i])) pressed += (pressed.isEmpty() ? "" : "+") + names[i];
        return pressed;
    }

    /** The last pad state the core got for a player (0 based). */
    static ShadowEmuFunctionJni.PadInput lastPad(int player) {
        List<ShadowEmuFunctionJni.PadInput> sent = ShadowEmuFunctionJni.padStates;
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).player == player) return sent.get(i);
        throw new AssertionError("nothing sent for player " + player);
    }

    /** A joystick's X axis at value. */
    static void stick(GameActivity game, float value) {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, value);
        long now = SystemClock.uptimeMillis();
        game.overlay.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1f, 1f, 5, 0, android.view.InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Taps the core in the main screen's drawer and returns the core menu it opens. */
    static EmuMenuActivity openCoreMenu(Activity main, String core) throws Exception {
        app.core.CoreRegistry cores = app.core.CoreRegistry.getInstance();
        int index = 0;
        while (!core.equals(cores.getCoreName(index))) index++;
        com.google.android.material.navigation.NavigationView drawer = main.findViewById(R.id.single_navigation);
        ((BaseMainActivity) main).onNavigationItemSelected(drawer.getMenu().findItem(1000 + index));
        return Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void click(app.dialog.BaseActivity screen, String key) throws Exception {
        Preference entry = screen.findPreference(key);
        assertNotNull(key, entry);
        entry.performClick();
        idle(1);
    }

    /** Taps an entry of the core menu and returns the class of the screen it starts. */
    static String startedBy(EmuMenuActivity menu, String key) throws Exception {
        click(menu, key);
        return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
    }

    /** A ROM file in the storage the user keeps games in. */
    static File rom(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ROMs");
        dir.mkdirs();
        File rom = new File(dir, name);
        Files.write(rom.toPath(), new byte[] { 'N', 'E', 'S', 0x1a, 1, 0, 0, 0 });
        return rom;
    }

    /** The list entry of a ROM, as the main screen's lists hold it. */
    static GameItem gameItem(File rom) {
        return gameItem(rom, rom.getName().replaceFirst("\\.[^.]*$", ""));
    }

    /** The list entry of a ROM, with the game's name as the ROM database gives it. */
    static GameItem gameItem(File rom, String name) {
        GameItem item = new GameItem("0000AAAA", null, name, null, "NINTENDO_NES", rom.length());
        item.primaryPaths.add(rom.getAbsolutePath());
        return item;
    }

    /** The game screen started last. */
    static ActivityController<GameActivity> running;

    /** Waits until the game screen closes, then lets the system take it down. */
    static void closed(GameActivity game) throws Exception {
        waitFor(game::isFinishing);
        running.pause().stop().destroy();
    }

    /** Starts the game screen, lays it out at the phone's size and hands it its surface. */
    static GameActivity startGame(Intent intent) throws Exception {
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        running = Robolectric.buildActivity(GameActivity.class, intent).setup();
        idle(1);
        // the shown screen gets the focus
        running.windowFocusChanged(true);
        GameActivity game = running.get();
        layOut(game);
        waitFor(() -> ShadowEmuFunctionJni.state == 1);
        idle(3);
        return game;
    }

    /** Lays the game screen out at the phone's size and hands it its surface, as the system does. */
    static void layOut(GameActivity game) {
        View root = game.getWindow().getDecorView();
        DisplayMetrics size = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        SurfaceHolder holder = game.gameSurface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(game.gameSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, game.gameSurface.getWidth(), game.gameSurface.getHeight());
        }
    }

    static String option(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++)
            if (args[i].equals(name)) return args[i + 1];
        return null;
    }

    /** Where a button of the touch pad is on the screen. */
    static Rect button(GameActivity game, String name) {
        for (PadLayout.ButtonGroup group : game.gameSkin.sections)
            for (PadLayout.PadButton button : group.buttons)
                if (button.key.equals(name)) return button.image.bounds;
        throw new AssertionError("no button " + name);
    }

    /** A finger down and up at the centre of area. */
    static void tap(GameActivity game, Rect area) {
        long now = SystemClock.uptimeMillis();
        game.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
        game.overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, area.centerX(), area.centerY(), 0));
    }

    /** BACK opens the game menu; the entry with the id is picked from it. */
    static void pick(GameActivity game, int id) throws Exception {
        ListView list = openGameMenu(game);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                shadowOf(list).performItemClick(i);
                idle(1);
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** BACK opens the game menu; returns its list. */
    static ListView openGameMenu(GameActivity game) throws Exception {
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    interface Condition {
        boolean holds();
    }

    /** Lets the app and the core thread run until the condition holds (at most 10 s of app time). */
    static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) idle(1);
        assertTrue(condition.holds());
    }

    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}

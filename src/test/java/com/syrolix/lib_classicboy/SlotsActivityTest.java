package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.GameActivityTest.closed;
import static com.syrolix.lib_classicboy.GameActivityTest.gameItem;
import static com.syrolix.lib_classicboy.GameActivityTest.idle;
import static com.syrolix.lib_classicboy.GameActivityTest.pick;
import static com.syrolix.lib_classicboy.GameActivityTest.rom;
import static com.syrolix.lib_classicboy.GameActivityTest.startGame;
import static com.syrolix.lib_classicboy.GameActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.StartApp;

import com.syrolix.classicboypro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The in-game menus and the save slots of a game started from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class SlotsActivityTest {

    @Test
    public void aStateSavedToSlot2IsListedWithItsTimeAndLoadsBackIntoTheCore() throws Exception {
        GameActivity game = play("dq.nes", "Delta Quest");
        int core = game.emuManager.getSelectedIndex();

        // save: the ten slots are offered, slot 2 is empty; picking it saves there
        SlotsActivity slots = slots(game, R.id.menuItem_slotSave);
        assertEquals(10, slots.listView.getAdapter().getCount());
        assertEquals(slots.getString(R.string.slot_empty), slots.slots.get(2).timeStamp);
        choose(game, slots, 2);
        String slot2 = game.gameSettings.getSlotPathRoot(core, 2);
        waitFor(() -> ShadowEmuFunctionJni.savedStates.contains(slot2));
        assertTrue(new File(slot2).isFile());

        // load: only the saved slot is listed, with its time; picking it loads that state
        slots = slots(game, R.id.menuItem_slotLoad);
        assertEquals(1, slots.listView.getAdapter().getCount());
        assertEquals(2, slots.slots.get(0).index);
        assertEquals(slots.getString(R.string.slot_title, 2), slots.slots.get(0).title);
        assertNotEquals(slots.getString(R.string.slot_empty), slots.slots.get(0).timeStamp);
        // with the picture the core saved beside the state, at the NES core's picture size
        android.view.View row = slots.listView.getAdapter().getView(0, null, slots.listView);
        android.graphics.Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                row.findViewById(R.id.slotScreenshot)).getDrawable()).getBitmap();
        assertEquals(256 + "x" + 240, picture.getWidth() + "x" + picture.getHeight());
        choose(game, slots, 0);
        waitFor(() -> ShadowEmuFunctionJni.loadedStates.contains(slot2));

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void theQuickMenuSavesLocksLoadAndTiltAndTheGameMenuSetsSpeedOverlayReverbResetAndCoreOptions() throws Exception {
        // a device with an accelerometer: the game gets tilt input, which is for the full version
        org.robolectric.shadows.ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE));
        sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        GameActivity game = play("eq.nes", "Epsilon Quest");
        int core = game.emuManager.getSelectedIndex();
        assertTrue(game.motionSensor != null);

        // the pad's menu button opens the quick menu, which pauses the game; its save is the quick save
        GameActivityTest.tap(game, GameActivityTest.button(game, "MENU"));
        assertTrue(game.gameMenuHelper.isMenuOpen());
        assertEquals(2, ShadowEmuFunctionJni.state);
        GameActivityTest.tap(game, game.gameMenuHelper.saveItem.element.view.bounds);
        String quick = game.gameSettings.getSlotPathRoot(core, 0);
        waitFor(() -> ShadowEmuFunctionJni.savedStates.contains(quick));
        // loading is for the full version: the quick menu's load shows the locked message
        idle(3);
        GameActivityTest.tap(game, GameActivityTest.button(game, "MENU"));
        assertTrue(game.gameMenuHelper.isMenuOpen());
        GameActivityTest.tap(game, game.gameMenuHelper.loadItem.element.view.bounds);
        assertEquals(game.getString(R.string.toast_function_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowToast.reset();
        GameActivityTest.tap(game, game.gameMenuHelper.sensorItem.element.view.bounds);
        assertEquals(game.getString(R.string.toast_function_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(game.motionSensor.enabled);
        // BACK closes the quick menu and the game goes on
        game.overlay.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(game.gameMenuHelper.isMenuOpen());
        assertEquals(1, ShadowEmuFunctionJni.state);
        idle(3);

        // speed: the picker's steps are doubled for the core; the speed mark sets it back
        pick(game, R.id.menuItem_turboMode);
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) picker.findViewById(R.id.seekbar)).setProgress(7 + 3);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(6, game.gameSpeed);
        assertEquals(6, ShadowEmuFunctionJni.speed);
        GameActivityTest.tap(game, game.overlay.speedMark.getBounds());
        assertEquals(0, ShadowEmuFunctionJni.speed);

        // the overlay goes off and its entry then offers to show it
        pick(game, R.id.menuItem_overlay);
        assertTrue(game.overlay.overlayHide);

        // reverb: preset 3 is applied and checked in its submenu (off first, then the presets)
        pickSub(game, R.id.menuItem_audioReverb, 3 + 1);
        assertEquals(3, game.gameSettings.getAudioReverb(core));

        // the core's own entries (menu.cfg): a reset after confirming, and a palette by its position
        pickTitled(game, game.getString(R.string.core_menuGameReset));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("1 menuReset 0", last(ShadowEmuFunctionJni.commands));
        pickSub(game, game.getString(R.string.core_nes_paletteTitle), 11);
        assertEquals("2 nes_palette 11", last(ShadowEmuFunctionJni.commands));

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void theAutoSaveKeepsTwoOlderCopiesAndAStoredOptionPastTheListChecksTheFirst() throws Exception {
        File rom = rom("zq.nes");
        Activity main = StartApp.startAsLauncher();
        // three auto saves kept (the app setting), and a palette stored past the end of the list
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("gameDataAutoSaveNum", "3").putString("NES_PREF_nes_palette", "18").commit();
        ((BaseMainActivity) main).onRomSelected(gameItem(rom, "Zeta Quest"), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent start = shadowOf(menu).getNextStartedActivity();
        // the auto saves of two earlier sessions
        String auto = menu.emuConfig.stateFilePath;
        assertTrue(auto.endsWith("/zq.NES.sta"));
        new File(auto).getParentFile().mkdirs();
        java.nio.file.Files.write(new File(auto).toPath(), "state of session 2".getBytes());
        java.nio.file.Files.write(new File(auto + "1").toPath(), "state of session 1".getBytes());
        GameActivity game = startGame(start);
        assertEquals(auto, GameActivityTest.option(ShadowEmuFunctionJni.startArgs, "--savestate"));

        pickTitled(game, game.getString(R.string.core_nes_paletteTitle));
        ListView palettes = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertTrue(((android.view.MenuItem) palettes.getAdapter().getItem(0)).isChecked());
        shadowOf(palettes).performItemClick(1);
        idle(1);
        assertEquals("2 nes_palette 1", last(ShadowEmuFunctionJni.commands));

        // exiting shifts the copies by one before the core saves the session's end
        pick(game, R.id.menuItem_exit);
        closed(game);
        assertEquals("state of session 1", new String(java.nio.file.Files.readAllBytes(new File(auto + "2").toPath())));
        assertEquals("state of session 2", new String(java.nio.file.Files.readAllBytes(new File(auto + "1").toPath())));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(auto).toPath())).endsWith("zq.nes\n"));
    }

    @Test
    public void aStateExportsToTheCreatedDocumentAndAZippedOneImportsIntoTheCore() throws Exception {
        GameActivity game = play("iq.nes", "Iota Quest");
        File cache = game.getExternalCacheDir();

        // export: the document the user creates gets the state the core saves
        pick(game, R.id.menuItem_fileSave);
        ShadowActivity.IntentForResult create = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(1004, create.requestCode);
        assertEquals("[" + app.content.item.GameLibrary.getInstance(game).findByName("NES").getSummary() + "][Iota Quest].sta",
                create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File exported = new File(cache, "exported.sta");
        exported.createNewFile();
        shadowOf(game).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(uri(game, exported)));
        waitFor(() -> exported.length() > 0);
        assertTrue(new String(java.nio.file.Files.readAllBytes(exported.toPath())).startsWith("state of "));

        // import: a state in a zip is unpacked and loaded; a file manager answers the picker
        File zip = new File(cache, "shared.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("Iota Quest.sta"));
            out.write(java.nio.file.Files.readAllBytes(exported.toPath()));
            out.closeEntry();
        }
        android.content.pm.ResolveInfo manager = new android.content.pm.ResolveInfo();
        manager.activityInfo = new android.content.pm.ActivityInfo();
        manager.activityInfo.packageName = "files";
        manager.activityInfo.name = "files.Picker";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/*"), manager);
        pick(game, R.id.menuItem_fileLoad);
        ShadowActivity.IntentForResult open = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1003, open.requestCode);
        shadowOf(game).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(uri(game, zip)));
        String imported = app.settings.AppData.getStateDir(game) + "/manual/game_state.sta";
        waitFor(() -> ShadowEmuFunctionJni.loadedStates.contains(imported));

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void theQuickMenuKeepsItsSwitchesWhenTheGameScreenIsRecreated() throws Exception {
        GameActivity game = play("kq.nes", "Kappa Quest");
        GameActivityTest.tap(game, GameActivityTest.button(game, "MENU"));
        GameActivityTest.tap(game, game.gameMenuHelper.speakerItem.element.view.bounds);
        assertTrue(game.gameMenuHelper.speakerItem.on);
        assertFalse(game.gameMenuHelper.rotationItem.on);
        Thread core = app.ui.Extractor.sCoreThread;

        try {
            GameActivityTest.running.recreate();
        } catch (NullPointerException e) {
            // Robolectric's last step gives the new screen the focus before a frame (paused here, see
            // StartApp) attached its window; the screen is created and resumed by then
        }
        idle(1);
        GameActivityTest.running.windowFocusChanged(true);
        GameActivity again = GameActivityTest.running.get();
        assertTrue(again != game);
        GameActivityTest.layOut(again);
        idle(3);
        assertTrue(again.gameMenuHelper.speakerItem.on);
        assertFalse(again.gameMenuHelper.rotationItem.on);
        // the same game goes on
        assertTrue(core == app.ui.Extractor.sCoreThread);
        assertEquals(1, ShadowEmuFunctionJni.state);

        pick(again, R.id.menuItem_exit);
        closed(again);
    }

    @Test
    public void aTwoSidedDiskGameSwapsToTheDiskPickedInTheGameMenu() throws Exception {
        File rom = rom("mq.fds");
        java.nio.file.Files.write(rom.toPath(), new byte[] { 'F', 'D', 'S', 0x1a, 2, 0, 0, 0 });
        Activity main = StartApp.startAsLauncher();
        ((BaseMainActivity) main).onRomSelected(gameItem(rom, "My Quest"), "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GameActivity game = startGame(shadowOf(menu).getNextStartedActivity());
        assertEquals(2, game.diskCount);

        pickSub(game, game.getString(R.string.core_menuDiskChange), 1);
        assertEquals("2 menuSelectCDIndex 1", last(ShadowEmuFunctionJni.commands));
        waitFor(() -> game.diskIndex == 1);
        assertEquals(game.getString(R.string.toast_gameDiskChanged, "mq #2"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void anN64GamesControllerPakIsPickedFromItsSubmenuInPakOrder() throws Exception {
        GameActivity game = play(StartApp.startAsLauncher(), n64Item("nq.z64", "0000BBBB", "N Quest"));
        assertEquals("mupen64plus", ShadowEmuFunctionJni.startArgs[0]);
        // player 1 starts with a memory pak; the other players are not plugged in
        assertEquals(2, ShadowEmuFunctionJni.paks[0]);
        assertEquals(0, ShadowEmuFunctionJni.paks[1]);

        // player 1's paks come first, in the order none, memory, rumble, transfer
        pickSub(game, R.id.menuItem_paks, 2);
        assertEquals(3, ShadowEmuFunctionJni.paks[0]);
        pick(game, R.id.menuItem_paks);
        ListView paks = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, paks.getAdapter().getCount());
        assertTrue(((android.view.MenuItem) paks.getAdapter().getItem(2)).isChecked());
        paks.performItemClick(null, 0, 0);
        idle(1);
        assertEquals(1, ShadowEmuFunctionJni.paks[0]);

        // the exit's state gets the picture the app asks the core for, at the N64 core's picture size
        pick(game, R.id.menuItem_exit);
        closed(game);
        assertEquals(320, android.graphics.BitmapFactory.decodeFile(game.gameSettings.stateFilePath + ".png").getWidth());
    }

    @Test
    public void anN64GamesSpeedPickerRunsFasterThanNormalAboveTheMarkAndSlowerBelowIt() throws Exception {
        GameActivity game = play(StartApp.startAsLauncher(), n64Item("sq.z64", "0000CCCC", "S Quest"));

        // one step up the picker runs the core faster than normal (100 %), one step down slower
        speedStep(game, 1);
        assertTrue("speed " + ShadowEmuFunctionJni.speed, ShadowEmuFunctionJni.speed > 100);
        speedStep(game, -1);
        assertTrue("speed " + ShadowEmuFunctionJni.speed, ShadowEmuFunctionJni.speed < 100);

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    @Test
    public void savingOverARatedSlotClearsItsStoredRatingAndTheOtherSlotKeepsItsOwn() throws Exception {
        // a first session saves slots 2 and 3; its exit leaves the auto save (and its folder)
        GameActivity game = play("rq.nes", "Rho Quest");
        int core = game.emuManager.getSelectedIndex();
        for (int slot = 2; slot <= 3; slot++) {
            String path = game.gameSettings.getSlotPathRoot(core, slot);
            choose(game, slots(game, R.id.menuItem_slotSave), slot);
            waitFor(() -> ShadowEmuFunctionJni.savedStates.contains(path));
        }
        pick(game, R.id.menuItem_exit);
        closed(game);
        game = play("rq.nes", "Rho Quest");

        // the next session marks both slots from their long-press menu; cancelling the list stores the marks
        SlotsActivity slots = slots(game, R.id.menuItem_slotSave);
        mark(slots, 2, 2);
        mark(slots, 3, 3);
        ((android.view.ViewGroup) slots.listPanel.getChildAt(1)).getChildAt(0).performClick(); // Cancel
        answered(game, slots);

        // saving over slot 2 again, confirmed, drops its rating from the game's config
        slots = slots(game, R.id.menuItem_slotSave);
        assertEquals(2, slots.slots.get(2).rating);
        slots.listView.performItemClick(slots.listView.getAdapter().getView(2, null, slots.listView), 2, 2);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        answered(game, slots);
        app.settings.SlotRateConfig rates = new app.settings.SlotRateConfig(game.gameSettings.autoSaveConfigPath);
        assertEquals(0, rates.getSlotRate(2));
        assertEquals(3, rates.getSlotRate(3));

        pick(game, R.id.menuItem_exit);
        closed(game);
    }

    // ---- helpers ----

    /** A file as a document app hands it out: a content URI that answers its name and size. */
    static android.net.Uri uri(Activity activity, File file) {
        Robolectric.setupContentProvider(DocumentsApp.class, "files.documents");
        return android.net.Uri.parse("content://files.documents" + file.getAbsolutePath());
    }

    /** The document app (another app on the device): serves files by path. */
    public static class DocumentsApp extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static String last(java.util.List<String> list) {
        return list.get(list.size() - 1);
    }

    /** BACK opens the game menu; the entry with the title is picked from it. */
    static void pickTitled(GameActivity game, String title) throws Exception {
        ListView list = GameActivityTest.openGameMenu(game);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle().toString().trim().equals(title)) {
                shadowOf(list).performItemClick(i);
                idle(1);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens a submenu of the game menu (by its id, or its title) and picks its entry at position. */
    static void pickSub(GameActivity game, Object submenu, int position) throws Exception {
        if (submenu instanceof Integer) pick(game, (int) (Integer) submenu);
        else pickTitled(game, (String) submenu);
        ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(position);
        idle(1);
    }

    /** The game menu's speed picker set to step (-7 to 7) and confirmed. */
    static void speedStep(GameActivity game, int step) throws Exception {
        pick(game, R.id.menuItem_turboMode);
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) picker.findViewById(R.id.seekbar)).setProgress(step + 7);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /** A game tapped on the main screen, running on the core. */
    static GameActivity play(String romName, String gameName) throws Exception {
        return play(StartApp.startAsLauncher(), romName, gameName);
    }

    /** A game tapped on the main screen main, running on the core. */
    static GameActivity play(Activity main, String romName, String gameName) throws Exception {
        return play(main, gameItem(rom(romName), gameName));
    }

    /** A list entry tapped on the main screen main, running on the core. */
    static GameActivity play(Activity main, app.playlist.art.GameItem item) throws Exception {
        ((BaseMainActivity) main).onRomSelected(item, "GALLERY");
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        return startGame(shadowOf(menu).getNextStartedActivity());
    }

    /** The list entry of an N64 ROM whose file holds the big-endian header's first word. */
    static app.playlist.art.GameItem n64Item(String romName, String id, String name) throws Exception {
        File rom = rom(romName);
        java.nio.file.Files.write(rom.toPath(), java.nio.ByteBuffer.allocate(0x40).putInt(0x80371240).array());
        app.playlist.art.GameItem item = new app.playlist.art.GameItem(id, null, name, null, "NINTENDO_N64", rom.length());
        item.primaryPaths.add(rom.getAbsolutePath());
        return item;
    }

    /** The slot list the game menu's entry opens. */
    static SlotsActivity slots(GameActivity game, int menuItem) throws Exception {
        pick(game, menuItem);
        Intent started = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertEquals(SlotsActivity.class.getName(), started.getComponent().getClassName());
        SlotsActivity slots = Robolectric.buildActivity(SlotsActivity.class, started).setup().get();
        idle(1);
        return slots;
    }

    /** Taps a row of the slot list and hands its answer back to the game. */
    static void choose(GameActivity game, SlotsActivity slots, int row) throws Exception {
        ListView list = slots.listView;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        answered(game, slots);
    }

    /** Hands the answer of the closing slot list back to the game. */
    static void answered(GameActivity game, SlotsActivity slots) throws Exception {
        assertTrue(slots.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(request.intent, shadowOf(slots).getResultCode(), shadowOf(slots).getResultIntent());
        idle(1);
    }

    /** Long-presses a row of the slot list and marks it with stars from its menu. */
    static void mark(SlotsActivity slots, int row, int stars) throws Exception {
        ListView list = slots.listView;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        idle(1);
        shadowOf(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle(1);
        shadowOf(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(stars);
        idle(1);
    }
}

package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import app.StartApp;
import app.files.ConfigFile;
import app.parcel.CheatCode;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class CheatsTest {

    static final List<String> BUILT_IN = Arrays.asList("Infinite Lives", "Start Level", "Max Coins");

    /**
     * The core menu's cheats entry, for the core's current game: the built-in list of the game's
     * section, two codes and a RAM cheat added, an option and a plain cheat chosen, edit and remove
     * on long press, a manual save, the apply switch; the result goes back to the core menu, which
     * hands the chosen cheats on, and the screen opened again shows them all.
     */
    @Test
    public void cheatsFromTheCoreMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = openGame(main, "N64", makeRom("Test Game.z64", 0x0A1B2C3D, 0x4E5F6071));
        CheatsActivity cheats = openCheats(menu).get();
        assertEquals(BUILT_IN, rows(cheats));

        // a code left empty gets the code's answer, and nothing is added
        CheatsActivity.CheatEditDialog empty = fill(openDialog(cheats, R.id.buttonCheatsAdd), "Empty", "");
        assertEquals(cheats.getString(R.string.toast_cheatCodeError), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isAdded());
        assertEquals(3, rows(cheats).size());
        empty.dismiss();
        fill(openDialog(cheats, R.id.buttonCheatsAdd), "Infinite Ammo", "8109A2F0  2400");
        fill(openDialog(cheats, R.id.buttonCheatsAdd), "Invincible", "800F1234 0001+800F1236 0001");
        fill(openDialog(cheats, R.id.buttonCheatsRawAdd), "Health", "1A2B", "63");
        assertEquals(Arrays.asList("Infinite Lives", "Start Level", "Max Coins", "Infinite Ammo", "Invincible", "Health"), rows(cheats));
        assertEquals("8109A2F0 2400", cheats.cheats.get(3).name);
        assertEquals("800F1234 0001\n800F1236 0001", cheats.cheats.get(4).name);
        assertEquals(0x1A2B, cheats.cheats.get(5).start);

        // an option cheat gets the chosen option, the others are switched on by a tap
        assertEquals(Arrays.asList("Disabled", "Level 1", "Level 2", "Level 3"), pickOption(cheats, 1, 2));
        tap(cheats, 0);
        tap(cheats, 3);
        assertEquals(2, cheats.cheats.get(1).flags);
        assertTrue(cheats.cheats.get(0).special && cheats.cheats.get(1).special && cheats.cheats.get(3).special);

        // long press: edit the second code, remove the RAM cheat
        longPress(cheats, 4, 0);
        CheatsActivity.CheatEditDialog editing = (CheatsActivity.CheatEditDialog) cheats.getSupportFragmentManager().findFragmentByTag("CheatDialog");
        assertEquals("800F1234 0001\n800F1236 0001", ((EditText) editing.requireView().findViewById(R.id.cheatCodeEdit)).getText().toString());
        fill(editing, "Invincible (edited)", "800F1234 0002");
        longPress(cheats, 5, 1);
        confirm();
        assertEquals(Arrays.asList("Infinite Lives", "Start Level", "Max Coins", "Infinite Ammo", "Invincible (edited)"), rows(cheats));
        assertEquals("800F1234 0002", cheats.cheats.get(4).name);

        // saved to a file of the core's cheats folder, under the game's name
        cheats.findViewById(R.id.buttonCheatsSave).performClick();
        confirm();
        ConfigFile file = new ConfigFile(new File(cheats.emuSettings.getSelectedSubDirectory(cheats, "cheats"), "Test Game.cht").getAbsolutePath());
        assertEquals("5", file.getValue("INFO", "total"));
        assertEquals("Infinite Ammo", file.getValue("CHEAT_3", "desc"));

        // the apply switch on, then back to the core menu with the chosen cheats
        Toolbar toolbar = cheats.findViewById(R.id.toolbar);
        ((SwitchCompat) toolbar.getMenu().findItem(R.id.toggleSwitch).getActionView()).setChecked(true);
        Intent result = back(cheats, menu);
        assertEquals("0--1,1-1", result.getStringExtra("key_cheatsPayload"));
        assertTrue(result.getBooleanExtra("key_cheatsApply", false));

        // opened again: the saved choices and the added codes are back
        cheats = openCheats(menu).get();
        assertEquals("0--1,1-1", cheats.getIntent().getStringExtra("cheatArgs"));
        assertEquals(Arrays.asList("Infinite Lives", "Start Level", "Max Coins", "Infinite Ammo", "Invincible (edited)"), rows(cheats));
        assertEquals(2, cheats.cheats.get(1).flags);
        assertTrue(cheats.cheats.get(0).special && cheats.cheats.get(3).special);
        assertFalse(cheats.cheats.get(2).special || cheats.cheats.get(4).special);
    }

    /**
     * The game menu's cheats entry while the game runs: the built-in list of the running game, an
     * option chosen and the apply switch on; back in the game, the core gets the chosen cheats and
     * the game's cheats file.
     */
    @Test
    public void cheatsFromTheGameMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = openGame(main, "N64", makeRom("Test Game.z64", 0x0A1B2C3D, 0x4E5F6071));
        menu.findPreference("actionResume").performClick();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        idle();
        game.onKey(game.overlay, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.onKey(game.overlay, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int entry = 0;
        while (!game.getString(R.string.core_menuCheats).equals(((MenuItem) items.getItemAtPosition(entry)).getTitle().toString().trim())) entry++;
        shadowOf(items).performItemClick(entry);
        idle();
        Intent started = shadowOf(game).peekNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("isGameRunning", false));
        CheatsActivity cheats = Robolectric.buildActivity(CheatsActivity.class, started).setup().get();
        assertEquals(BUILT_IN, rows(cheats));
        pickOption(cheats, 1, 2);
        Toolbar toolbar = cheats.findViewById(R.id.toolbar);
        ((SwitchCompat) toolbar.getMenu().findItem(R.id.toggleSwitch).getActionView()).setChecked(true);
        back(cheats, game);
        assertEquals("1-1", ShadowEmuFunctionJni.cheatArgs);
        List<String> told = ShadowEmuFunctionJni.cheatFiles;
        assertEquals("1 1 " + game.gameSettings.autoSavePath + " " + cheats.emuContext.dataSaveDir + "/mupen64plus.cht", told.get(told.size() - 1));
        assertEquals("2", new ConfigFile(game.gameSettings.autoSavePath).getValue("CHEAT_1", "list_option"));
    }

    /** The built-in list is the section of the game's header CRC; hiding it keeps the user's codes. */
    @Test
    public void builtInListOfTheGame() throws Exception {
        Activity main = StartApp.startAsLauncher();
        CheatsActivity cheats = openCheats(openGame(main, "N64", makeRom("Other Game.z64", 0x11223344, 0x55667788))).get();
        assertEquals(Collections.singletonList("Moon Jump"), rows(cheats));
        cheats = openCheats(openGame(main, "N64", makeRom("Unknown Game.z64", 0x12345678, 0x9ABCDEF0))).get();
        assertEquals(Collections.emptyList(), rows(cheats));

        EmuMenuActivity menu = openGame(main, "N64", makeRom("Test Game.z64", 0x0A1B2C3D, 0x4E5F6071));
        cheats = openCheats(menu).get();
        fill(openDialog(cheats, R.id.buttonCheatsAdd), "Infinite Ammo", "8109A2F0 2400");
        CheckBox hide = cheats.findViewById(R.id.checkHideBuiltIn);
        hide.performClick();
        assertEquals(Collections.singletonList("Infinite Ammo"), rows(cheats));
        hide.performClick();
        idle();
        assertEquals(Arrays.asList("Infinite Lives", "Start Level", "Max Coins", "Infinite Ammo"), rows(cheats));
        // hidden, the list is not read when the screen opens again
        hide.performClick();
        back(cheats, menu);
        cheats = openCheats(menu).get();
        assertTrue(((CheckBox) cheats.findViewById(R.id.checkHideBuiltIn)).isChecked());
        assertEquals(Collections.singletonList("Infinite Ammo"), rows(cheats));
    }

    /**
     * A core without a built-in list: codes of its two types and a RAM cheat, select all, saved to a
     * file (again, over it, when confirmed) and loaded into another game's list; loaded twice they
     * are not doubled, and a file of another kind is refused.
     */
    @Test
    public void cheatFileRoundTrip() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = openGame(main, "SNES", makeFile("Test Game.sfc"));
        CheatsActivity cheats = openCheats(menu).get();
        assertEquals(Collections.emptyList(), rows(cheats));
        fill(openDialog(cheats, R.id.buttonCheatsAdd), "Lives", "7E0DBE:09");
        CheatsActivity.CheatEditDialog dialog = openDialog(cheats, R.id.buttonCheatsAdd);
        ((Spinner) dialog.requireView().findViewById(R.id.cheatTypeSpinner)).setSelection(1);
        fill(dialog, "Hearts", "DD32-6DAD");
        dialog = openDialog(cheats, R.id.buttonCheatsRawAdd);
        ((RadioGroup) dialog.requireView().findViewById(R.id.cheatInputSize)).check(R.id.radio16bit);
        ((RadioGroup) dialog.requireView().findViewById(R.id.cheatInputFormat)).check(R.id.radioSigned);
        fill(dialog, "Timer", "7E0010", "-5");
        cheats.findViewById(R.id.checkSelectAll).performClick();
        assertTrue(cheats.cheats.get(0).special && cheats.cheats.get(1).special && cheats.cheats.get(2).special);

        cheats.findViewById(R.id.buttonCheatsSave).performClick();
        confirm();
        tap(cheats, 1);
        cheats.findViewById(R.id.buttonCheatsSave).performClick();
        confirm();
        assertEquals(cheats.getString(R.string.confirmOverwriteFile_message, "Test Game.cht"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        File cheatsDir = new File(cheats.emuSettings.getSelectedSubDirectory(cheats, "cheats"));
        assertEquals("false", new ConfigFile(new File(cheatsDir, "Test Game.cht").getAbsolutePath()).getValue("CHEAT_1", "enable"));
        List<CheatCode> made = new ArrayList<>(cheats.cheats);
        back(cheats, menu);

        cheats = openCheats(openGame(main, "SNES", makeFile("Other Game.sfc"))).get();
        assertEquals(Collections.emptyList(), rows(cheats));
        loadFile(cheats, "Test Game.cht");
        assertEquals(cheats.getString(R.string.toast_newCheatCodeFound, 3), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Lives", "Hearts", "Timer"), rows(cheats));
        // codes by type and code, the RAM cheat by address, value, size and format
        for (int i = 0; i < 3; i++) {
            CheatCode a = made.get(i), b = cheats.cheats.get(i);
            assertArrayEquals(new Object[]{a.type, i < 2 ? a.name : null, a.start, a.end, a.width, a.height, a.special},
                    new Object[]{b.type, i < 2 ? b.name : null, b.start, b.end, b.width, b.height, b.special});
        }
        assertArrayEquals(new int[]{16, 262144, Integer.MIN_VALUE}, new int[]{made.get(0).type, made.get(1).type, made.get(2).type});
        assertArrayEquals(new long[]{0x7E0010, -5, 1, 1}, new long[]{made.get(2).start, made.get(2).end, made.get(2).width, made.get(2).height});
        assertArrayEquals(new boolean[]{true, false, true}, new boolean[]{made.get(0).special, made.get(1).special, made.get(2).special});
        loadFile(cheats, "Test Game.cht");
        assertEquals(cheats.getString(R.string.toast_noCheatCodeFound), ShadowToast.getTextOfLatestToast());
        try (FileOutputStream out = new FileOutputStream(new File(cheatsDir, "notes.txt"))) {
            out.write("not a cheat file\n".getBytes());
        }
        loadFile(cheats, "notes.txt");
        assertEquals(cheats.getString(R.string.toast_fileFormatError), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(cheats).size());

        // an option cheat whose options are empty shows its codes when tapped
        try (FileOutputStream out = new FileOutputStream(new File(cheatsDir, "codes.cht"))) {
            out.write(("[INFO]\ntype=manual\ntotal=1\n[CHEAT_0]\ntype=1073741824\ndesc=All Items\ncode=7E0001:01,7E0002:02\n"
                    + "address=0\nvalue=0\nsize=0\nformat=0\nenable=false\nbuiltin=true\noptions=\nlist_index=0\nlist_option=0\n").getBytes());
        }
        loadFile(cheats, "codes.cht");
        tap(cheats, 3);
        assertEquals("7E0001:01\n7E0002:02",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The option chosen for a built-in cheat is kept by its index, also when the screen comes back
     * from its saved state; the first entry of the options turns the cheat off.
     */
    @Test
    public void optionOfABuiltInCheat() throws Exception {
        Activity main = StartApp.startAsLauncher();
        EmuMenuActivity menu = openGame(main, "N64", makeRom("Test Game.z64", 0x0A1B2C3D, 0x4E5F6071));
        ActivityController<CheatsActivity> screen = openCheats(menu);
        pickOption(screen.get(), 1, 3);
        // in the background the app's process ends; the screen comes back from its saved state
        Bundle state = new Bundle();
        screen.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        CheatsActivity cheats = Robolectric.buildActivity(CheatsActivity.class, screen.getIntent()).setup(state).get();
        assertEquals(BUILT_IN, rows(cheats));
        back(cheats, menu);
        cheats = openCheats(menu).get();
        assertEquals("1-2", cheats.getIntent().getStringExtra("cheatArgs"));
        assertEquals(BUILT_IN, rows(cheats));
        assertEquals(3, cheats.cheats.get(1).flags);

        pickOption(cheats, 1, 0);
        assertFalse(cheats.cheats.get(1).special);
        back(cheats, menu);
        cheats = openCheats(menu).get();
        assertEquals("", cheats.getIntent().getStringExtra("cheatArgs"));
        assertFalse(cheats.cheats.get(1).special);
    }

    /**
     * The game was played before with this core: it is the core's current game, and its auto-save
     * folder, where the cheats are kept, is there. Opens the core from the main screen's drawer.
     */
    private static EmuMenuActivity openGame(Activity main, String core, File rom) throws Exception {
        EmuMenuSettingsTest.setCurrentGame(main, core, rom);
        EmuMenuActivity menu = GameActivityTest.openCoreMenu(main, core);
        new File(menu.emuConfig.autoSaveDir).mkdirs();
        return menu;
    }

    /** Taps the core menu's cheats entry and returns the cheats screen once its list is read. */
    private static ActivityController<CheatsActivity> openCheats(EmuMenuActivity menu) throws Exception {
        Preference entry = menu.findPreference("gameCheats");
        assertTrue(entry.isEnabled());
        entry.performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).peekNextStartedActivityForResult();
        assertEquals(CheatsActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<CheatsActivity> screen = Robolectric.buildActivity(CheatsActivity.class, started.intent).setup();
        for (int i = 0; i < 100 && !screen.get().readingDone; i++) idle();
        assertTrue(screen.get().readingDone);
        return screen;
    }

    /** Taps Return; the result goes back to the screen that opened it, as the system hands it on. */
    private static Intent back(CheatsActivity cheats, Activity menu) {
        ViewGroup buttons = (ViewGroup) cheats.findViewById(R.id.buttonCheatsSave).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(cheats.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cheats).getResultCode());
        Intent result = shadowOf(cheats).getResultIntent();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        return result;
    }

    /** The descriptions the list shows. */
    private static List<String> rows(CheatsActivity cheats) {
        ListView list = cheats.findViewById(R.id.cheatsListView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.cheatDescription)).getText().toString());
        }
        return texts;
    }

    private static void tap(CheatsActivity cheats, int row) {
        ((ListView) cheats.findViewById(R.id.cheatsListView)).performItemClick(null, row, row);
    }

    /** Taps an option cheat and picks an entry of its options; returns the entries shown. */
    private static List<String> pickOption(CheatsActivity cheats, int row, int which) throws Exception {
        tap(cheats, row);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) shown.add(options.getItemAtPosition(i).toString());
        options.performItemClick(null, which, which);
        idle();
        return shown;
    }

    private static CheatsActivity.CheatEditDialog openDialog(CheatsActivity cheats, int button) throws Exception {
        cheats.findViewById(button).performClick();
        idle();
        return (CheatsActivity.CheatEditDialog) cheats.getSupportFragmentManager().findFragmentByTag("CheatDialog");
    }

    /** Fills in description and code (or address and value) and taps OK. */
    private static CheatsActivity.CheatEditDialog fill(CheatsActivity.CheatEditDialog dialog, String... fields) throws Exception {
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.editDescription)).setText(fields[0]);
        if (fields.length == 2) {
            ((EditText) view.findViewById(R.id.cheatCodeEdit)).setText(fields[1]);
        } else {
            ((EditText) view.findViewById(R.id.editAddress)).setText(fields[1]);
            ((EditText) view.findViewById(R.id.editValue)).setText(fields[2]);
        }
        dialog.okButton.performClick();
        idle();
        return dialog;
    }

    /** Long-presses a row and picks an entry of its menu (0 edit, 1 remove). */
    private static void longPress(CheatsActivity cheats, int row, int choice) throws Exception {
        ListView list = cheats.findViewById(R.id.cheatsListView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        idle();
    }

    /** Taps OK on the dialog shown last. */
    private static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Load, then the file in the chooser (which lists the cheats folder). */
    private static void loadFile(CheatsActivity cheats, String name) throws Exception {
        cheats.findViewById(R.id.buttonCheatsLoad).performClick();
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i).toString())) {
                files.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** An N64 ROM (.z64 byte order) whose header holds the two CRC words. */
    private static File makeRom(String name, int crc1, int crc2) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(0x1000);
        header.putInt(0, 0x80371240).putInt(0x10, crc1).putInt(0x14, crc2);
        return writeFile(name, header.array());
    }

    private static File makeFile(String name) throws Exception {
        return writeFile(name, new byte[0x1000]);
    }

    private static File writeFile(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "roms/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(5);
    }
}

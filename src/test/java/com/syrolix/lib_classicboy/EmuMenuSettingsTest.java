/*
 * Tests the core menu's settings screens under Robolectric. Each test starts the launcher, opens
 * the core menu and builds each entry's screen from the intent it started. The tests write saves,
 * cards and ROMs straight to disk, tap preferences, answer the document picker through
 * PickedDocuments and confirm dialogs. They then compare file bytes, stored preferences and
 * toasts. The helpers that tap, answer or confirm each end in idle(), so posted work has run
 * before the next check. answer() needs the request a click just started, and confirm() needs the
 * dialog that followed.
 */
package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.GameActivityTest.openCoreMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.PickedDocuments;
import app.StartApp;
import app.core.CoreRegistry;
import app.dialog.BaseActivity;
import app.settings.AppSettings;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.PathPreference;
import com.syrolix.lib_classicboy.preference.TogglePreference;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens of the core menu: game settings (backup memory, game state, apply cheats),
 * core settings (built from the core's settings file) and memory cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class EmuMenuSettingsTest {

    /** Export, import, revert and reset a game's backup memory from the core menu's game settings. */
    @Test
    public void backupMemoryFromTheCoreMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        // The returned folder is where documents the app writes through the picker appear, and the
        // export checks read from it.
        File picked = PickedDocuments.install(main);
        // The ROM is 512 zero bytes; the game name Game comes from its file name through
        // setCurrentGame.
        File rom = makeFile("roms/Game.gba", new byte[512]);
        setCurrentGame(main, "mGBA", rom);
        EmuMenuActivity menu = openCoreMenu(main, "mGBA");
        byte[] played = bytes(8192, 1);
        // The save is Game.sav in the core's internal save folder, and Game.sav.bck is the name
        // the backup checks expect beside it.
        File save = makeFile(menu.emuConfig.internalSaveDir + "/Game.sav", played);
        File backup = new File(save.getPath() + ".bck");
        EmuMenuGameSettingsActivity settings = openEntry(menu, "screenGameSettings", EmuMenuGameSettingsActivity.class);

        // export into a picked folder, as "<game> (yyyy_MM_dd_kk_mm).sav"
        click(settings, "safGameBckMemExport");
        // now is taken after the click so the expected name uses the minute of the export; in
        // Android's DateFormat, kk is the 1-24 hour.
        Date now = new Date();
        // tree() answers with a folder rather than a file, so the app chooses the file name inside
        // it.
        answer(settings, PickedDocuments.result(PickedDocuments.tree()));
        String name = "Game (" + DateFormat.format("yyyy_MM_dd_kk_mm", now) + ").sav";
        assertArrayEquals(played, Files.readAllBytes(new File(picked, name).toPath()));

        // import a picked file: the save is backed up first
        byte[] other = bytes(8192, 7);
        click(settings, "safGameBckMemImport");
        answer(settings, PickedDocuments.result(PickedDocuments.document("Other.sav", null, other)));
        // Accepting the prompt moves the old bytes to the backup and writes the picked ones into
        // the save.
        confirm();
        assertEquals(settings.getString(R.string.toast_operationDone), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(other, Files.readAllBytes(save.toPath()));
        assertArrayEquals(played, Files.readAllBytes(backup.toPath()));
        // the same file again changes nothing: the backup stays
        click(settings, "safGameBckMemImport");
        answer(settings, PickedDocuments.result(PickedDocuments.document("Same.sav", null, other)));
        confirm();
        assertArrayEquals(played, Files.readAllBytes(backup.toPath()));

        // revert puts the backup back and keeps it
        click(settings, "gameBackupMemRevert");
        confirm();
        assertArrayEquals(played, Files.readAllBytes(save.toPath()));
        assertTrue(backup.exists());

        // reset backs the save up, then deletes it
        Files.write(save.toPath(), other);
        click(settings, "gameBackupMemReset");
        confirm();
        assertFalse(save.exists());
        assertArrayEquals(other, Files.readAllBytes(backup.toPath()));
    }

    /**
     * N64: the title lookup that finds no line keeps the game's name; a whole .srm is split into
     * .eep/.mpk/.sra/.fla (the old sections kept as .bck); the apply-cheats switch sets what the
     * core menu reads.
     */
    @Test
    public void n64SrmSplitAndCheatsSwitch() throws Exception {
        Activity main = StartApp.startAsLauncher();
        PickedDocuments.install(main);
        // ByteBuffer writes these ints big-endian into a 0x1000-byte header, and the rest stays
        // zero.
        ByteBuffer header = ByteBuffer.allocate(0x1000).putInt(0, 0x80371240).putInt(0x10, 0x12345678).putInt(0x14, 0x9ABCDEF0);
        setCurrentGame(main, "N64", makeFile("roms/Mario.z64", header.array()));
        EmuMenuActivity menu = openCoreMenu(main, "N64");
        // the core's title list (mupen64plus.ini) names other games only
        makeFile(menu.emuContext.dataSaveDir + "/mupen64plus.ini", "[0]\nGoodName=Other\nCRC=11111111 22222222\n".getBytes());
        // Only an older .eep exists beforehand, so after the split only .eep may have a .bck.
        File saves = new File(menu.emuConfig.internalSaveDir);
        byte[] oldEeprom = bytes(2048, 11);
        makeFile(saves + "/Mario.eep", oldEeprom);
        EmuMenuGameSettingsActivity settings = openEntry(menu, "screenGameSettings", EmuMenuGameSettingsActivity.class);
        // Opening the screen shows a progress dialog while the title is looked up, and up to 50
        // idle rounds wait for it to close.
        for (int i = 0; i < 50 && settings.progressDialog.isShowing(); i++) idle();
        // No line in the list matches, so the name is Mario.z64 without its extension.
        assertEquals("Mario", settings.gameName);

        // 296960 bytes is the sum of the four section sizes below: 2048 + 131072 + 32768 + 131072.
        byte[] srm = bytes(296960, 13);
        click(settings, "safGameBckMemImport");
        answer(settings, PickedDocuments.result(PickedDocuments.document("Mario.srm", null, srm)));
        confirm();
        String[] sections = {".eep", ".mpk", ".sra", ".fla"};
        int[] sizes = {2048, 131072, 32768, 131072};
        // offset advances by each section's size after its check: .eep at 0, .mpk at 2048, .sra at
        // 133120 and .fla at 165888, ending exactly at 296960.
        for (int i = 0, offset = 0; i < sections.length; offset += sizes[i++]) {
            assertArrayEquals(sections[i], Arrays.copyOfRange(srm, offset, offset + sizes[i]),
                    Files.readAllBytes(new File(saves, "Mario" + sections[i]).toPath()));
        }
        assertArrayEquals(oldEeprom, Files.readAllBytes(new File(saves, "Mario.eep.bck").toPath()));
        assertFalse(new File(saves, "Mario.mpk.bck").exists());

        // The switch is flipped through its row's widget, and a fresh AppSettings for the same
        // core must then read cheats as on.
        toggle(settings, "N64_ApplyGameCheats");
        assertTrue(new AppSettings(settings, settings.emuContext).isApplyCheats());
    }

    /**
     * Export the auto state a game played and exited leaves (with its picture) as a zip, then import
     * it back over a newer one, which is kept as .sta1.
     */
    @Test
    public void gameStateExportAndImport() throws Exception {
        Activity main = StartApp.startAsLauncher();
        File picked = PickedDocuments.install(main);
        // Playing and leaving through the game menu's exit item leaves the state file that the
        // core menu's config points at.
        GameActivity game = SlotsActivityTest.play(main, "Game.nes", "Game");
        GameActivityTest.pick(game, R.id.menuItem_exit);
        GameActivityTest.closed(game);
        EmuMenuActivity menu = openCoreMenu(main, "NES");
        File state = new File(menu.emuConfig.stateFilePath);
        byte[] saved = Files.readAllBytes(state.toPath());
        EmuMenuGameSettingsActivity settings = openEntry(menu, "screenGameSettings", EmuMenuGameSettingsActivity.class);

        click(settings, "gameStateExport");
        // The empty picked document is the export target, and the zip is read back from the picked
        // folder.
        answer(settings, PickedDocuments.result(PickedDocuments.document("Game state.zip", null, new byte[0])));
        File zip = new File(picked, "Game state.zip");
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipFile in = new ZipFile(zip)) {
            // Entries are keyed by base name, so folder prefixes inside the zip do not affect the
            // lookups.
            for (ZipEntry entry : Collections.list(in.entries()))
                entries.put(new File(entry.getName()).getName(), in.getInputStream(entry).readAllBytes());
        }
        assertArrayEquals(saved, entries.get("game_state.sta"));
        assertTrue(entries.containsKey("game_state.png") && entries.containsKey("game_state.cfg"));

        byte[] newer = bytes(4096, 9);
        // Overwriting the state makes the import a real change, so the kept copy can be told apart
        // from the restored one.
        Files.write(state.toPath(), newer);
        click(settings, "gameStateImport");
        answer(settings, PickedDocuments.result(PickedDocuments.document(zip.getName(), null, Files.readAllBytes(zip.toPath()))));
        confirm();
        assertArrayEquals(saved, Files.readAllBytes(state.toPath()));
        // The replaced state is kept beside it with "1" appended, so a .sta file gives .sta1.
        assertArrayEquals(newer, Files.readAllBytes(new File(state.getPath() + "1").toPath()));
        assertTrue(settings.isFinishing());
    }

    /**
     * Core settings built from the core's settings file; the BIOS path entry copies a picked file
     * into the core's bios folder (a name that leads out of it is refused); reset deletes it.
     */
    @Test
    public void coreSettingsFromTheCoreMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        PickedDocuments.install(main);
        EmuMenuActivity menu = openCoreMenu(main, "PlayStation");
        EmuMenuAdvancedActivity settings = openEntry(menu, "screenCoreSettings", EmuMenuAdvancedActivity.class);
        // Title, category and entry type all come from the core's settings file: the BIOS entry is
        // a path entry under categorySystem, and card 2 is a toggle.
        PathPreference bios = (PathPreference) settings.findPreference("PlayStation_PREF_BiosFile");
        assertEquals("BIOS file", bios.getTitle().toString());
        assertEquals("categorySystem", bios.getParent().getKey());
        assertTrue(settings.findPreference("PlayStation_PREF_MemCard2Enabled") instanceof TogglePreference);
        File biosDir = new File(CoreRegistry.getInstance().getSelectedSubDirectory(settings, "bios"));

        byte[] image = bytes(1024, 17);
        click(settings, "PlayStation_PREF_BiosFile");
        answer(settings, PickedDocuments.result(PickedDocuments.document("bios.bin", null, image)));
        File copied = new File(biosDir, "bios.bin");
        assertArrayEquals(image, Files.readAllBytes(copied.toPath()));
        // The preference stores the copy's absolute path, while the summary shows only its file
        // name.
        assertEquals(copied.getAbsolutePath(), settings.prefHelper.getStringSafe("PlayStation_PREF_BiosFile", null));
        assertEquals("bios.bin", bios.getSummary().toString());

        click(settings, "PlayStation_PREF_BiosFile");
        // The second argument supplies a name starting with "../". The copy must be refused with
        // the failure toast, nothing may appear beside the bios folder, and the stored path must
        // stay.
        answer(settings, PickedDocuments.result(PickedDocuments.document("escape.bin", "../escape.bin", image)));
        assertEquals(settings.getString(R.string.toast_operationFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(biosDir.getParentFile(), "escape.bin").exists());
        assertEquals(copied.getAbsolutePath(), settings.prefHelper.getStringSafe("PlayStation_PREF_BiosFile", null));

        // Reset from the menu, once confirmed, must delete the copied file, drop the key and close
        // the screen.
        shadowOf(settings).clickMenuItem(R.id.menuItem_reset);
        confirm();
        assertFalse(copied.exists());
        assertFalse(settings.prefHelper.prefs.contains("PlayStation_PREF_BiosFile"));
        assertTrue(settings.isFinishing());
    }

    /**
     * Memory card 1: export, import of a picked card (the old one kept for revert), revert, import
     * from the shared core's cards (only a PlayStation card is taken); card 2 shows once the core
     * settings switch it on.
     */
    @Test
    public void memoryCardsFromTheCoreMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        File picked = PickedDocuments.install(main);
        // a second PlayStation core installed as a plugin (its plugins.cfg entry, then the registry
        // reloads, as the plugin install does) keeps its saves in the same folder
        makeFile(main.getFilesDir().getParent() + "/plugins/plugins.cfg",
                ("[INFO]\nemu=PlayStationPlugin\n\n[PlayStationPlugin]\ntitle=$PlayStation plugin\nver=1\nrom_type=SONY_PS1\n"
                        + "work_dir=PlayStation\nbackup_memory=mcd\nlib_num=1\nlib_name0=PlayStationPlugin\nlib_file0=cue|bin\n").getBytes());
        // The entry sets work_dir=PlayStation and backup_memory=mcd, matching the .mcd cards
        // written below next to PlayStation's memcard1.mcr.
        CoreRegistry.getInstance().loadConfig(main, "classicboy.cfg");
        EmuMenuActivity menu = openCoreMenu(main, "PlayStation");
        File saves = new File(menu.emuConfig.internalSaveDir);
        byte[] played = memCard(1);
        File card = makeFile(saves + "/memcard1.mcr", played);
        byte[] sharedCard = memCard(2);
        makeFile(saves + "/card1.mcd", sharedCard);
        // card2.mcd has a card's size but is plain bytes() output, without the header memCard()
        // adds.
        makeFile(saves + "/card2.mcd", bytes(0x20000, 5));
        EmuMenuMemCardActivity cards = openEntry(menu, "screenMemCard", EmuMenuMemCardActivity.class);
        // Card 2 starts switched off, so its category is absent.
        assertNull(cards.findPreference("categoryMemCard2"));

        click(cards, "memCard1ExportToSaf");
        Date now = new Date();
        // answer() returns the request so its suggested title can be checked: core name, card
        // number and the export minute.
        Intent request = answer(cards, PickedDocuments.result(PickedDocuments.document("card.mcd", null, new byte[0])));
        assertEquals("PlayStation_MemCard1_" + DateFormat.format("yyyy_MM_dd_kk_mm", now) + ".mcd",
                request.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(played, Files.readAllBytes(new File(picked, "card.mcd").toPath()));

        byte[] other = memCard(3);
        click(cards, "memCard1ImportFromSaf");
        answer(cards, PickedDocuments.result(PickedDocuments.document("other.mcd", null, other)));
        confirm();
        assertArrayEquals(other, Files.readAllBytes(card.toPath()));
        // The import keeps the old card as memcard1.mcr.bck, which revert restores.
        assertArrayEquals(played, Files.readAllBytes(new File(card.getPath() + ".bck").toPath()));
        click(cards, "memCard1ImportRevert");
        confirm();
        assertArrayEquals(played, Files.readAllBytes(card.toPath()));

        // Core2 must be refused with the format toast, leaving the card as it was. After Core1 and
        // confirming, the card must hold card1.mcd's bytes.
        click(cards, "memCard1ImportFromCore2");
        assertEquals(cards.getString(R.string.toast_fileFormatError), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(played, Files.readAllBytes(card.toPath()));
        click(cards, "memCard1ImportFromCore1");
        confirm();
        assertArrayEquals(sharedCard, Files.readAllBytes(card.toPath()));

        cards.finish();
        // Card 2 is switched on from the core settings screen, and a newly built card screen must
        // then show its category.
        toggle(openEntry(menu, "screenCoreSettings", EmuMenuAdvancedActivity.class), "PlayStation_PREF_MemCard2Enabled");
        cards = openEntry(menu, "screenMemCard", EmuMenuMemCardActivity.class);
        assertNotNull(cards.findPreference("categoryMemCard2"));
    }

    // ---- helpers ----

    /** A PlayStation memory card image (128 KB, "MC" header). */
    private static byte[] memCard(int seed) {
        // 0x20000 is 131072 bytes, the 128 KB of a card; only bytes 0, 1 and 127 are set over the
        // bytes() pattern.
        byte[] data = bytes(0x20000, seed);
        data[0] = 'M';
        data[1] = 'C';
        data[127] = 0x0E;
        return data;
    }

    /**
     * Each byte is i * seed + seed cut to a byte: seed 1 gives 1, 2, 3 and wraps to 0 at index
     * 255. Different seeds give different contents, so each assertion can tell which data a file
     * holds.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (i * seed + seed);
        return data;
    }

    /** Writes a file; a relative path is on the shared storage. */
    private static File makeFile(String path, byte[] data) throws Exception {
        // A leading "/" means an absolute path, and anything else goes under external storage.
        // Parent folders are made first, so nested paths such as roms/Game.gba work.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** The core's current game, as the last game played with it. */
    static void setCurrentGame(Activity main, String core, File rom) {
        // The game id is the file name without its last extension: Game.gba gives Game, and a.b.c
        // gives a.b. commit() writes synchronously, so a menu opened next sees both keys.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(core + AppSettings.KEY_CURRENT_GAME, rom.getAbsolutePath())
                .putString(core + AppSettings.KEY_CURRENT_GAME_ID, rom.getName().replaceFirst("[.][^.]*$", "")).commit();
    }

    /** Taps an entry of the core menu and returns the screen it starts. */
    private static <T extends Activity> T openEntry(EmuMenuActivity menu, String key, Class<T> type) throws Exception {
        click(menu, key);
        // The started intent must name the expected screen class, so a wrong entry fails here;
        // setup() then builds and shows that screen from the intent.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void click(BaseActivity screen, String key) throws Exception {
        Preference entry = screen.findPreference(key);
        // A missing key fails with the key as the message instead of a NullPointerException at
        // performClick.
        assertNotNull(key, entry);
        entry.performClick();
        idle();
    }

    /** Flips the switch in a preference's row, as a finger on it does. */
    private static void toggle(BaseActivity screen, String key) throws Exception {
        Preference entry = screen.findPreference(key);
        assertNotNull(key, entry);
        // The row is scrolled to, and the window is measured and laid out at screen size, because
        // a RecyclerView binds rows only during layout. Without this,
        // findViewHolderForAdapterPosition would return null.
        RecyclerView list = screen.preferenceScreen.getListView();
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(entry);
        list.scrollToPosition(position);
        View root = screen.getWindow().getDecorView();
        DisplayMetrics size = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.widgetToggle).performClick();
        idle();
    }

    /** The picker's answer to the request the screen started last. */
    private static Intent answer(Activity screen, Intent data) throws Exception {
        // Takes the newest request the screen started for a result, replies RESULT_OK with data,
        // and returns the request so callers can check its extras.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();
        return request.intent;
    }

    /** OK on the dialog shown last. */
    private static void confirm() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is not showing fails here, so an old, closed dialog is never pressed.
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() throws InterruptedException {
        // Three rounds run main-looper work due within 100 ms; the short sleeps between rounds
        // give other threads time to post their results back.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}

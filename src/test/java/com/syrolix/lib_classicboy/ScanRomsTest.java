/*
 * Drives the ROM scanning and archive flows of the main screen under Robolectric. It writes real
 * files, zips and password-protected 7z archives to emulated storage and steps through the folder
 * picker, list dialogs and password prompts as a user would. Services are built ahead, so the
 * app's bind reaches them. Their recorded start is then delivered, and the test waits until they
 * stop themselves. Helpers poll the main looper with a bound, because the scan and extract work
 * runs off the main thread. The results are read back from PlayListStore, whose singletons are
 * reset before and after each test to act like a new process.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.StartApp;
import app.archive.ArchiveExtractor;
import app.archive.ArchiveExtractor2;
import app.content.item.GameLibrary;
import app.database.DatabaseHelper;
import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppSettings;
import com.syrolix.lib_classicboy.SQLite.UserRoomDatabase;

/**
 * each test starts the app as a launcher, except the class-loader test and the fallback extractor
 * test, which call the code directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class ScanRomsTest {

    /**
     * runs both before and after each test, so a test leaves no singleton behind for the next one.
     */
    @Before
    @After
    public void freshProcess() {
        // read once per process: the play list, the game library (which installs the ROM database)
        // and the scan cache; the next test starts as a new process would
        PlayListStore.instance = null;
        GameLibrary.instance = null;
        DatabaseHelper.instance = null;
        // the scan cache's database is dropped too, so a file skipped in one test is read again in
        // the next.
        UserRoomDatabase.instance = null;
        // a cancelled extraction (a wrong password) leaves the extractors' shared flag set
        ArchiveExtractor2.cancelled = false;
    }

    @Test
    public void aFolderPickedFromTheAddButtonIsScannedIntoTheLists() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        // all folders live under the app's external storage root, where the picker starts.
        File roms = new File(AppSettings.externalStorageDir, "roms");
        File alpha = write(new File(roms, "Alpha.nes"), "nes cartridge");
        write(new File(roms, "Beta.gba"), "gba cartridge");
        // no system knows the .xyz extension, so this file must not become a game.
        write(new File(roms, "notes.xyz"), "nobody knows this");
        // a zip holding one SNES ROM.
        File pack = zip(new File(roms, "Pack.zip"), "Gamma.sfc", "snes cartridge");
        // the ROM database knows Alpha by its CRC
        addRom(main, "NINTENDO_NES", "Alpha Quest", crc("nes cartridge"));

        // the add button opens the folder picker; the user enters "roms" and presses OK
        main.floatingButton.performClick();
        // waits until the main screen has started the picker for a result, skipping any other
        // starts.
        ShadowActivity.IntentForResult pick = started(main, ScanRomsActivity.class);
        ScanRomsActivity picker = openPicker(pick.intent, roms);
        picker.findViewById(R.id.buttonOk).performClick();
        // OK finishes the picker and sets its result.
        assertTrue(picker.isFinishing());

        // the service is built and registered before the result is handed back, so the bind the
        // main screen makes reaches this instance.
        ServiceController<ScanRomsService> service = bindable(ScanRomsService.class);
        // handing the picker's result to the main screen starts the scan.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        start(service);
        stop(service);

        // found by CRC in the database, by extension, inside the zip, and the zip as an arcade set
        assertEquals("NINTENDO_NES " + crc("nes cartridge") + " [" + alpha + "]", game("Alpha Quest"));
        assertEquals("NINTENDO_GBA " + crc("gba cartridge") + " [" + new File(roms, "Beta.gba") + "]", game("Beta"));
        // a ROM inside an archive is one path: the archive's path and the entry's name joined by "
        // | ".
        assertEquals("NINTENDO_SNES " + crc("snes cartridge") + " [" + pack + " | Gamma.sfc]", game("Gamma"));
        // the zip itself is also taken as an arcade set, with the CRC of the whole zip file.
        assertEquals("FBA " + crc(pack) + " [" + pack + "]", game("Pack"));
        assertNull(game("notes"));
        // no reminder fragment is showing after this scan.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("TAG_REMINDER_FRAGMENT"));
        // shown lays out the main window, so the list tab has rows to read.
        idleUntil(() -> shown(main).containsAll(Arrays.asList("Alpha Quest", "Beta", "Gamma", "Pack")));
    }

    @Test
    public void thePickerSearchesTheFolderAndItsOptionsSteerTheScan() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "options");
        write(new File(dir, "sub/Alpha.nes"), "nes cartridge");
        File old = write(new File(dir, "sub/Old Alpha.nes"), "old cartridge");
        File beta = write(new File(dir, "Beta.gba"), "gba cartridge");
        main.floatingButton.performClick();
        ShadowActivity.IntentForResult pick = started(main, ScanRomsActivity.class);
        ScanRomsActivity picker = openPicker(pick.intent, dir);

        // a search lists the files under the folder whose names hold every word; a found file is
        // deleted from its menu, and the search runs again
        MenuItem search = shadowOf(picker).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        // "alpha OLD" matches "Old Alpha.nes", which holds both words in any case, but not
        // "Alpha.nes", which lacks "old".
        picker.searchView.setQuery("alpha OLD", true);
        ListView list = picker.findViewById(R.id.listView);
        // the list's items are absolute paths, so the match is checked against the file's path.
        idleUntil(() -> list.getCount() == 1 && old.getAbsolutePath().equals(list.getItemAtPosition(0)));
        // the long-click listener is called directly with a null view, as the menu only needs the
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(dialog(picker, "TAG_MENU_DIALOG_FRAGMENT"), "Delete");
        // the delete asks for confirmation in a second dialog fragment.
        dialog(picker, "TAG_CONFIRMATION_FRAGMENT").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !old.exists() && list.getCount() == 0);
        search.collapseActionView();
        // collapsing the search brings back the folder listing.
        idleUntil(() -> picker.browseEntries.contains(beta.getAbsolutePath()));

        // the options: subfolders left out
        shadowOf(picker).clickMenuItem(R.id.action_settings);
        AlertDialog options = dialog(picker, "TAG_MULTI_SELECT_LIST_FRAGMENT");
        // the first option row is toggled before OK.
        options.getListView().performItemClick(null, 0, 0);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waits for the dialog to close, so OK on the picker is not pressed while the options are
        // open.
        idleUntil(() -> !options.isShowing());
        picker.findViewById(R.id.buttonOk).performClick();
        ServiceController<ScanRomsService> service = bindable(ScanRomsService.class);
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        start(service);
        stop(service);
        assertEquals("NINTENDO_GBA " + crc("gba cartridge") + " [" + beta + "]", game("Beta"));
        // Alpha sat in sub, which was left out, and Old Alpha was deleted, so only Beta is found.
        assertNull(game("Alpha"));
    }

    @Test
    public void fileTypesSortANameWhenTheirEnumIsLoadedFirst() throws Exception {
        // a class loader of its own, where FileType's constants are read before FileTypes is loaded
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()}, ClassLoader.getPlatformClassLoader())) {
            // reading the constant loads the nested enum before FileTypes itself.
            Object audio = loader.loadClass("app.files.FileTypes$FileType").getField("AUDIO").get(null);
            Object types = loader.loadClass("app.files.FileTypes").getMethod("categorize", String.class).invoke(null, "Theme.mp3");
            // both sides come from the same loader, so the list equals [AUDIO] only if categorize
            // sorted "Theme.mp3" correctly.
            assertEquals(Arrays.asList(audio), types);
        }
    }

    @Test
    public void aFileNoSystemKnowsIsOfferedForOne() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "unknown");
        File mystery = write(new File(dir, "Mystery.xyz"), "homebrew cartridge");
        main.floatingButton.performClick();
        ShadowActivity.IntentForResult pick = started(main, ScanRomsActivity.class);
        ScanRomsActivity picker = openPicker(pick.intent, dir);

        // long press on the file, "Scan" in its menu
        ListView list = picker.findViewById(R.id.listView);
        // the picker's list follows browseEntries, so an entry's index is its row position.
        int at = picker.browseEntries.indexOf(mystery.getAbsolutePath());
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        AlertDialog menu = dialog(picker, "TAG_MENU_DIALOG_FRAGMENT");
        // the service is registered before Scan is tapped, since the tap starts and binds it.
        ServiceController<ScanRomsService> service = bindable(ScanRomsService.class);
        click(menu, "Scan");
        start(service);
        stop(service);

        // nothing found: the file is offered for a system, and the user picks the NES
        AlertDialog offer = dialog(picker, "TAG_CONFIRMATION_FRAGMENT");
        // no system matched, so the confirmation offers the file for one.
        assertEquals(picker.getString(R.string.confirm_scanFileUnknown), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the system choice is a CustomListActivity started for a result from the picker.
        ShadowActivity.IntentForResult choose = started(picker, CustomListActivity.class);
        CustomListActivity systems = Robolectric.buildActivity(CustomListActivity.class, choose.intent).setup().get();
        ListView items = systems.findViewById(R.id.listView);
        // the rows follow getAllTypes' order, so the NES row sits at the index of its enum there.
        int nes = GameLibrary.getInstance(picker).getAllTypes().indexOf(RomTypes.RomType.NINTENDO_NES);
        // the click ticks that row.
        items.performItemClick(null, nes, nes);
        systems.findViewById(R.id.buttonOk).performClick();
        shadowOf(picker).receiveResult(choose.intent, shadowOf(systems).getResultCode(), shadowOf(systems).getResultIntent());

        // the scan after the choice runs in the background, so the test polls until the game
        // appears.
        idleUntil(() -> game("Mystery") != null);
        assertEquals("NINTENDO_NES " + crc("homebrew cartridge") + " [" + mystery + "]", game("Mystery"));

        // Back: on a device it ends in finishAfterTransition(), which calls the picker's finish();
        // Robolectric's onBackPressed marks the activity finished without it (RESULT_CANCELED)
        picker.finishAfterTransition();
        // the picker's result, now RESULT_OK, goes back to the main screen, which refreshes its
        // list.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idleUntil(() -> shown(main).contains("Mystery"));
    }

    /** The screen of that kind the activity starts for a result, once it started it. */
    private static ShadowActivity.IntentForResult started(Activity activity, Class<? extends Activity> type) throws InterruptedException {
        // a one-slot array lets the lambda store what it finds.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> {
            // starts of other classes are consumed and skipped; the loop stops at the first match.
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog of the dialog fragment the activity shows under tag, once it shows it, laid out. */
    private static AlertDialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        // the fragment is added asynchronously, so the test waits for it before reading its
        // dialog.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        View root = dialog.getWindow().getDecorView();
        // the dialog's window is laid out at 720 px wide and up to 1280 px high before its views
        // are used.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return dialog;
    }

    /** Taps the row of a list dialog that shows text. */
    private static void click(AlertDialog dialog, String text) {
        // every row whose text equals the given text is tapped; if none matches, nothing happens
        // and later waits time out.
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i).toString().equals(text)) rows.performItemClick(null, i, i);
    }

    @Test
    public void theScanCacheSkipsAnUnchangedFileThatGaveNothing() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "cache");
        // no core reads .pce, but 1 MiB is a Game Boy Advance cartridge size
        File delta = new File(dir, "Delta.pce");
        dir.mkdirs();
        // 1 << 20 is 1,048,576 zero bytes.
        Files.write(delta.toPath(), new byte[1 << 20]);
        // nothing is found, and the file goes into the scan cache.
        scan(main, dir);
        assertNull(game("Delta Quest"));

        // the database learns the file's CRC, but the unchanged file is not read again
        addRom(main, "NINTENDO_GBA", "Delta Quest", crc(delta));
        scan(main, dir);
        assertNull(game("Delta Quest"));

        // once the file changes it is read again
        assertTrue(delta.setLastModified(delta.lastModified() - 60000));
        scan(main, dir);
        assertEquals("NINTENDO_GBA " + crc(delta) + " [" + delta + "]", game("Delta Quest"));
    }

    @Test
    public void pickedEntriesOfAnArchiveAreExtractedWithItsPassword() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "archives");
        File pack = new File(dir, "Pack.7z");
        dir.mkdirs();
        // both entries are encrypted with the password, and each holds "cartridge " followed by
        // its own name.
        try (SevenZOutputFile out = new SevenZOutputFile(pack, "secret".toCharArray())) {
            for (String name : new String[]{"Gamma.sfc", "Omega.sfc"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(("cartridge " + name).getBytes("UTF-8"));
                out.closeArchiveEntry();
            }
        }
        main.floatingButton.performClick();
        ScanRomsActivity picker = openPicker(started(main, ScanRomsActivity.class).intent, dir);

        // the extraction waits for the password the user types: a wrong one fails and leaves no file
        extract(picker, pack, "wrong");
        // the failure shows as a snackbar on the picker.
        assertEquals(picker.getString(R.string.toast_operationFailed),
                ((TextView) picker.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // a wrong password leaves no partial file.
        assertFalse(new File(dir, "Pack/Gamma.sfc").exists());
        extract(picker, pack, "secret");
        // entries go into a folder named after the archive, next to it.
        assertEquals("cartridge Gamma.sfc", new String(Files.readAllBytes(new File(dir, "Pack/Gamma.sfc").toPath()), "UTF-8"));
        // Omega was unticked in the entry list, so it is not extracted.
        assertFalse(new File(dir, "Pack/Omega.sfc").exists());
    }

    /**
     * Long press on the archive in the picker, "Extract": its entries are listed, the user leaves
     * out Omega, and types the password when asked.
     */
    private static void extract(ScanRomsActivity picker, File pack, String password) throws Exception {
        ListView list = picker.findViewById(R.id.listView);
        int at = picker.browseEntries.indexOf(pack.getAbsolutePath());
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        click(dialog(picker, "TAG_MENU_DIALOG_FRAGMENT"), "Extract");
        ShadowActivity.IntentForResult choose = started(picker, CustomListActivity.class);
        CustomListActivity entries = Robolectric.buildActivity(CustomListActivity.class, choose.intent).setup().get();
        // the entry list shows the archive's entries in stored order, all ticked.
        assertEquals(Arrays.asList("Gamma.sfc", "Omega.sfc"), titles(entries.items));
        ((ListView) entries.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        entries.findViewById(R.id.buttonOk).performClick();
        // registered before the result is delivered, since the result starts the extract service.
        ServiceController<ExtractFilesService> service = bindable(ExtractFilesService.class);
        shadowOf(picker).receiveResult(choose.intent, shadowOf(entries).getResultCode(), shadowOf(entries).getResultIntent());
        start(service);
        // the service asks for the password while it runs, through a dialog fragment on the
        // picker.
        AlertDialog prompt = dialog(picker, "TAG_PASSWORD_FRAGMENT");
        ((TextView) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waits for the service to stop after the password was given, whether the extraction
        // worked or not.
        stop(service);
    }

    @Test
    public void anArchiveFoundBySearchIsExtractedFromItsMenu() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "found");
        // the zip sits one folder below the folder the picker opens.
        File pack = zip(new File(dir, "sub/Pack.zip"), "Gamma.sfc", "snes cartridge");
        main.floatingButton.performClick();
        ScanRomsActivity picker = openPicker(started(main, ScanRomsActivity.class).intent, dir);

        // the search finds the archive in the subfolder; its menu extracts it
        shadowOf(picker).getOptionsMenu().findItem(R.id.action_search).expandActionView();
        picker.searchView.setQuery("pack", true);
        ListView list = picker.findViewById(R.id.listView);
        // the search finds the zip in the subfolder; its row holds the absolute path.
        idleUntil(() -> list.getCount() == 1 && pack.getAbsolutePath().equals(list.getItemAtPosition(0)));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(dialog(picker, "TAG_MENU_DIALOG_FRAGMENT"), "Extract");
        ShadowActivity.IntentForResult choose = started(picker, CustomListActivity.class);
        CustomListActivity entries = Robolectric.buildActivity(CustomListActivity.class, choose.intent).setup().get();
        // OK with every entry still ticked.
        entries.findViewById(R.id.buttonOk).performClick();
        ServiceController<ExtractFilesService> service = bindable(ExtractFilesService.class);
        shadowOf(picker).receiveResult(choose.intent, shadowOf(entries).getResultCode(), shadowOf(entries).getResultIntent());
        start(service);
        stop(service);
        // extracted beside the archive, into sub/Pack.
        assertEquals("snes cartridge", new String(Files.readAllBytes(new File(dir, "sub/Pack/Gamma.sfc").toPath()), "UTF-8"));
    }

    @Test
    public void theFallbackExtractorCountsEntriesWhoseSizesFollowTheirData() throws Exception {
        // java.util.zip writes a deflated entry's sizes after its data; a stored one's before it
        File dir = new File(AppSettings.externalStorageDir, "fallback");
        File pack = new File(dir, "Pack.zip");
        dir.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
            ZipEntry stored = new ZipEntry("Readme.txt");
            // a stored entry needs its size and CRC before putNextEntry, so they are set for the
            // one byte 'x'.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(1);
            CRC32 crc = new CRC32();
            crc.update('x');
            stored.setCrc(crc.getValue());
            out.putNextEntry(stored);
            out.write('x');
            // the default method is deflate, so this entry's sizes come after its data.
            out.putNextEntry(new ZipEntry("Gamma.sfc"));
            out.write("snes cartridge".getBytes("UTF-8"));
        }

        // the second try of the extract services, after their files fail to verify
        assertTrue(new ArchiveExtractor().extractArchive(pack.getPath(), dir.getPath(), Arrays.asList("Readme.txt", "Gamma.sfc"), false));
        assertEquals("x", new String(Files.readAllBytes(new File(dir, "Readme.txt").toPath()), "UTF-8"));
        assertEquals("snes cartridge", new String(Files.readAllBytes(new File(dir, "Gamma.sfc").toPath()), "UTF-8"));
    }

    @Test
    public void aDiscInAnEncryptedArchiveIsFoundByItsSerialOnceThePasswordIsTyped() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File dir = new File(AppSettings.externalStorageDir, "Discs");
        File disc = new File(dir, "Zeta.7z");
        dir.mkdirs();
        try (SevenZOutputFile out = new SevenZOutputFile(disc, "secret".toCharArray())) {
            // the cue names the bin, and the bin's boot line names the serial in the form
            // SLUS_123.45, while the database holds SLUS-12345, so the scan must match the two
            // forms.
            for (String[] file : new String[][]{{"Zeta.cue", "FILE \"Zeta.bin\" BINARY\n  TRACK 01 MODE2/2352\n"},
                    {"Zeta.bin", "SYSTEM.CNF BOOT = cdrom:\\SLUS_123.45;1\r\nTCB = 4\r\n"}}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(file[0]);
                out.putArchiveEntry(entry);
                out.write(file[1].getBytes("UTF-8"));
                out.closeArchiveEntry();
            }
        }
        // the ROM database knows the disc by its serial
        addRom(main, "SONY_PS1", "Zeta Quest", null, hex("SLUS-12345"));

        // the scan waits for the password the user types on the main screen: a wrong one finds nothing
        scan(main, dir, "wrong");
        assertNull(game("Zeta Quest"));
        // the changed archive is scanned again, and the password asked again
        assertTrue(disc.setLastModified(disc.lastModified() - 60000));
        scan(main, dir, "secret");
        // the game has no CRC, so it prints "null", and its path is the cue inside the archive.
        assertEquals("SONY_PS1 null [" + disc + " | Zeta.cue]", game("Zeta Quest"));
    }

    /**
     * two upper-case hex digits per byte; "S" (0x53) becomes "53".
     */
    private static String hex(String text) throws IOException {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes("UTF-8"))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static List<String> titles(List<CustomListActivity.CustomListItem> items) {
        List<String> titles = new ArrayList<>();
        for (CustomListActivity.CustomListItem item : items)
            titles.add(item.title);
        return titles;
    }

    /** The scan the main screen starts for a folder picked in the folder picker. */
    private static void scan(BaseMainActivity main, File dir) throws Exception {
        ServiceController<ScanRomsService> service = bindable(ScanRomsService.class);
        // calls the scan entry point directly, as the main screen does for a picked folder.
        main.scanRomsFragment.scanRoms(dir.getAbsolutePath(), null, main.prefs, false, 1);
        start(service);
        stop(service);
    }

    /** The scan of an encrypted archive in dir, with the password the user types when asked. */
    private static void scan(BaseMainActivity main, File dir, String password) throws Exception {
        ServiceController<ScanRomsService> service = bindable(ScanRomsService.class);
        // the same scan; the password prompt shows on the main screen while the service waits.
        main.scanRomsFragment.scanRoms(dir.getAbsolutePath(), null, main.prefs, false, 1);
        start(service);
        AlertDialog prompt = dialog(main, "TAG_PASSWORD_FRAGMENT");
        ((TextView) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stop(service);
    }

    /** Builds the folder picker from the add button's intent and walks into dir as the user would. */
    private static ScanRomsActivity openPicker(Intent intent, File dir) throws InterruptedException {
        // the picker starts at its root, so dir must appear in its listing first.
        ScanRomsActivity picker = Robolectric.buildActivity(ScanRomsActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.listView);
        idleUntil(() -> picker.browseEntries.contains(dir.getAbsolutePath()));
        int at = picker.browseEntries.indexOf(dir.getAbsolutePath());
        list.performItemClick(null, at, at);
        // waits until the picker has entered dir and listed more than one entry.
        idleUntil(() -> picker.browseEntries.size() > 1 && picker.currentDir.equals(dir));
        return picker;
    }

    /** The titles the main screen's list tab shows, once its window is laid out. */
    private static List<String> shown(Activity main) {
        View root = main.getWindow().getDecorView();
        // the window is laid out at a fixed 720×1280, so the ListView makes its child rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        ListView list = main.findViewById(R.id.detailListView);
        List<String> titles = new ArrayList<>();
        // a missing list gives an empty result, so the caller's poll keeps waiting.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.romListTitle)).getText().toString());
        return titles;
    }

    /** The scanned game of that name: its system, CRC and paths; null when there is none. */
    private static String game(String name) {
        // takes the first entry with that exact name.
        for (GameItem game : PlayListStore.getInstance().entries) {
            if (game.name.equals(name)) {
                List<String> paths = new ArrayList<>(game.primaryPaths);
                paths.addAll(game.secondaryPaths);
                // primary paths come before secondary ones, printed with List's toString, for
                // example "[/…/Beta.gba]".
                return game.systemId + " " + game.crc + " " + paths;
            }
        }
        return null;
    }

    /** A row of the installed ROM database, as a test fixture. */
    private static void addRom(Activity app, String table, String name, String crc) {
        addRom(app, table, name, crc, null);
    }

    private static void addRom(Activity app, String table, String name, String crc, String serial) {
        // writes straight into the installed database file, which must already exist, so the app
        // must have started first.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rom_database.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues row = new ContentValues();
            row.put("name", name);
            // null CRC or serial values are stored as SQL NULL.
            row.put("crc", crc);
            row.put("serial", serial);
            db.insert(table, null, row);
        }
    }

    private static String crc(String text) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes("UTF-8"));
        // eight upper-case hex digits, zero-padded, matching the CRC format the app stores.
        return String.format("%08X", crc.getValue());
    }

    private static String crc(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return String.format("%08X", crc.getValue());
    }

    /** A service as the system creates it; a bind to it reaches this instance. */
    private static <T extends Service> ServiceController<T> bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> service = Robolectric.buildService(type).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(null));
        return service;
    }

    /** Delivers the start the app sent to the service. */
    private static void start(ServiceController<?> service) {
        // takes the next recorded startService intent and checks that it targets this service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.get().getClass().getName(), start.getComponent().getClassName());
        // delivers the start with no flags and start id 1.
        service.withIntent(start).startCommand(0, 1);
    }

    /** Lets the service work until it stops itself, then destroys it as the system does. */
    private static void stop(ServiceController<?> service) throws InterruptedException {
        // waits for stopSelf, then destroys the service as the system would, and runs any posted
        // main-thread work for up to a second.
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    interface Check { boolean done(); }

    /**
     * up to 300 rounds of 100 ms of looper time plus 5 ms real sleep each, so background threads
     * get time; the final check fails with "timed out".
     */
    private static void idleUntil(Check check) throws InterruptedException {
        for (int i = 0; i < 300 && !check.done(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out", check.done());
    }

    /**
     * writes UTF-8, so the CRCs computed by crc(String) match the file's bytes.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * one deflated entry; closeEntry finishes it before the zip is closed.
     */
    private static File zip(File file, String entry, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes("UTF-8"));
            out.closeEntry();
        }
        return file;
    }
}

/*
 * Exercises the long-press menu of the library gallery under Robolectric with native graphics.
 * Before each test, two ROM files and a play list file naming them are written, so the app starts
 * with Alpha Quest (NES) and Beta Racer (GBA). The tests cover rename, delete, remove, state
 * share, export and import, core choice, thumbnails, shortcuts and details. Every step goes
 * through the same path: long-press a gallery row, pick a menu item by its title in the menu
 * resource, answer the dialogs, then settle the main looper. The assertions check the files on
 * disk, the PlayListStore entries and the gallery rows. Rows alternate between system headers and
 * games, so the games sit at children 1 and 3.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syrolix.lib_classicboy.MainListsTest.dialog;
import static com.syrolix.lib_classicboy.SettingsActivityTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.StartApp;
import app.content.item.ItemInfo;
import app.core.CoreRegistry;
import app.database.DatabaseHelper;
import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppData;
import app.ui.ExtraKeys;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class RomActionsTest {

    /**
     * the ROMs folder on emulated external storage; each file in it only holds text.
     */
    private final File roms = new File(Environment.getExternalStorageDirectory(), "ROMs");
    private File alpha, beta;

    /**
     * runs before each test, so every test starts from the same two games and an unread play list.
     */
    @Before
    public void games() throws IOException {
        // the play list is read once per process
        PlayListStore.instance = null;
        // each ROM holds its own file name, so its length is that name's length, for example 15
        // bytes for "Alpha Quest.nes".
        alpha = rom("Alpha Quest.nes");
        beta = rom("Beta Racer.gba");
        // the play list is written into the app's files folder before the app starts, so the app
        // reads it on its first access.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PlayList.json"))) {
            // entry 0 is Alpha Quest and entry 1 is Beta Racer; the store keeps this order, which
            // the entries.get calls below rely on.
            out.write("[" + game("0000AAAA", "Alpha Quest", "NINTENDO_NES", alpha) + "," + game("0000BBBB", "Beta Racer", "NINTENDO_GBA", beta) + "]");
        }
    }

    @Test
    public void renameThenDeleteFromTheGallery() throws Exception {
        // startAsLauncher is used instead of building an activity, so the app starts as it would
        // from the launcher.
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        // the game's states, as the NES core saved them
        File saves = new File(CoreRegistry.getInstance().getCoreSubDirectory(main, CoreRegistry.getInstance().indexOfCore("NES"), "saves"));
        // the state files are named after the game with the core's suffix, in the auto and slots
        // folders of the NES core's saves.
        File auto = write(new File(saves, "auto/Alpha Quest.NES.sta")), autoShot = write(new File(saves, "auto/Alpha Quest.NES.sta.png"));
        File slot = write(new File(saves, "slots/Alpha Quest.NES.sta3"));
        RecyclerView gallery = gallery(main);
        // headers are included, and the GBA system sorts before the NES, so index 1 is Beta Racer
        // and index 3 is Alpha Quest.
        assertEquals(List.of("Nintendo Game Boy Advance", "Beta Racer", "Nintendo Entertainment System", "Alpha Quest"), texts(gallery));

        // rename: the new title shows; an empty one is ignored
        rename(main, gallery.getChildAt(3), "Alpha Quest Deluxe");
        assertEquals("Alpha Quest Deluxe", texts(gallery).get(3));
        rename(main, gallery.getChildAt(1), "Beta Racer 2");
        assertEquals("Beta Racer 2", texts(gallery).get(1));
        rename(main, gallery.getChildAt(1), "");
        assertEquals("Beta Racer 2", texts(gallery).get(1));
        // the store entry holds the new display title too, so the rename is kept, not only shown
        // in the row.
        assertEquals("Beta Racer 2", PlayListStore.getInstance().entries.get(1).getDisplayTitle());

        // delete with nothing checked is refused
        menu(main, gallery.getChildAt(1), R.id.contextMenuDeleteId);
        // the first dialog confirms the delete; the second lists the ROM's path and the option to
        // remove its states.
        click(main, dialog(main).getButton(DialogInterface.BUTTON_POSITIVE));
        ListView files = dialog(main).getListView();
        // items reads each row's text, in order.
        assertEquals(List.of(beta.getPath(), main.getString(R.string.contextMenuRemoveGameStates)), items(files));
        // both rows start ticked, and a click on each unticks it, so nothing is left to delete.
        for (int i = 0; i < files.getCount(); i++)
            files.performItemClick(null, i, i);
        // the snackbar shows for a while (sliding in): looked for at once
        assertTrue(dialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // one idle lets the snackbar be added; waiting for it to settle could let it go before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.toast_itemNotSelected), ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // settle lets the snackbar finish; nothing was deleted.
        StartApp.settle(main);
        assertTrue(beta.exists());

        // delete: the ROM files and the game's states go, and the game leaves the list
        for (File rom : new File[] {beta, alpha}) {
            // the first game of the gallery, after its system's header
            menu(main, gallery.getChildAt(1), R.id.contextMenuDeleteId);
            // the first OK confirms the delete, and the second accepts the file list with both
            // rows still ticked.
            click(main, dialog(main).getButton(DialogInterface.BUTTON_POSITIVE));
            click(main, dialog(main).getButton(DialogInterface.BUTTON_POSITIVE));
            assertFalse(rom.exists());
        }
        // the states went with Alpha even though it had been renamed to Alpha Quest Deluxe.
        assertFalse(auto.exists() || autoShot.exists() || slot.exists());
        // with both games gone, their system headers are gone too.
        assertEquals(List.of(), texts(gallery));
        assertTrue(PlayListStore.getInstance().entries.isEmpty());
    }

    @Test
    public void shareExportAndImportAGameStateRotatingTheAutoSaves() throws Exception {
        // the user keeps three auto-saves
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("gameDataAutoSaveNum", "3").commit();
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        File auto = new File(CoreRegistry.getInstance().getCoreSubDirectory(main, CoreRegistry.getInstance().indexOfCore("NES"), "saves"), "auto");
        // the state text and the 256 px screenshot width mark which copy is on disk after the
        // import.
        File state = write(new File(auto, "Alpha Quest.NES.sta"), "saved"), shot = png(new File(auto, "Alpha Quest.NES.sta.png"), 256);
        // backup2 is not created here; the import's rotation must create it.
        File backup1 = write(new File(auto, "Alpha Quest.NES.sta1"), "older"), backup2 = new File(auto, "Alpha Quest.NES.sta2");
        RecyclerView gallery = gallery(main);
        // the two row views are kept and reused by every menu call below.
        View alphaRow = gallery.getChildAt(3), betaRow = gallery.getChildAt(1);
        // a renamed game keeps its states
        rename(main, alphaRow, "Alpha Quest Deluxe");

        // share: a zip of the state, sent through the app's file provider
        menu(main, alphaRow, R.id.contextMenuStateShareId);
        // the started activity is a chooser; the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // the share goes through the app's file provider, not a file URI.
        assertEquals(main.getPackageName() + ".fileprovider", shared.getAuthority());
        // the last segment of the content URI is the zip's name in the state folder.
        File zip = new File(AppData.getStateDir(main), shared.getLastPathSegment());
        // entries drops folders and sorts, so the zip's layout does not matter, only its file
        // names.
        assertEquals(List.of("game_state.cfg", "game_state.png", "game_state.sta"), entries(new FileInputStream(zip)));
        // a game without a state has none to share
        menu(main, betaRow, R.id.contextMenuStateShareId);
        // null means no chooser was started for Beta.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.toast_gameStateNotFound), ShadowToast.getTextOfLatestToast());

        // export: into the document the user creates
        menu(main, alphaRow, R.id.contextMenuStateExportId);
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        // export asks the user to create a document and writes into the returned URI.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        File exported = new File(main.getCacheDir(), "exported.zip");
        // a file URI stands for the created document; settle lets the write finish.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        StartApp.settle(main);
        assertEquals(List.of("game_state.cfg", "game_state.png", "game_state.sta"), entries(new FileInputStream(exported)));

        // import: the picked zip replaces the auto-save, the older ones move down, the game starts
        write(state, "played on");
        png(shot, 320);
        menu(main, alphaRow, R.id.contextMenuStateImportId);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // import starts a chooser around a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        AlertDialog confirm = dialog(main);
        // the warning view of the confirm dialog stays hidden for this zip.
        assertEquals(View.GONE, confirm.findViewById(R.id.warningMessage).getVisibility());
        // after OK: "saved" and the 256 px screenshot come back from the zip, "played on" moves to
        // sta1 and "older" moves to sta2.
        click(main, confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("saved", read(state));
        assertEquals(256, BitmapFactory.decodeFile(shot.getPath()).getWidth());
        assertEquals("played on", read(backup1));
        assertEquals("older", read(backup2));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
        // the item still carries its scanned name; the rename changed only the display title.
        assertEquals("Alpha Quest", ((GameItem) started.getParcelableExtra(ExtraKeys.currentPlayItemKey)).name);
    }

    @Test
    public void theMenuOffersWhatFitsTheGameAndPicksItsCore() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        RecyclerView gallery = gallery(main);
        View betaRow = gallery.getChildAt(1), alphaRow = gallery.getChildAt(3);
        // one core for NES: no core choice; two for GBA. Shortcuts from Android O, off TV.
        assertTrue(game(main, alphaRow).containsAll(List.of(title(main, R.id.contextMenuShortcutId), title(main, R.id.contextMenuStateShareId))));
        // with one NES core there is nothing to choose, so the core item is left out.
        assertFalse(game(main, alphaRow).contains(title(main, R.id.contextMenuCoreSel)));
        assertTrue(game(main, betaRow).contains(title(main, R.id.contextMenuCoreSel)));

        // the picked core starts the game; Default gives it back to the system's core
        List<ItemInfo> cores = main.coreRegistry.getEntriesForType(RomTypes.RomType.NINTENDO_GBA);
        // the core key saved for the GBA system; other is whichever of the first two cores it is
        // not, for example cores[1] when it equals cores[0].key; this needs at least two GBA
        // cores.
        String systems = main.prefs.getRomSaveMap().get(RomTypes.RomType.NINTENDO_GBA);
        ItemInfo other = cores.get(systems.equals(cores.get(0).key) ? 1 : 0);
        menu(main, betaRow, R.id.contextMenuCoreSel);
        ListView choices = dialog(main).getListView();
        // the choice list is Default followed by each core, hence one more row than there are
        // cores.
        assertEquals(cores.size() + 1, choices.getCount());
        // with no core set for the game, Default is checked.
        assertEquals(0, choices.getCheckedItemPosition());
        // core rows are offset by one for the Default row.
        click(main, choices, cores.indexOf(other) + 1);
        // the choice is stored on Beta's store entry (index 1) as its cachedName.
        assertEquals(other.key, PlayListStore.getInstance().entries.get(1).cachedName);
        assertTrue(betaRow.performClick());
        // a tap on the row starts the core menu with the chosen core's index.
        assertEquals(main.coreManager.indexOfCore(other.key), launched(main, "Beta Racer").getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));
        menu(main, betaRow, R.id.contextMenuCoreSel);
        choices = dialog(main).getListView();
        // the dialog opens again with the stored core checked.
        assertEquals(cores.indexOf(other) + 1, choices.getCheckedItemPosition());
        click(main, choices, 0);
        // Default clears the override back to null, and the next launch uses the system's saved
        // core.
        assertNull(PlayListStore.getInstance().entries.get(1).cachedName);
        assertTrue(betaRow.performClick());
        assertEquals(main.coreManager.indexOfCore(systems), launched(main, "Beta Racer").getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));
    }

    @Test
    public void thumbnailShortcutDetailsAndRemove() throws Exception {
        // the helper singleton is dropped and initialised again, so the row inserted below is in
        // the database it opens.
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        // the ROM database knows Alpha Quest by its CRC
        DatabaseHelper.instance = null;
        DatabaseHelper.init();
        ContentValues row = new ContentValues();
        row.put("name", "Alpha Quest");
        row.put("crc", "0000AAAA");
        // the table is named after the system's enum constant, and the row's CRC matches Alpha's
        // play list entry.
        DatabaseHelper.instance.getWritableDatabase().insert("NINTENDO_NES", null, row);
        // a document picker is installed
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "documents";
        picker.activityInfo.name = "documents.Picker";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), picker);
        RecyclerView gallery = gallery(main);

        // thumbnails: the picked image is kept as thumbnails/<id>.jpg and shown in the list
        for (int game : new int[] {1, 3}) {
            menu(main, gallery.getChildAt(game), R.id.contextMenuThumbId);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            // the thumbnail pick is started for a result with request code 1000.
            assertEquals(1000, pick.requestCode);
            // widths 81 and 82 tell the two pictures apart in the saved file and in the row.
            File image = png(new File(main.getCacheDir(), "picked" + game + ".png"), 80 + game);
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            StartApp.settle(main);
            GameItem item = PlayListStore.getInstance().entries.get(game == 1 ? 1 : 0);
            File thumbnail = new File(AppData.getThumbnailsDir(main), item.getIdHex() + ".jpg");
            // the entry's art path points at thumbnails/<idHex>.jpg.
            assertEquals(thumbnail.getPath(), item.localArtPath);
            assertEquals(80 + game, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
            ImageView art = gallery.getChildAt(game).findViewById(R.id.imageArt);
            // the row shows the new bitmap itself, not a placeholder.
            assertEquals(80 + game, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        }

        // shortcut: pinned under the game's id, starting the app with the game's id
        View alphaRow = gallery.getChildAt(3);
        menu(main, alphaRow, R.id.contextMenuShortcutId);
        // Robolectric's shortcut manager records the pin request, so the pinned list holds exactly
        // the one shortcut.
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        GameItem alphaItem = PlayListStore.getInstance().entries.get(0);
        assertEquals(alphaItem.getIdHex(), pinned.get(0).getId());
        assertEquals("Alpha Quest", pinned.get(0).getShortLabel().toString());
        // the shortcut's intent carries the item's id, with 0 as the default when it is missing.
        assertEquals(alphaItem.itemId, pinned.get(0).getIntent().getLongExtra(ExtraKeys.playItemIdLaunchKey, 0));

        // details: the system, its cores, the size, the database's row and the file
        menu(main, alphaRow, R.id.contextMenuDetailId);
        View details = dialog(main).getWindow().getDecorView();
        assertEquals("Alpha Quest", text(details, R.id.textGameTitle));
        assertEquals("Nintendo Entertainment System", text(details, R.id.textRomType));
        assertEquals(main.getString(R.string.core_nes_summary), text(details, R.id.textEmuCore));
        // the whole detail text is the failure message, so a mismatch shows what was written.
        assertTrue(text(details, R.id.textRomDetail), text(details, R.id.textRomDetail).contains("CRC 32: 0000AAAA"));
        assertTrue(text(details, R.id.textRomPaths).contains(alpha.getPath()));
        // the details dialog is closed by hand, so the next long press finds only the menu.
        dialog(main).dismiss();

        // remove: off the list, the file stays
        menu(main, alphaRow, R.id.contextMenuRemoveId);
        // remove asks once, unlike delete's two dialogs.
        click(main, dialog(main).getButton(DialogInterface.BUTTON_POSITIVE));
        // Alpha and its now empty NES header leave the gallery.
        assertEquals(List.of("Nintendo Game Boy Advance", "Beta Racer"), texts(gallery));
        assertEquals(1, PlayListStore.getInstance().entries.size());
        assertTrue(alpha.exists());
    }

    // ---- the user's data ----

    private File rom(String name) throws IOException {
        // the file holds its own name as text.
        return write(new File(roms, name));
    }

    /**
     * using the name as the content gives each ROM a distinct length that is never zero.
     */
    private static File write(File file) throws IOException {
        return write(file, file.getName());
    }

    private static File write(File file, String text) throws IOException {
        // parents are created first, so nested state paths such as auto/ and slots/ can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static File png(File file, int width) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // only the width varies (height 240), and it is what the tests read back.
            Bitmap.createBitmap(width, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The file names in a zip (without their folders), sorted. */
    private static List<String> entries(InputStream in) throws IOException {
        // collects each entry's last path segment, then sorts, so entry order and folders are
        // ignored.
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                names.add(new File(entry.getName()).getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * builds one play list JSON object by concatenation, so the title and path must hold no quotes
     * or backslashes; for Alpha it gives crc 0000AAAA, romSize 15 and its absolute path in
     * normalPaths.
     */
    private static String game(String crc, String title, String type, File file) {
        return "{\"crc\":\"" + crc + "\",\"title\":\"" + title + "\",\"romType\":\"" + type + "\",\"romSize\":" + file.length()
                + ",\"normalPaths\":[\"" + file.getAbsolutePath() + "\"]}";
    }

    // ---- the screen ----

    private static RecyclerView gallery(BaseMainActivity main) throws InterruptedException {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        StartApp.settle(main);
        // matches the fragment's exact class, so a subclass would not be taken for the gallery
        // page.
        for (androidx.fragment.app.Fragment page : main.getSupportFragmentManager().getFragments())
            if (page.getClass() == BaseMainLibraryFragment.class)
                return ((BaseMainLibraryFragment) page).galleryList;
        throw new AssertionError("no gallery");
    }

    /** Long-presses the game and picks the item of its menu (context_base_main). */
    private static void menu(Activity main, View game, int item) throws InterruptedException {
        // the long press opens the game's menu as a list dialog, and dialog fetches the one
        // showing.
        assertTrue(game.performLongClick());
        AlertDialog menu = dialog(main);
        List<String> items = items(menu.getListView());
        // looks the item up by the title in the menu resource; the assertion message shows which
        // items were offered.
        int position = items.indexOf(title(main, item));
        assertTrue(items.toString(), position >= 0);
        // a click with a null view is enough for the dialog's item listener.
        menu.getListView().performItemClick(null, position, position);
        StartApp.settle(main);
    }

    /** The items of the game's menu; the menu is closed again. */
    private static List<String> game(Activity main, View game) throws InterruptedException {
        assertTrue(game.performLongClick());
        AlertDialog menu = dialog(main);
        List<String> items = items(menu.getListView());
        // the menu is dismissed and settled, so the next long press starts from a closed menu.
        menu.dismiss();
        StartApp.settle(main);
        return items;
    }

    /** The core menu was started for the game. */
    private static Intent launched(Activity main, String name) throws InterruptedException {
        // settles first, so a start issued by the tap is recorded before it is read.
        StartApp.settle(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(name, ((GameItem) started.getParcelableExtra(ExtraKeys.currentPlayItemKey)).name);
        return started;
    }

    private static void click(Activity activity, ListView list, int position) throws InterruptedException {
        list.performItemClick(null, position, position);
        StartApp.settle(activity);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title(Activity main, int item) {
        // a throwaway PopupMenu inflates the menu resource just to read the item's title, so the
        // test follows the resource's text.
        PopupMenu menu = new PopupMenu(main, new View(main));
        menu.inflate(R.menu.context_base_main);
        return menu.getMenu().findItem(item).getTitle().toString();
    }

    private static void rename(Activity main, View game, String title) throws InterruptedException {
        menu(main, game, R.id.contextMenuRenameId);
        AlertDialog input = dialog(main);
        // the rename dialog's only text field is found by type, since it has no id to look up.
        find(input.getWindow().getDecorView(), EditText.class).setText(title);
        click(main, input.getButton(DialogInterface.BUTTON_POSITIVE));
    }


    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(list.getItemAtPosition(i).toString());
        return items;
    }

    private static void click(Activity activity, View button) throws InterruptedException {
        // fails at once if the view has no click listener.
        assertTrue(button.performClick());
        StartApp.settle(activity);
    }


    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // reads only the attached children; text1 is the title view in both header and game rows.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        return texts;
    }

}

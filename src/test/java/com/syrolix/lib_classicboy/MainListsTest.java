/*
 * Tests the main screen under Robolectric on a phone configuration: its four tabs, the toolbar's
 * sort, search, filter, core-binding and reset actions, and the drawer. Each test writes its ROM
 * files and a PlayList.json through rom, game and playList before starting the app with
 * StartApp.startAsLauncher. Every launch is checked through the core-menu intent the main screen
 * starts, read by assertLaunched. Lists are read by their existing child views through texts, so
 * every action is followed by a settle. play reuses GameActivityTest to run a game and pass its
 * results back up, so the main screen records the play.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.StartApp;
import app.content.item.ItemInfo;
import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppData;
import app.ui.ExtraKeys;

import com.syrolix.classicboy.MainActivity;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class MainListsTest {

    /**
     * The directory the user keeps games in, on external storage; rom creates it on demand.
     */
    private final File roms = new File(Environment.getExternalStorageDirectory(), "ROMs");

    @Before
    public void freshProcess() {
        // the play list is read once per process
        PlayListStore.instance = null;
    }

    @Test
    public void everyTabListsTheGamesAndATapOpensTheCoreMenu() throws Exception {
        File alpha = rom("Alpha Quest.nes"), beta = rom("Beta Racer.gba"), cosmo = rom("Cosmo Golf.md");
        // The thumbnail is named by GameItem.makeId for Beta's crc and type, formatted as 16
        // uppercase hex digits plus .jpg. Beta's customArtPath points at this file.
        File art = new File(AppData.getThumbnailsDir(RuntimeEnvironment.getApplication()), String.format("%016X.jpg", GameItem.makeId("0000BBBB", null, "NINTENDO_GBA")));
        // A 40 px width tells this art apart from the placeholder in the asserts below.
        jpeg(art, 40, 30);
        // Only Alpha carries historyCoreName and playTime, so it is the only entry the history tab
        // can show before any tap below.
        playList(game("0000AAAA", "Alpha Quest", "NINTENDO_NES", alpha, ",\"historyCoreName\":\"NES\",\"playTime\":1600000000000"),
                game("0000BBBB", "Beta Racer", "NINTENDO_GBA", beta, ",\"customArtPath\":\"" + art + "\""),
                game("0000CCCC", "Cosmo Golf", "SEGA_MD", cosmo, ""));
        // The play list is written before launch, because freshProcess cleared the store and the
        // app reads the file on first use.
        MainActivity main = (MainActivity) StartApp.startAsLauncher();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The tabs as used below: 0 folders, 1 detail list, 2 gallery, 3 history.
        assertEquals(4, pager.getAdapter().getCount());

        // history (before the taps below, which play games too): only the game played before,
        // started with the core it was played with
        View page = show(main, pager, 3);
        RecyclerView history = page.findViewById(R.id.galleryListView);
        assertEquals(List.of("Alpha Quest"), texts(history, R.id.text1));
        history.getChildAt(0).performClick();
        Intent started = assertLaunched(main, "Alpha Quest", "GALLERY_HISTORY");
        // The launch index is the NES core's index, taken from the entry's historyCoreName.
        assertEquals(main.coreManager.indexOfCore("NES"), started.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));

        // folders: one group per system, closed until tapped
        page = show(main, pager, 0);
        ExpandableListView folders = page.findViewById(R.id.folderListView);
        assertEquals(3, folders.getExpandableListAdapter().getGroupCount());
        // One group per system type in the play list: three types, three groups.
        assertEquals(List.of("Nintendo Game Boy Advance", "Nintendo Entertainment System", "Sega Mega Drive"), texts(folders, R.id.folderName));
        assertFalse(folders.isGroupExpanded(1));
        // A tap on a group row (flat position 1, NES) toggles its expansion.
        folders.performItemClick(folders.getChildAt(1), 1, 1);
        StartApp.settle(main);
        assertTrue(folders.isGroupExpanded(1));
        // Only child rows have romListTitle (group rows have folderName), so texts returns just
        // the expanded group's game.
        assertEquals(List.of("Alpha Quest"), texts(folders, R.id.romListTitle));
        assertEquals(List.of("Nintendo Entertainment System"), texts(folders, R.id.romListType));
        // Flat position 2 is the first child after the NES group row at 1, which is Alpha.
        folders.performItemClick(folders.getChildAt(2), 2, 0);
        assertLaunched(main, "Alpha Quest", "FOLDER_LIST");

        // detail list: title, system and thumbnail per row; the picked art, else the placeholder
        page = show(main, pager, 1);
        ListView list = page.findViewById(R.id.detailListView);
        // The default order is by platform, so the GBA game comes before the NES game, then the MD
        // game.
        assertEquals(List.of("Beta Racer", "Alpha Quest", "Cosmo Golf"), texts(list, R.id.romListTitle));
        // Row 0 is Beta, whose art is the 40 x 30 JPEG written above.
        assertEquals(40, bitmap(list.getChildAt(0).findViewById(R.id.romListThumbnail)).getWidth());
        // assertSame: Alpha has no art, so its row holds the shared placeholder bitmap instance
        // itself.
        assertSame(GameItem.placeholderBitmap, bitmap(list.getChildAt(1).findViewById(R.id.romListThumbnail)));
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertLaunched(main, "Cosmo Golf", "DETAIL_LIST");

        // gallery: a header per system, then its games
        page = show(main, pager, 2);
        RecyclerView gallery = page.findViewById(R.id.galleryListView);
        // Only the first four gallery entries are compared: each system header followed by its
        // game.
        assertEquals(List.of("Nintendo Game Boy Advance", "Beta Racer", "Nintendo Entertainment System", "Alpha Quest"),
                texts(gallery, R.id.text1).subList(0, 4));
        // Child 1 is Beta's card, right after the GBA header at 0.
        assertEquals(40, bitmap(gallery.getChildAt(1).findViewById(R.id.imageArt)).getWidth());
        gallery.getChildAt(1).performClick();
        assertLaunched(main, "Beta Racer", "GALLERY");

        // a game whose file is gone stays listed; a tap gives the code's message and starts nothing
        assertTrue(cosmo.delete());
        page = show(main, pager, 1);
        list = page.findViewById(R.id.detailListView);
        list.performItemClick(list.getChildAt(2), 2, 2);
        StartApp.settle(main);
        // No activity was started: null means nothing is queued.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.dialogWarning_removedRom), ShadowToast.getTextOfLatestToast());

        // Back closes the drawer, then the search, then the open folder groups
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer at once, without animation.
        drawer.openDrawer(GravityCompat.START, false);
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).expandActionView();
        assertFalse(main.searchView.isIconified());
        back(main);
        assertTrue(main.searchView.isIconified());
        // A folder group is expanded, then the folders tab is shown, so the third Back acts on
        // that page.
        folders.expandGroup(2);
        show(main, pager, 0);
        back(main);
        assertFalse(folders.isGroupExpanded(2));
        // None of the three Back presses reached the default, which would finish the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void gamesPlayedFromTheListShowInHistoryNewestFirstAndStartOnTheirCore() throws Exception {
        File alpha = rom("Alpha Quest.nes"), beta = rom("Beta Racer.gba");
        playList(game("0000AAAA", "Alpha Quest", "NINTENDO_NES", alpha, ""), game("0000BBBB", "Beta Racer", "NINTENDO_GBA", beta, ""));
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        ViewPager pager = main.findViewById(R.id.viewpager);
        ListView list = show(main, pager, 1).findViewById(R.id.detailListView);
        // Beta is played on the GBA core that isn't the default, bound to GBA only while it is played
        List<ItemInfo> gbaCores = main.coreRegistry.getEntriesForType(RomTypes.RomType.NINTENDO_GBA);
        // Picks the GBA core that is not the bound one: if entry 0's key is the bound key, entry 1
        // is taken, otherwise entry 0.
        String played = gbaCores.get(gbaCores.get(0).key.equals(main.prefs.getRomSaveMap().get(RomTypes.RomType.NINTENDO_GBA)) ? 1 : 0).key;
        play(main, list, "Alpha Quest");
        // The binding is set only for Beta's play and removed afterwards, so the history launch
        // below has to take its core from the play record.
        main.prefs.setStringPref("app:NINTENDO_GBA", played);
        play(main, list, "Beta Racer");
        main.prefs.removeKey("app:NINTENDO_GBA");

        RecyclerView history = show(main, pager, 3).findViewById(R.id.galleryListView);
        // Newest first: Beta was played last.
        assertEquals(List.of("Beta Racer", "Alpha Quest"), texts(history, R.id.text1));
        history.getChildAt(0).performClick();
        Intent started = assertLaunched(main, "Beta Racer", "GALLERY_HISTORY");
        // The index of the played core is expected although the binding was removed, because the
        // history entry names the core.
        assertEquals(main.coreManager.indexOfCore(played), started.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));
    }

    @Test
    public void searchSortFilterCoreBindingAndListReset() throws Exception {
        File alpha = rom("Alpha Quest.nes"), beta = rom("Beta Racer.gba"), cosmo = rom("Cosmo Golf.md"), delta = rom("Delta Quest.gba");
        playList(game("0000AAAA", "Alpha Quest", "NINTENDO_NES", alpha, ""), game("0000BBBB", "Beta Racer", "NINTENDO_GBA", beta, ""),
                game("0000CCCC", "Cosmo Golf", "SEGA_MD", cosmo, ""), game("0000DDDD", "Delta Quest", "NINTENDO_GBA", delta, ""));
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        ViewPager pager = main.findViewById(R.id.viewpager);
        ListView list = show(main, pager, 1).findViewById(R.id.detailListView);
        // by platform: the systems in the order of the core manifest
        List<String> byPlatform = List.of("Beta Racer", "Delta Quest", "Alpha Quest", "Cosmo Golf");
        // Kept so the list reset at the end can be checked against the same order.
        assertEquals(byPlatform, texts(list, R.id.romListTitle));

        // sort: Z to A, kept in app:listSortOrder; then A to Z
        shadowOf(main).clickMenuItem(R.id.action_sort);
        // Row 2 of the sort dialog is Z to A; row 1, below, is A to Z.
        click(main, dialog(main).getListView(), 2);
        assertEquals(2, main.prefs.prefs.getInt("app:listSortOrder", -1));
        assertEquals(List.of("Delta Quest", "Cosmo Golf", "Beta Racer", "Alpha Quest"), texts(list, R.id.romListTitle));
        shadowOf(main).clickMenuItem(R.id.action_sort);
        click(main, dialog(main).getListView(), 1);
        assertEquals(List.of("Alpha Quest", "Beta Racer", "Cosmo Golf", "Delta Quest"), texts(list, R.id.romListTitle));

        // search: every word of the query in the name, in any order and case
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        main.searchView.setQuery("QUEST", true);
        StartApp.settle(main);
        assertEquals(List.of("Alpha Quest", "Delta Quest"), texts(list, R.id.romListTitle));
        // Two spaces and reversed words: each word only has to appear somewhere in the name.
        main.searchView.setQuery("quest  delta", true);
        StartApp.settle(main);
        assertEquals(List.of("Delta Quest"), texts(list, R.id.romListTitle));
        search.collapseActionView();
        StartApp.settle(main);
        // The collapsed search shows all four games again.
        assertEquals(4, texts(list, R.id.romListTitle).size());

        // core per system: the GBA games start with the core picked for GBA
        int gba = main.coreRegistry.getAllTypes().indexOf(RomTypes.RomType.NINTENDO_GBA);
        String bound = main.prefs.getRomSaveMap().get(RomTypes.RomType.NINTENDO_GBA);
        List<ItemInfo> gbaCores = main.coreRegistry.getEntriesForType(RomTypes.RomType.NINTENDO_GBA);
        // other is the index of the GBA core that is not currently bound: 1 if entry 0 is bound,
        // else 0.
        int other = bound.equals(gbaCores.get(0).key) ? 1 : 0;
        shadowOf(main).clickMenuItem(R.id.action_core_bind);
        AlertDialog binding = dialog(main);
        ExpandableListView cores = binding.findViewById(R.id.romCoreListView);
        // The group must be expanded, or its children have no flat position.
        cores.expandGroup(gba);
        // Converts the child (group gba, child other) to the flat list position the click helper
        // takes.
        click(main, cores, cores.getFlatListPosition(ExpandableListView.getPackedPositionForChild(gba, other)));
        click(main, binding.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(gbaCores.get(other).key, main.prefs.prefs.getString("app:NINTENDO_GBA", null));
        // The A to Z order is still in force (Alpha, Beta, ...), so row 1 is Beta.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(main.coreManager.indexOfCore(gbaCores.get(other).key), assertLaunched(main, "Beta Racer", "DETAIL_LIST").getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));

        // filter: an unchecked system's games go, kept as app:filter:<type>; nothing checked is refused
        shadowOf(main).clickMenuItem(R.id.action_filter);
        AlertDialog filter = dialog(main);
        // Row gba unchecks GBA in the filter.
        click(main, filter.getListView(), gba);
        click(main, filter.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(main.prefs.prefs.getBoolean("app:filter:NINTENDO_GBA", true));
        // Both GBA games (Beta and Delta) are gone; NES and MD stay.
        assertEquals(List.of("Alpha Quest", "Cosmo Golf"), texts(list, R.id.romListTitle));
        shadowOf(main).clickMenuItem(R.id.action_filter);
        filter = dialog(main);
        // every row drawn, so each shows its check
        layout(filter.getWindow().getDecorView(), 10000);
        // Unchecks every checked row, leaving no system checked.
        for (int i = 0; i < filter.getListView().getCount(); i++)
            if (filter.getListView().isItemChecked(i))
                click(main, filter.getListView(), i);
        // the snackbar shows for a while (sliding in): looked for at once
        assertTrue(filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // A single idle pass, not a settle, so the snackbar text is read before the snackbar goes
        // away.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.message_FilterError), ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        StartApp.settle(main);
        // The refused change is not stored: NES is still checked.
        assertTrue(main.prefs.prefs.getBoolean("app:filter:NINTENDO_NES", false));
        assertEquals(List.of("Alpha Quest", "Cosmo Golf"), texts(list, R.id.romListTitle));

        // list reset: sort, filters and core bindings back to the defaults
        shadowOf(main).clickMenuItem(R.id.action_listReset);
        // Confirms the reset dialog.
        click(main, dialog(main).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, main.prefs.getListSortOrder());
        assertFalse(main.prefs.prefs.contains("app:filter:NINTENDO_GBA"));
        assertFalse(main.prefs.prefs.contains("app:NINTENDO_GBA"));
        // With the defaults back, the list is in the by-platform order again and all four games
        // are shown.
        assertEquals(byPlatform, texts(list, R.id.romListTitle));
    }

    @Test
    public void theDrawerItemsOpenWhatTheyName() throws Exception {
        BaseMainActivity main = (BaseMainActivity) StartApp.startAsLauncher();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu menu = main.navigationView.getMenu();
        // the cores, each opening its core menu
        SubMenu cores = menu.findItem(R.id.nav_cores).getSubMenu();
        // One submenu entry for each core the core manager knows.
        assertEquals(main.coreManager.getCoreCount(), cores.size());
        // Two sample cores, 0 and 3. The drawer is reopened each time, because selecting an item
        // can close it.
        for (int core : new int[] {0, 3}) {
            drawer.openDrawer(GravityCompat.START, false);
            // Core items have the ids 1000 plus the core index.
            menu.performIdentifierAction(1000 + core, 0);
            StartApp.settle(main);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(core, started.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));
            // Selecting a core also makes it the core manager's selected core.
            assertEquals(core, main.coreManager.selectedIndex);
        }
        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), started(main));
        menu.performIdentifierAction(R.id.nav_unlock, 0);
        assertEquals(PurchaseActivity.class.getName(), started(main));
        // the library needs the full version: unpaid, the code's message instead
        menu.performIdentifierAction(R.id.nav_library, 0);
        StartApp.settle(main);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.toast_function_unavailable), ShadowToast.getTextOfLatestToast());
        // help: the selected core's about text
        menu.performIdentifierAction(R.id.nav_help, 0);
        // The help text is read from about.txt in the app's doc directory. Checking that it is not
        // empty keeps the equality below from passing on two empty texts.
        String about = new String(Files.readAllBytes(new File(main.appPaths.docDir, "about.txt").toPath()));
        assertFalse(about.isEmpty());
        assertEquals(about, ((TextView) dialog(main).findViewById(android.R.id.message)).getText().toString());
        menu.performIdentifierAction(R.id.nav_about, 0);
        // The about dialog's text may sit in any view, so the whole dialog tree is searched.
        assertTrue(shows(dialog(main).getWindow().getDecorView(), main.getString(R.string.actionAbout_message)));
    }

    /** Taps the game in the list, plays it for a second in its core menu and exits, back to the list. */
    private static void play(BaseMainActivity main, ListView list, String title) throws Exception {
        // The row is found by title among the shown rows; its position also serves as the id.
        int at = texts(list, R.id.romListTitle).indexOf(title);
        list.performItemClick(list.getChildAt(at), at, at);
        Intent core = assertLaunched(main, title, "DETAIL_LIST");
        // The core menu starts the game on setup, so the game intent is its next started activity.
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class, core).setup().get();
        Intent play = shadowOf(menu).getNextStartedActivity();
        GameActivity game = GameActivityTest.startGame(play);
        // Ten idle steps, each running 100 ms of main-looper time and then sleeping 20 ms so the
        // core thread can run.
        GameActivityTest.idle(10);
        GameActivityTest.pick(game, R.id.menuItem_exit);
        GameActivityTest.closed(game);
        // Results are passed up in order: game to core menu, then core menu to the main screen, so
        // the main screen sees the finished play.
        shadowOf(menu).receiveResult(play, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
        shadowOf(main).receiveResult(core, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        StartApp.settle(main);
    }

    // ---- the user's data ----

    private File rom(String name) throws IOException {
        // mkdirs is called on every call; it leaves an existing directory as it is.
        roms.mkdirs();
        File file = new File(roms, name);
        // The content is the name's own bytes, so file.length() equals the name's length. game
        // writes that length as romSize.
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    private static String game(String crc, String title, String type, File file, String more) {
        // more is added unchanged after normalPaths, so it must be empty or start with a comma, as
        // the callers' strings do.
        return "{\"crc\":\"" + crc + "\",\"title\":\"" + title + "\",\"romType\":\"" + type + "\",\"romSize\":" + file.length()
                + ",\"normalPaths\":[\"" + file.getAbsolutePath() + "\"]" + more + "}";
    }

    /** The play list as the app keeps it: PlayList.json in its files dir. */
    private static void playList(String... games) throws IOException {
        // Replaces any PlayList.json, so each test's list holds only its own games.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PlayList.json"))) {
            out.write("[" + String.join(",", games) + "]");
        }
    }

    private static void jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 90-quality JPEG: only its size matters to the asserts.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // ---- the screen ----

    private static void layout(View root, int height) {
        // The width is the display's; the height is the caller's, so a tall height lays out rows
        // that would otherwise stay off screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /**
     * Settles first so the dialog opened by the last action is showing when it is read.
     */
    static AlertDialog dialog(Activity activity) throws InterruptedException {
        StartApp.settle(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog was already dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the row of a list (a dialog's list may not be laid out: the row needn't be drawn). */
    private static void click(Activity activity, AdapterView<?> list, int position) throws InterruptedException {
        // Child views start at the first visible position, so the row's view is at position minus
        // getFirstVisiblePosition. A dialog list that was never laid out gives a null view, which
        // performItemClick still accepts.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        StartApp.settle(activity);
    }

    private static void click(Activity activity, View button) throws InterruptedException {
        // performClick returns true only if a click listener ran, so a button with no handler
        // fails here.
        assertTrue(button.performClick());
        StartApp.settle(activity);
    }

    /** Selects the tab and returns its page. */
    private static View show(Activity activity, ViewPager pager, int tab) throws InterruptedException {
        // false switches tabs without smooth scrolling.
        pager.setCurrentItem(tab, false);
        StartApp.settle(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager children are not in tab order. The current page is the child whose left
            // edge equals the pager's scroll offset, for example left 720 at scrollX 720 for the
            // second tab on a 720 px wide pager.
            if (child.getLeft() - pager.getScrollX() == 0)
                return child;
        }
        throw new AssertionError("no page " + tab);
    }

    /** Presses Back and lets the window draw its frames (the drawer slides while it is drawn). */
    private static void back(Activity activity) throws InterruptedException {
        // Each of the ten rounds settles, then draws the window into a bitmap of its size, so the
        // window must already be laid out at a non-zero size.
        activity.onBackPressed();
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            StartApp.settle(activity);
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Whether a view under root shows the text. */
    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The search covers root and every view below it.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The class of the activity started last. */
    private static String started(Activity activity) throws InterruptedException {
        StartApp.settle(activity);
        // Settles first, so an activity started from posted work is queued before it is read.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Only direct children that exist as views are read, so rows scrolled away or not created are
     * missing. Rows without the id, such as group headers, are skipped.
     */
    static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null)
                texts.add(text.getText().toString());
        }
        return texts;
    }

    private static Bitmap bitmap(ImageView view) {
        // The cast holds only when the image view was given a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The core menu was started for the game, from the list named by tag. */
    private static Intent assertLaunched(Activity main, String title, String tag) throws InterruptedException {
        // Settles first, so a launch posted by the tap has reached the started-activity queue.
        StartApp.settle(main);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
        // The title is read from the GameItem parcelable the main screen put in the intent.
        assertEquals(title, ((GameItem) started.getParcelableExtra(ExtraKeys.currentPlayItemKey)).name);
        assertEquals(tag, started.getStringExtra(ExtraKeys.coreLaunchTagKey));
        return started;
    }
}

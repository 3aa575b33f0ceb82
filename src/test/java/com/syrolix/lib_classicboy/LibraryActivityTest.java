/*
 * Tests the library screen under Robolectric on a phone configuration. A ROM file and a
 * PlayList.json naming it are written before the app starts. The library activity is then built
 * with the intent the main screen's drawer sends, and its expandable list is checked through
 * grouping, launching, game details, search and sorting. Each UI action is followed by
 * StartApp.settle, so posted work has run before views are read. Rows are read through
 * MainListsTest.texts, which only sees rows that currently exist as child views.
 */
package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.MainListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.StartApp;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.ui.ExtraKeys;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class LibraryActivityTest {

    /**
     * One test walks the screen in a fixed order, and later steps depend on earlier ones: the NES
     * group stays expanded, and the search is collapsed again before sorting, so all four groups
     * are counted.
     */
    @Test
    public void theLibraryListsSearchesSortsAndOpensItsGames() throws Exception {
        // the user has one of the library's games in the play list, with its file
        PlayListStore.instance = null;
        // The path of this file is written into the entry's normalPaths below, and the launch
        // intent is later expected to carry exactly this path.
        File rom = new File(Environment.getExternalStorageDirectory(), "ROMs/Brick Garden.nes");
        rom.getParentFile().mkdirs();
        Files.write(rom.toPath(), new byte[] {'N', 'E', 'S', 0x1a});
        // Written before the app starts, because the cleared store instance makes the app read
        // this file again on first use.
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PlayList.json"))) {
            out.write("[{\"crc\":\"0000AE60\",\"title\":\"Brick Garden\",\"romType\":\"NINTENDO_NES\",\"normalPaths\":[\"" + rom + "\"]}]");
        }
        Activity main = StartApp.startAsLauncher();
        // the intent the drawer's library item sends
        Intent open = new Intent(main, LibraryActivity.class).putExtra(ExtraKeys.appVerStateKey, false);
        // The extra is false, as the drawer sends it for this build.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, open).setup().get();
        // Settling lets the list's adapter load before its rows are read.
        StartApp.settle(library);
        // Rows are addressed by flat child index, so group rows and expanded child rows count
        // together.
        ExpandableListView list = library.findViewById(R.id.folderListView);
        // a group per system, in the order of the core manifest
        assertEquals(List.of("Nintendo Game Boy Advance", "Nintendo Game Boy", "Nintendo Game Boy Color", "Nintendo Entertainment System"),
                texts(list, R.id.folderName));

        // a game of the play list starts in the core menu, with the play list's entry
        list.expandGroup(3);
        // Settling lets the expanded group's child rows become views.
        StartApp.settle(library);
        assertEquals(List.of("Brick Garden", "Cable Puzzle"), texts(list, R.id.romListTitle));
        // Flat position 4: the four group rows take positions 0 to 3, so the first child of the
        // expanded NES group (Brick Garden) is at 4, and Cable Puzzle is at 5.
        list.performItemClick(list.getChildAt(4), 4, 0);
        StartApp.settle(library);
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
        // The GameItem travels as a parcelable extra, so its primaryPaths can be compared with the
        // path written into the JSON.
        GameItem game = started.getParcelableExtra(ExtraKeys.currentPlayItemKey);
        assertEquals(List.of(rom.getPath()), game.primaryPaths);
        assertEquals("LIBRARY_LAUNCH", started.getStringExtra(ExtraKeys.coreLaunchTagKey));
        // any other game shows its details, with the library's notice
        list.performItemClick(list.getChildAt(5), 5, 1);
        StartApp.settle(library);
        // The details dialog is the latest one shown, so ShadowDialog finds it without a reference
        // from the activity.
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Cable Puzzle", ((TextView) details.findViewById(R.id.textGameTitle)).getText().toString());
        assertEquals(library.getString(R.string.dialogWarning_gameLibSearch), ((TextView) details.findViewById(R.id.textRomPaths)).getText().toString());
        // Dismissed so that the sort dialog opened later is the latest dialog again.
        ShadowDialog.getLatestDialog().dismiss();

        // search
        MenuItem search = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Passing true submits the query, as pressing enter would, instead of only typing it.
        library.searchView.setQuery("hopper sky", true);
        StartApp.settle(library);
        assertEquals(List.of("Nintendo Game Boy"), texts(list, R.id.folderName));
        // Collapsing the search action clears the filter, and all four system groups come back.
        search.collapseActionView();
        StartApp.settle(library);
        assertEquals(4, texts(list, R.id.folderName).size());

        // sort: kept in app:libSortOrder; A to Z puts the systems by release, Z to A the reverse
        sort(library, 1);
        // The picked row index is stored as the sort order, so row 1 reads back as 1.
        assertEquals(1, library.prefs.getLibSortOrder());
        assertEquals(List.of("Nintendo Entertainment System", "Nintendo Game Boy", "Nintendo Game Boy Color", "Nintendo Game Boy Advance"),
                texts(list, R.id.folderName));
        sort(library, 2);
        assertEquals(List.of("Nintendo Game Boy Advance", "Nintendo Game Boy Color", "Nintendo Game Boy", "Nintendo Entertainment System"),
                texts(list, R.id.folderName));
    }

    /**
     * Opens the sort menu and clicks row order of its dialog list; the same number is passed as
     * the position and the id, and no row view is needed.
     */
    private static void sort(LibraryActivity library, int order) throws InterruptedException {
        // Settling lets the dialog show before ShadowDialog.getLatestDialog is read.
        shadowOf(library).clickMenuItem(R.id.action_sort);
        StartApp.settle(library);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, order, order);
        StartApp.settle(library);
    }

}

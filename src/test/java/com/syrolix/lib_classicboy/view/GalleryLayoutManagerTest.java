/*
 * Checks that D-pad down on a game in the last row the library gallery has laid out moves focus to
 * the game one row below. It writes fifteen one-byte NES ROMs and a playlist JSON naming them,
 * starts the main screen on the gallery page, finds the gallery's RecyclerView, then derives a
 * start position from the last child laid out and runs a focus search from it.
 */
package com.syrolix.lib_classicboy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.StartApp;
import app.playlist.art.PlayListStore;

import com.syrolix.classicboy.MainActivity;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class GalleryLayoutManagerTest {

    @Test
    public void dpadDownFromTheLastRowShownMovesToTheGameBelow() throws Exception {
        // Dropped before the playlist is written, so the shared store is not one left over from an
        // earlier test.
        PlayListStore.instance = null;
        List<String> games = new ArrayList<>();
        for (int i = 1; i <= 15; i++) {
            File rom = new File(Environment.getExternalStorageDirectory(), "ROMs/Game " + i + ".nes");
            rom.getParentFile().mkdirs();
            Files.write(rom.toPath(), new byte[] {(byte) i});
            // Game 3, for example, gets crc "00000003" and title "Game 3".
            games.add(String.format("{\"crc\":\"%08X\",\"title\":\"Game %d\",\"romType\":\"NINTENDO_NES\",\"normalPaths\":[\"%s\"]}", i, i, rom));
        }
        try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "PlayList.json"))) {
            out.write("[" + String.join(",", games) + "]");
        }
        MainActivity main = (MainActivity) StartApp.startAsLauncher();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        StartApp.settle(main);
        RecyclerView gallery = null;
        // The class is compared with ==, so only a page of exactly BaseMainLibraryFragment
        // supplies the gallery, not a subclass.
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page.getClass() == BaseMainLibraryFragment.class)
                gallery = ((BaseMainLibraryFragment) page).galleryList;
        GalleryLayoutManager layout = (GalleryLayoutManager) gallery.getLayoutManager();
        int span = layout.getSpanCount();
        // the first game of the last row laid out (the system's header is row 0); the rows below
        // are not laid out yet
        int position = 1 + (layout.getPosition(gallery.getChildAt(gallery.getChildCount() - 1)) - 1) / span * span;
        // With span 4 and the last child at position 10, position is 1 + 9 / 4 * 4 = 9. The assert
        // makes sure a game exists one full row below.
        assertTrue(position + span < layout.getItemCount());
        View from = layout.findViewByPosition(position);

        View to = from.focusSearch(View.FOCUS_DOWN);
        // The game one row down in the same column is span positions further on.
        assertEquals(position + span, layout.getPosition(to));
    }

}

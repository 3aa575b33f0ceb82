/*
 * Starts the app through StartApp on a phone-sized Robolectric device and checks the screen on
 * which the chain of started activities ends. From the launcher, that is the main screen with its
 * toolbar icon, tabs and an empty folder list; from a file opened by another app, it is the core
 * menu for that file.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.syrolix.classicboy.MainActivity;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.MainMenuActivity;
import com.syrolix.lib_classicboy.MainMenuActivityTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics let StartApp draw each screen to a PNG, and PHONE gives the device its 360 x 640
 * dp size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class MainScreenTest {

    @Test
    public void theStartEndsOnTheMainScreen() throws Exception {
        Activity screen = StartApp.startAsLauncher();

        assertTrue(screen instanceof MainActivity);
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue(((TabLayout) screen.findViewById(R.id.tablayout)).getTabCount() > 0);
        ExpandableListView list = screen.findViewById(R.id.folderListView);
        // No folder has been added in a fresh test run, so the list has no groups.
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aGameOpenedFromAnotherAppEndsInItsCoreMenu() throws Exception {
        File rom = new File(Environment.getExternalStorageDirectory(), "Alpha Quest.nes");
        Files.write(rom.toPath(), new byte[] { 'N', 'E', 'S', 0x1a, 1, 1, 0, 0 });
        // a file manager's "open with": no component, the system picks the app's activity
        Activity screen = StartApp.startFrom(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(rom), "application/octet-stream"));

        // past the main screen, the core chooser with the file's core checked
        assertTrue(screen instanceof MainMenuActivity);
        // The helper carries on from this screen with the file written above.
        MainMenuActivityTest.pickTheCheckedNesCore(screen, rom);
    }
}

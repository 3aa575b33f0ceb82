/*
 * Checks SupportedFileFilter after a launcher start, against the selected core's extension list. A
 * file named with the core's first extension in upper case passes, and so does a .7z archive. A
 * .txt file and a directory are refused. The list is copied before the checks and compared
 * afterwards, so the filter must leave the core's list unchanged.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.StartApp;
import app.core.CoreRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class SupportedFileFilterTest {

    @Test
    public void theSelectedCoresFilesAndArchivesPassAndTheCoresListStaysAsItIs() throws Exception {
        Activity main = StartApp.startAsLauncher();
        List<String> extensions = CoreRegistry.getInstance().getSelectedCore().getSelectedItem().extensions;
        List<String> before = new ArrayList<>(extensions);
        File dir = main.getCacheDir();
        SupportedFileFilter filter = new SupportedFileFilter();
        // Running the same checks twice shows the answers do not change after the filter's first
        // calls.
        for (int pass = 0; pass < 2; pass++) {
            // The name is "Game" followed directly by the first extension upper-cased, so the
            // match must hold whatever the case of the name.
            assertTrue(filter.accept(file(dir, "Game" + before.get(0).toUpperCase())));
            assertTrue(filter.accept(file(dir, "Game.7z")));
            assertFalse(filter.accept(file(dir, "notes.txt")));
            assertFalse(filter.accept(dir));
        }
        assertEquals(before, extensions);
    }

    private static File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }
}

/*
 * Checks that an app-start def stored the way a cloud update stores it changes the next launch.
 * The store helper writes a defs file naming another app id, then parses and saves it with a fresh
 * CloudDefs. It then clears the shared CloudDefs.instance, so the launch that follows reads the
 * saved def as a new process would. A stored mode of 5 leaves the launch on a finishing
 * SplashActivity and removes cmdDef1. A stored mode of 1 reaches MainActivity and shows a dialog
 * with the stored warning text.
 */
package app.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.StartApp;

import com.syrolix.classicboy.MainActivity;
import com.syrolix.classicboy.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class CloudDefsTest {

    @Test
    public void aStoredTypeFiveDefEndsTheStartAndATypeOneDefWarnsOnTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        store(app, "cmdMode=5");
        Activity last = StartApp.startAsLauncher();
        assertTrue(last instanceof SplashActivity);
        // The launch must stop at the splash itself: the last activity built is the splash, and it
        // is already finishing instead of handing over to the main screen.
        assertTrue(last.isFinishing());
        // applied once: the def is spent with its file
        assertFalse(new File(app.getFilesDir(), "cmdDef1").exists());

        store(app, "cmdMode=1\nwarning=Please update the app");
        assertTrue(StartApp.startAsLauncher() instanceof MainActivity);
        boolean warned = false;
        // Every dialog shown so far is checked, because the warning may not be the latest one; a
        // dismissed dialog, or one without a message view, does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            warned |= dialog.isShowing() && message != null && "Please update the app".contentEquals(message.getText());
        }
        assertTrue(warned);
    }

    /** The defs applied stay in memory: later tests start as a new process would. */
    @After
    public void forgetTheDefs() {
        CloudDefs.instance = null;
    }

    /** Stores an app-start def for this app id, as a cloud update does, in a process started afresh. */
    private static void store(Application app, String command) throws Exception {
        File update = new File(app.getCacheDir(), "defs.cfg");
        Files.write(update.toPath(), ("[ID]\nIN=other.app\nCMD=Command\n[Command]\n" + command + "\n").getBytes(StandardCharsets.UTF_8));
        CloudDefs defs = new CloudDefs(app);
        // The assertion stops the test here if the written file is not accepted as defs, before
        // saveAll stores anything.
        assertTrue(defs.parseDefs(app, update.getPath()));
        defs.saveAll(app);
        // Without this reset, the next launch would reuse the instance built here instead of
        // loading what saveAll wrote.
        CloudDefs.instance = null;
    }
}

/*
 * Checks TamperCheck twice. The shared instance, already run by the application's start, reports
 * checked and not tampered. A fresh instance, run after FLAG_DEBUGGABLE is added to the
 * application info, reports tampered.
 */
package app.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TamperCheckTest {

    @Test
    public void theAppStartChecksAndADebuggableBuildIsFlagged() {
        Application app = RuntimeEnvironment.getApplication();
        // run by the application's start; a release build with no debugger passes
        assertTrue(TamperCheck.getInstance().checked);
        assertFalse(TamperCheck.getInstance().tampered);

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A new instance is used because the shared one already holds the result from the
        // application's start.
        TamperCheck check = new TamperCheck();
        check.check(app);
        assertTrue(check.tampered);
    }
}

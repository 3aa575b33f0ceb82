/*
 * Checks that Messages.showToast keeps its latest toast in the static Messages.toast field. A
 * second call stores a different Toast object, and both toasts count as shown, with the second
 * text as the latest.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessagesTest {

    @Test
    public void aNewToastReplacesTheLastOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Messages.showToast(activity, "first");
        Toast first = Messages.toast;
        Messages.showToast(activity, "second");

        assertNotSame(first, Messages.toast);
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}

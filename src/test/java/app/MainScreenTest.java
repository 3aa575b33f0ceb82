package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.syrolix.classicboy.MainActivity;
import com.syrolix.classicboypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }
}

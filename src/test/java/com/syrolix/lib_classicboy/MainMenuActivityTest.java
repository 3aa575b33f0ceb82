/*
 * Robolectric tests of the main menu on a phone configuration. Each test starts the app through
 * StartApp.startFrom with an intent aimed at BaseEntryActivity, then checks which screen it lands
 * on and which activity its controls start. One test opens a ROM file with a VIEW intent and walks
 * through the core chooser dialog. The public helper pickTheCheckedNesCore does the pick and its
 * checks, so other tests can reuse it. The other test checks the core list preferences, the bottom
 * bar items, and how the "more" entry moves to the bar after three clicks.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;

import app.core.CoreRegistry;
import app.ui.ExtraKeys;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.StartApp;

/**
 * Every test runs under the StartApp.PHONE qualifiers, so resources and layouts resolve as they
 * would on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class MainMenuActivityTest {

    @Test
    public void aRomOpenedThroughTheEntryGoesThroughTheCoreChooserToTheCoreMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ROM is written to the app's external files directory, so the file URI points at a
        // real, readable file.
        File rom = new File(app.getExternalFilesDir(null), "game.nes");
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(new byte[] { 'N', 'E', 'S', 0x1a, 1, 1, 0, 0 });
        }
        // setClass aims the intent straight at the entry activity, so no intent resolution is
        // involved; the data URI carries the ROM's path.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)).setClass(app, BaseEntryActivity.class);

        // startFrom returns the screen the entry ends up on, and the test expects the main menu
        // with the chooser dialog open.
        Activity screen = StartApp.startFrom(open);

        assertTrue(screen instanceof MainMenuActivity);
        // the core chooser offers every core, the one for the file's extension checked
        ListView cores = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(CoreRegistry.getInstance().coreCount, cores.getCount());
        // moving files is off: the game goes straight (and only once) to the core menu
        pickTheCheckedNesCore(screen, rom);
        // The helper has already taken the single EmuMenuActivity intent, so nothing more may be
        // queued.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** In the core chooser, NES (the core of rom's extension) is checked; picked, it opens the core menu with rom. */
    public static void pickTheCheckedNesCore(Activity screen, File rom) {
        ListView cores = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The expected checked position is the index of "NES" in internalCoreNames, so the dialog
        // must list cores in registry order.
        int nes = CoreRegistry.getInstance().internalCoreNames.indexOf("NES");
        assertEquals(nes, cores.getCheckedItemPosition());
        // The row view, position and id are all taken from the NES index.
        cores.performItemClick(cores.getChildAt(nes), nes, nes);
        // Idling the main looper runs the work the click posted, so the started intent is queued
        // before it is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(rom.getAbsolutePath(), started.getStringExtra("intentRom"));
    }

    @Test
    public void theCoreListAndTheMenuItemsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no data in the intent, the entry leads directly to the main menu.
        MainMenuActivity menu = (MainMenuActivity) StartApp.startFrom(new Intent(app, BaseEntryActivity.class));

        PreferenceGroup list = menu.mainMenuFragment.findPreference("screenEmulators");
        int cores = CoreRegistry.getInstance().coreCount;
        // The screenEmulators group holds one preference per core plus one extra entry.
        assertEquals(cores + 1, list.getPreferenceCount());
        // Core preferences are keyed "EmuCore" plus the core index; index 6 is NES, and clicking
        // it passes 6 as the launch index extra.
        assertEquals("Nintendo Entertainment System", list.findPreference("EmuCore6").getTitle().toString());
        list.findPreference("EmuCore6").performClick();
        Intent core = shadowOf(menu).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), core.getComponent().getClassName());
        assertEquals(6, core.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));

        // These are parallel arrays pairing each bottom-bar item with the activity it must start.
        // getNextStartedActivity removes the intent it returns, so each pass sees only its own
        // click.
        int[] items = { R.id.menuItem_buy, R.id.menuItem_browser, R.id.menuItem_settings };
        Class<?>[] screens = { PurchaseActivity.class, BrowserActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            menu.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // new cores: the list's "more" entry while it has been clicked less than three times
        assertNull(menu.findViewById(R.id.menuItem_newCore));
        Intent cloud = null;
        for (int click = 1; click <= 3; click++) {
            list.findPreference("morePlugins").performClick();
            cloud = shadowOf(menu).getNextStartedActivity();
            assertEquals(EmuCloudActivity.class.getName(), cloud.getComponent().getClassName());
            // The manager counts clicks on the "more" entry, reading 1, 2 and 3 across the loop.
            assertEquals(click, menu.emuManager.getMoreItemClickCount());
        }
        // back from there the menu is built again: the third click moved "new cores" to the bottom bar
        shadowOf(menu).receiveResult(cloud, Activity.RESULT_OK, null);
        MainMenuActivity again = (MainMenuActivity) StartApp.startFrom(shadowOf(menu).getNextStartedActivity());
        // After the third click the "more" entry is gone from the list.
        assertNull(again.mainMenuFragment.findPreference("morePlugins"));
        again.findViewById(R.id.menuItem_newCore).performClick();
        assertEquals(EmuCloudActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}

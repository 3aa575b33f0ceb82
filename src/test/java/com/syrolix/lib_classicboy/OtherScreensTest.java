/*
 * Robolectric tests of secondary screens: a core's About page, the controller input log and its
 * export, and the checklist screen used to pick archive entries or a system. Each test first
 * starts the app with SettingsActivityTest.start and uses that class's dialog helpers. Each screen
 * is built with Robolectric.buildActivity from the intent the previous screen queued, so every
 * step checks the intent the caller actually produced.
 */
package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.SettingsActivityTest.click;
import static com.syrolix.lib_classicboy.SettingsActivityTest.find;
import static com.syrolix.lib_classicboy.SettingsActivityTest.nextAlert;
import static com.syrolix.lib_classicboy.SettingsActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.StartApp;
import app.core.CoreRegistry;
import app.material.util.MaterialUtils;
import app.ui.ExtraKeys;

import com.google.android.material.navigation.NavigationView;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.controllers.InputDebugActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class OtherScreensTest {

    @Test
    public void theCoreMenusAboutShowsTheCoreVersionAndItsAboutText() throws Exception {
        Activity main = SettingsActivityTest.start();
        // The navigation menu item id is 1000 plus the core's registry index.
        int nes = CoreRegistry.getInstance().indexOfCore("NES");
        ((NavigationView) main.findViewById(R.id.single_navigation)).getMenu().performIdentifierAction(1000 + nes, 0);
        // The core menu was started for a result, so its intent is read with
        // getNextStartedActivityForResult.
        EmuMenuActivity menu = Robolectric.buildActivity(EmuMenuActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

        shadowOf(menu).clickMenuItem(R.id.menuItem_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        String text = ((TextView) about.findViewById(R.id.TextView01)).getText().toString();
        String aboutTxt;
        // The expected text comes from the core's about.txt asset. Both sides are trimmed, so
        // whitespace around them does not matter.
        try (InputStream in = about.getAssets().open("data/doc/NES/about.txt")) {
            aboutTxt = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        // ver=1 in the core list reads 0.0.1; the core info is only for the hidden user key
        assertEquals("-- Version -- \n\nCore: 0.0.1\n\n" + aboutTxt, text.trim());
    }

    @Test
    public void theControllerLogIsShownAndExported() throws Exception {
        SettingsActivityTest.start();
        // The debug screen is built without an intent, as the log button's target.
        InputDebugActivity debug = Robolectric.buildActivity(InputDebugActivity.class).setup().get();
        // the screen has the window's focus, as it does once shown
        ControllerSettingsTest.focus(debug.getWindow().getDecorView());
        // An A-button key-down on the debug view is logged; the expected line holds the key name,
        // its code 96, and the value 1.00.
        debug.findViewById(R.id.inputDebugView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // The log button's handler is called directly and queues the LogActivity intent read next.
        debug.onButtonLogClick(null);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
        String text = ((TextView) log.findViewById(R.id.TextView01)).getText().toString();
        assertTrue(text, text.contains(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A) + " (96)  1.00"));

        // The export writes the typed file name into the preferences' data directory.
        File saved = new File(log.prefs.dataDir, "pad.txt");
        // Two rounds run: the first creates pad.txt, and the second finds it already there.
        for (int round = 0; round < 2; round++) {
            log.onButtonExportClick(null);
            Dialog name = ShadowDialog.getLatestDialog();
            // The export dialog's text field receives the file name before OK is pressed.
            find(name.getWindow().getDecorView(), EditText.class).setText("pad.txt");
            click(name, AlertDialog.BUTTON_POSITIVE);
            // the second time the file is there, and overwriting it is asked first
            if (round == 1) {
                Dialog overwrite = nextAlert(name);
                // The confirmation message is the overwrite string formatted with the file name.
                assertEquals(log.getString(R.string.confirmOverwriteFile_message, "pad.txt"), SettingsActivityTest.message(overwrite));
                click(overwrite, AlertDialog.BUTTON_POSITIVE);
            }
            // Each round ends with the same toast, and the saved file holds exactly the log text
            // that was shown.
            assertEquals("Saving pad.txt…", ShadowToast.getTextOfLatestToast());
            assertEquals(text, read(saved));
        }
    }

    @Test
    public void theChecklistReturnsThePickedItems() throws Exception {
        Activity main = SettingsActivityTest.start();
        // There are three entries of 2000 bytes each, all checked at the start.
        ArrayList<CustomListActivity.CustomListItem> entries = new ArrayList<>();
        for (String title : new String[] { "a.nes", "b.nes", "c.nes" }) {
            CustomListActivity.CustomListItem entry = new CustomListActivity.CustomListItem();
            entry.title = title;
            entry.size = 2000;
            entry.checked = true;
            entries.add(entry);
        }
        // as the scan screen opens it for an archive's entries: sizes shown, any selection allowed
        MaterialUtils.startCustomList(main, 1000, "games.zip", null, 9000000, 2, true, entries);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CustomListActivity list = Robolectric.buildActivity(CustomListActivity.class, intent).setup().get();
        assertEquals("games.zip", list.getTitle().toString());
        // A total of 9000000 shows as 9M, and the three checked 2000-byte entries add up to 6000,
        // shown as 6K.
        assertEquals("Total: 9M , extracted: 6K ", list.descText.getText().toString());

        // Clicking position 1 unchecks b.nes, which leaves 4000, shown as 4K.
        shadowOf(list.listView).performItemClick(1);
        assertEquals("Total: 9M , extracted: 4K ", list.descText.getText().toString());
        list.okButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result lists the checked indices joined by "~", here 0 and 2.
        assertEquals("0~2", shadowOf(list).getResultIntent().getStringExtra(ExtraKeys.customListResultKey));

        // the single choice the scan screen asks for a file's system: OK needs a pick
        for (CustomListActivity.CustomListItem entry : entries)
            entry.checked = false;
        // The same entries, now all unchecked, are reused with request code 1001 and a file path
        // in place of a total size.
        MaterialUtils.startCustomList(main, 1001, "Select the system", "/x/game.bin", 0, 0, true, entries);
        list = Robolectric.buildActivity(CustomListActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        list.okButton.performClick();
        // With nothing checked, pressing OK leaves the screen open.
        assertFalse(list.isFinishing());
        shadowOf(list.listView).performItemClick(2);
        list.okButton.performClick();
        // A single choice returns only the index that was picked.
        assertEquals("2", shadowOf(list).getResultIntent().getStringExtra(ExtraKeys.customListResultKey));
    }
}

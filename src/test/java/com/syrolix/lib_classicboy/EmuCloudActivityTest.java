/*
 * Exercises plugin install and removal under Robolectric. plugin() writes a test archive, and
 * pick() chooses it in the app's file chooser and waits out the install. Each test then checks the
 * core registry singleton, the plugins config file, the plugin library folder and the extracted
 * data. The first test goes through the plugin screen and its removal screen, building each
 * activity from the intent its caller started and handing results back by hand. The second
 * installs through the settings entries and checks which archives are refused or need confirming.
 */
package com.syrolix.lib_classicboy;

import static com.syrolix.lib_classicboy.SettingsActivityTest.click;
import static com.syrolix.lib_classicboy.SettingsActivityTest.message;
import static com.syrolix.lib_classicboy.SettingsActivityTest.nextAlert;
import static com.syrolix.lib_classicboy.SettingsActivityTest.openSettingsFromTheDrawer;
import static com.syrolix.lib_classicboy.SettingsActivityTest.position;
import static com.syrolix.lib_classicboy.SettingsActivityTest.put;
import static com.syrolix.lib_classicboy.SettingsActivityTest.read;
import static com.syrolix.lib_classicboy.SettingsActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.StartApp;
import app.core.CoreRegistry;
import app.files.ConfigFile;
import app.settings.AppData;
import app.ui.ExtraKeys;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class EmuCloudActivityTest {

    @Test
    public void aPluginZipIsInstalledOnThePluginScreenAndUninstalledAgain() throws Exception {
        Activity main = SettingsActivityTest.start();
        AppData paths = new AppData(main);
        // The zip is written to the data parent folder so that pick() can find "pico.zip" by name
        // in the chooser's list.
        plugin(new File(paths.dataParentPath, "pico.zip"), "PicoCore", "ver=2");

        // the plugin screen: the store list needs the hidden credentials, so it ends in the app's message
        shadowOf(main).clickMenuItem(R.id.action_plugins);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records the started intent without launching anything, so the plugin screen
        // is built from that intent here.
        EmuCloudActivity cloud = Robolectric.buildActivity(EmuCloudActivity.class, intent).setup().get();
        // With no earlier dialog to skip, nextAlert(null) takes the first alert. After its OK the
        // screen must stay up, with the plugin details shown and the OK button off.
        Dialog failure = nextAlert(null);
        assertEquals(cloud.getString(R.string.cloudNetFail_message), message(failure));
        click(failure, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, cloud.pluginInformation.getVisibility());
        assertFalse(cloud.okButton.isEnabled());

        // install from a zip file
        cloud.onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_install));
        pick(cloud, "pico.zip");
        // The toast and file checks below only hold once the install has run, so the test first
        // waits until the registry knows the new core.
        runUntil(() -> CoreRegistry.getInstance().findCore("PicoCore") != null);
        assertEquals("Plugin installed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CoreRegistry.getInstance().pluginCoreCount);
        // The library name matches the archive entry plugin() wrote, "lib" plus the lowercased
        // core name: PicoCore gives libpicocore.so.
        assertEquals("libpicocore.so", new ConfigFile(paths.pluginsCfgFile).getValue("PicoCore", "lib_list"));
        assertTrue(new File(AppData.getPluginLibDir(cloud, true), "libpicocore.so").exists());
        // Entries under data/ in the archive must land under the base data path.
        assertEquals("pico", read(new File(paths.baseDataPath, "data/PicoCore/readme.txt")));

        // uninstall: the removal screen lists the plugin core, and the plugin screen reloads after it
        cloud.onOptionsItemSelected(new RoboMenuItem(R.id.menuItem_uninstall));
        Intent removal = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertTrue(removal.hasExtra(ExtraKeys.appVerStateKey));
        EmuCloudDelActivity del = Robolectric.buildActivity(EmuCloudDelActivity.class, removal).setup().get();
        assertEquals(1, del.listView.getCount());
        // The single listed row is selected before OK, then the test waits for the removal screen
        // to finish.
        shadowOf(del.listView).performItemClick(0);
        del.onButtonOkClick(del.okButton);
        runUntil(del::isFinishing);
        assertEquals("Plugin uninstalled", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
        // The removal screen's result reaches the plugin screen only through this call, and after
        // it the core must be gone from the registry, the config and the library folder.
        shadowOf(cloud).receiveResult(removal, Activity.RESULT_OK, shadowOf(del).getResultIntent());
        assertNull(CoreRegistry.getInstance().findCore("PicoCore"));
        assertNull(new ConfigFile(paths.pluginsCfgFile).getSection("PicoCore"));
        assertFalse(new File(AppData.getPluginLibDir(cloud, true), "libpicocore.so").exists());

        // back on the main screen, which reloads for the changed cores
        cloud.finish();
        // The main screen must finish once it receives the plugin screen's result after the set of
        // cores changed.
        shadowOf(main).receiveResult(intent, shadowOf(cloud).getResultCode(), shadowOf(cloud).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlyAPluginThatFitsIsInstalledAndAnOlderOneOnlyWhenConfirmed() throws Exception {
        SettingsActivity settings = openSettingsFromTheDrawer();
        File dir = new File(new AppData(settings).dataParentPath);
        // "NES" names a built-in core, so this archive must be refused.
        plugin(new File(dir, "builtin.zip"), "NES", "ver=9");
        // The extra if_hex_ver line makes this plugin ask for a newer interface than the app has,
        // so it must be refused with the version message.
        plugin(new File(dir, "future.zip"), "FutureCore", "ver=1\nif_hex_ver=0101");
        plugin(new File(dir, "pico2.zip"), "PicoCore", "ver=2");
        plugin(new File(dir, "pico1.zip"), "PicoCore", "ver=1");
        String plugins = new AppData(settings).pluginsCfgFile;
        settings.findPreference("screenPluginManager").performClick();

        // a built-in core is refused
        installFromSettings(settings, "builtin.zip");
        assertEquals("Installing the built-in plugin builtin.zip failed", ShadowToast.getTextOfLatestToast());
        // a plugin that needs a newer interface than the core's is refused
        Dialog before = ShadowDialog.getLatestDialog();
        installFromSettings(settings, "future.zip");
        assertEquals(settings.getString(R.string.confirmPluginAppVerError, "FutureCore"), message(nextAlert(before)));
        assertNull(new ConfigFile(plugins).getSection("FutureCore"));

        // with version 2 installed, version 1 asks first
        installFromSettings(settings, "pico2.zip");
        runUntil(() -> CoreRegistry.getInstance().getCoreVersion("PicoCore") == 2);
        before = ShadowDialog.getLatestDialog();
        installFromSettings(settings, "pico1.zip");
        Dialog prompt = nextAlert(before);
        // Declining the downgrade prompt leaves version 2. A second attempt raises a fresh prompt,
        // found after the declined one, and its OK installs version 1.
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2", new ConfigFile(plugins).getValue("PicoCore", "ver"));
        installFromSettings(settings, "pico1.zip");
        click(nextAlert(prompt), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", new ConfigFile(plugins).getValue("PicoCore", "ver"));
    }

    /** A plugin archive: its config.cfg (under the core's folder), a library and a data file. */
    static void plugin(File zip, String name, String keys) throws Exception {
        // The caller's keys go between the icon and rom_type lines, so settings such as ver can be
        // passed joined by "\n".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, name + "/config.cfg", "[INFO]\nemu=" + name + "\n\n[" + name + "]\ntitle=" + name
                    + "\nsummary=Test games\nicon=ic_core_pico.png\n" + keys + "\nrom_type=NINTENDO_NES\nlib_num=1\nlib_name0=" + name + "\nlib_file0=pico\n");
            put(out, name + "/lib" + name.toLowerCase() + ".so", "ELF");
            put(out, "data/" + name + "/readme.txt", "pico");
        }
    }

    static void installFromSettings(SettingsActivity settings, String zip) throws Exception {
        settings.findPreference("actionPluginInstall").performClick();
        pick(settings, zip);
    }

    /** Picks a file in the app's file chooser and lets the install task run. */
    static void pick(Activity activity, String name) throws Exception {
        // The chooser is the latest dialog, and position() finds the row with the wanted name.
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(files).performItemClick(position(files, name));
        // Waiting ends once the latest dialog is no longer a showing progress dialog, so the
        // install's progress has closed before the caller checks results.
        runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }
}

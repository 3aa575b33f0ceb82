/*
 * Robolectric tests that drive SettingsActivity as a user would: they start the app as the
 * launcher, open settings from the drawer, click preferences, and answer dialogs and
 * document-picker results through Robolectric shadows. The tests cover game-data export, import
 * with a per-core choice, revert, an import from an archive whose CPU kind differs, a settings
 * reset, and several single actions. Work that finishes later is awaited with runUntil, which
 * advances the main looper and also gives background threads real time. Dialogs are found through
 * ShadowDialog's latest dialog, so each helper that waits for one takes the dialog shown just
 * before it. The CoreRegistry singleton is cleared in start() before each launch.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.PickedDocuments;
import app.StartApp;
import app.core.CoreRegistry;
import app.gl.AbiUtils;
import app.settings.AppData;
import app.util.Utility;

import com.google.android.material.navigation.NavigationView;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test runs under the device qualifiers named by StartApp.PHONE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class SettingsActivityTest {

    @Test
    public void gameDataExportedFromTheDrawerComesBackOnImportAndTheImportIsReverted() throws Exception {
        SettingsActivity settings = openSettingsFromTheDrawer();
        // The saves sit under the game-data base, one folder per core, and the archive entries
        // later mirror those relative paths under cores/.
        File cores = new File(AppData.getGameDataBase(settings));
        File nes = write(new File(cores, "NES/saves/game.sav"), "one");
        File snes = write(new File(cores, "SNES/saves/game.srm"), "snes one");
        settings.findPreference("screenGameDataManager").performClick();
        // Opening the sub-screen swaps the screen shown by the preference fragment, and the
        // assertion checks that swap by its key.
        assertEquals("screenGameDataManager", settings.preferenceScreen.getPreferenceScreen().getKey());

        // export: the document the user names in the system's picker
        settings.findPreference("actionGameDataExport").performClick();
        // Consuming this intent keeps it from being mistaken for the import's intent later on.
        ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        File exported = new File(PickedDocuments.install(settings), "export.zip");
        // The picked document starts empty; the export fills the file that
        // PickedDocuments.install's directory holds under this name.
        shadowOf(settings).receiveResult(create.intent, Activity.RESULT_OK,
                PickedDocuments.result(PickedDocuments.document(exported.getName(), null, new byte[0])));
        // The export finishes in the background, and the "Done" toast marks the end.
        runUntil(() -> "Done".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        try (ZipFile zip = new ZipFile(exported)) {
            assertNotNull(zip.getEntry("cores/NES/saves/game.sav"));
            assertNotNull(zip.getEntry("cores/cores_info.cfg"));
        }

        // import it back after both saves changed, leaving SNES out
        write(nes, "two");
        write(snes, "snes two");
        settings.findPreference("actionGameDataImport").performClick();
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Here the result carries the exported bytes as the picked document's content.
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK, PickedDocuments.result(PickedDocuments.document(exported.getName(), null, Files.readAllBytes(exported.toPath()))));
        // A null argument lets any showing AlertDialog count, which here is the first import
        // warning.
        Dialog warning = nextAlert(null);
        assertEquals(settings.getString(R.string.confirm_gameDataImportWarning), message(warning));
        click(warning, AlertDialog.BUTTON_POSITIVE);
        AlertDialog cores_ = (AlertDialog) nextAlert(warning);
        ListView list = cores_.getListView();
        // The chooser holds one row per registered core, not only the cores found in the archive.
        assertEquals(CoreRegistry.getInstance().coreCount, list.getCount());
        shadowOf(list).performItemClick(position(list, "SNES ("));
        click(cores_, AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> "one".equals(read(nes)));
        assertEquals("snes two", read(snes));
        // Revert is only clicked once the preference reports enabled, after the import's
        // background work.
        runUntil(() -> settings.findPreference("actionGameDataRevert").isEnabled());

        // revert: the data as it was before the import
        settings.findPreference("actionGameDataRevert").performClick();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Revert restores the state from just before the import, so NES is "two" again, not the
        // archived "one".
        runUntil(() -> "two".equals(read(nes)) && "snes two".equals(read(snes)));
    }

    @Test
    public void anArchiveFromAnotherKindOfCpuIsImportedOnlyAfterAWarning() throws Exception {
        SettingsActivity settings = openSettingsFromTheDrawer();
        File nes = write(new File(AppData.getGameDataBase(settings), "NES/saves/game.sav"), "mine");
        // The ABI is chosen for the other bitness. On a 64-bit ABI the archive claims armeabi-v7a,
        // otherwise arm64-v8a, so it never matches the running CPU.
        String otherAbi = Utility.getAbiBits(AbiUtils.getAbi()) == 64 ? "armeabi-v7a" : "arm64-v8a";
        // no file manager: nothing to pick the archive with
        settings.findPreference("actionGameDataImport").performClick();
        // This toast is checked before PickedDocuments.install runs, when no picker can answer the
        // import intent.
        assertEquals("No file manager found", ShadowToast.getTextOfLatestToast());
        File archive = new File(PickedDocuments.install(settings), "other.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            // The INFO section lists the archive's cores and its ABI. The NES section maps that
            // core to its folder, which the saves entry uses.
            put(out, "cores/cores_info.cfg", "[INFO]\ncores=NES\nABI=" + otherAbi + "\n\n[NES]\ncore_dir=NES\n");
            put(out, "cores/NES/saves/game.sav", "theirs");
        }

        // Both branches below expect the import's cached copy of the archive under this name to be
        // gone afterward.
        File cached = new File(AppData.getTempDir(settings), "game_data_temp.zip");

        // the warning cancelled: the cached copy is removed and nothing changes
        click(cpuWarning(settings, archive, otherAbi), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertEquals("mine", read(nes));

        // the warning accepted: the archive's one core is offered and imported
        Dialog warning = cpuWarning(settings, archive, otherAbi);
        click(warning, AlertDialog.BUTTON_POSITIVE);
        AlertDialog chooser = (AlertDialog) nextAlert(warning);
        // Here the chooser lists one row, where the first test's list matched the core count: the
        // archive names only NES.
        assertEquals(1, chooser.getListView().getCount());
        click(chooser, AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> "theirs".equals(read(nes)));
        // The cached copy is removed only after the import, so it is awaited separately.
        runUntil(() -> !cached.exists());
    }

    /** Picks the archive in the document picker, confirms the import and returns the CPU warning. */
    static Dialog cpuWarning(SettingsActivity settings, File archive, String otherAbi) throws Exception {
        settings.findPreference("actionGameDataImport").performClick();
        Intent open = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The dialog showing before the result is recorded, so nextAlert skips it and waits for
        // the confirmation the result brings up.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(settings).receiveResult(open, Activity.RESULT_OK,
                PickedDocuments.result(DocumentsContract.buildDocumentUri(PickedDocuments.AUTHORITY, archive.getName())));
        Dialog confirm = nextAlert(before);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        Dialog warning = nextAlert(confirm);
        // The message must begin with the archive ABI's bitness. For example, on a 64-bit device
        // otherAbi is armeabi-v7a, and its getAbiBits value follows the fixed text.
        assertTrue(message(warning).startsWith("The data was exported on a " + Utility.getAbiBits(otherAbi)));
        return warning;
    }

    @Test
    public void resetClearsTheSettingsButKeepsTheGameDataLocationAndRelaunches() throws Exception {
        SettingsActivity settings = openSettingsFromTheDrawer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // apply() is enough here, because later reads come from the same in-memory preferences.
        prefs.edit().putString("gameDataLocation", "internal").putBoolean("gameAudioEnabled", false)
                .putString("actionUserName", "someone").apply();

        settings.findPreference("actionResetUserPrefs").performClick();
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        // The location survives the reset, while the user name and the audio switch are reset
        // below.
        assertEquals("internal", prefs.getString("gameDataLocation", null));
        assertFalse(prefs.contains("actionUserName"));
        // defaults from preferences_settings, _input and _input_tp
        assertTrue(prefs.getBoolean("gameAudioEnabled", false));
        assertEquals(settings.getString(R.string.videoScaling_default), prefs.getString("videoScaling", null));
        assertTrue(prefs.contains("touchscreenHeight"));
        // A reset ends settings and starts SplashActivity, the same relaunch checked after a
        // language change.
        assertTrue(settings.isFinishing());
        assertEquals(com.syrolix.classicboy.SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOtherSettingsActionsDoTheirWork() throws Exception {
        SettingsActivity settings = openSettingsFromTheDrawer();
        CoreRegistry cores = CoreRegistry.getInstance();

        // user name: typed, confirmed, stored and shown
        settings.findPreference("actionUserName").performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // The padded name is stored and shown as "Ann", so surrounding spaces are trimmed before
        // saving.
        find(input.getWindow().getDecorView(), EditText.class).setText(" Ann ");
        click(input, AlertDialog.BUTTON_POSITIVE);
        // A second alert follows the input dialog and must be confirmed before the name is stored.
        click(nextAlert(input), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(settings).getString("actionUserName", null));
        assertEquals("Ann", settings.findPreference("actionUserName").getSummary());

        // the audio items follow the audio switch
        settings.findPreference("screenAudio").performClick();
        // Switching audio off disables the channel volume item, and switching it on enables it
        // again.
        settings.findPreference("gameAudioEnabled").performClick();
        assertFalse(settings.findPreference("chan1VolScale").isEnabled());
        settings.findPreference("gameAudioEnabled").performClick();
        assertTrue(settings.findPreference("chan1VolScale").isEnabled());
        settings.onBackPressed();
        assertEquals("screenRoot", settings.preferenceScreen.getPreferenceScreen().getKey());

        // clear temp files: each core's temp folder emptied, and its BIOS and cheats as the code does
        File temp = write(new File(cores.getCoreTempDirectory(settings, 0), "x/state.tmp"), "t");
        File bios = write(new File(cores.getCoreSubDirectory(settings, 0, "bios"), "bios.bin"), "b");
        File save = write(new File(cores.getCoreSubDirectory(settings, 0, "saves"), "game.sav"), "s");
        settings.findPreference("screenGameDataManager").performClick();
        settings.findPreference("actionClearTempFiles").performClick();
        // One idle of the main looper is enough for the clear and its toast to show.
        ShadowLooper.idleMainLooper();
        assertEquals("Temporary files removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, temp.getParentFile().getParentFile().list().length);
        // The clear deletes the BIOS file but keeps saves.
        assertFalse(bios.exists());
        assertTrue(save.exists());
        settings.onBackPressed();

        // uninstalling plugins when none is installed
        settings.findPreference("screenPluginManager").performClick();
        settings.findPreference("actionPluginUninstall").performClick();
        assertEquals("No plugin found", ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();

        // a language picked: the app starts again
        ((ListPreference) settings.findPreference("localeOverride")).setValue("en");
        assertTrue(settings.isFinishing());
        assertEquals(com.syrolix.classicboy.SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the file browser (bound now) and reload assets: the stored asset version is cleared and
        // the splash runs again
        settings.findPreference("screenFileManager").performClick();
        settings.findPreference("actionBrowser").performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findPreference("actionReloadAssets").performClick();
        // The default -1 tells a missing key apart from a stored 0, and the test expects the
        // stored 0.
        assertEquals(0, new AppData(settings).appPreferences.getInt("assetVersion", -1));
        assertEquals(com.syrolix.classicboy.SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The app started as a new process does: the core list is a singleton that earlier tests in
     * this JVM leave behind, so it is dropped first and the start loads it again.
     */
    static Activity start() throws Exception {
        // Without this line a later test would reuse the core list a former test loaded.
        CoreRegistry.instance = null;
        return StartApp.startAsLauncher();
    }

    /** Start -> main screen -> the drawer's settings item. */
    static SettingsActivity openSettingsFromTheDrawer() throws Exception {
        Activity main = start();
        ((NavigationView) main.findViewById(R.id.single_navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings is built from the intent the main screen sent, and setup() carries it through
        // create, start and resume.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Runs the app (its main looper and its background tasks) until cond holds. */
    static void runUntil(BooleanSupplier cond) throws Exception {
        // There is a 30-second wall-clock limit. Each round advances the main looper by 100 ms and
        // then sleeps 10 ms, so background threads can run. The final assert fails if the limit
        // passed before cond held.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The next app dialog shown after notThis (progress dialogs aside). */
    static Dialog nextAlert(Dialog notThis) throws Exception {
        // Only a showing AlertDialog other than notThis ends the wait, so other dialog types and a
        // dialog just clicked are passed over.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != notThis
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog's handler runs the listener, and what it shows comes up. */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Three idles let the listener run and bring up any dialog or toast it posts.
        for (int i = 0; i < 3; i++)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * This returns the first row whose text starts with prefix, and throws if none does, so a
     * missing core fails the test.
     */
    static int position(ListView list, String prefix) {
        for (int i = 0; i < list.getCount(); i++)
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(prefix))
                return i;
        throw new AssertionError(prefix + " not listed");
    }

    /**
     * A depth-first search returns the first view of the type, the root included, and null if none
     * is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    static File write(File file, String text) throws Exception {
        // Parent folders are created as needed, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static String read(File file) {
        try {
            // Any read failure, such as a missing file, gives null, so runUntil conditions compare
            // against null instead of throwing.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return null;
        }
    }

    static void put(ZipOutputStream out, String name, String text) throws Exception {
        // Each call writes one complete entry and closes it, so calls can follow one another on
        // the same stream.
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes());
        out.closeEntry();
    }
}

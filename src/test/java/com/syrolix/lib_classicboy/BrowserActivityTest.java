/*
 * Opens BrowserActivity the way the menus do and extracts a password-protected 7z archive built in
 * the selected core's roms/discs folder. The extractPack helper builds the archive, taps into
 * discs and onto the archive, confirms, then waits for the password dialog and types the given
 * password. With the right password, the page moves into the extracted Pack folder, the total
 * progress bar ends full, and a ROM tap starts the core menu. With a wrong one, the progress
 * dialog shows the fail text. The settle helper stands in for frames by stepping the looper and
 * laying the window out.
 */
package com.syrolix.lib_classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.syrolix.classicboypro.R;

import app.StartApp;
import app.core.CoreRegistry;
import app.ui.ExtraKeys;
import app.ui2.FileEntry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class BrowserActivityTest {

    @Test
    public void aCorePageExtractsAnArchiveAndOpensAGameInTheCoreMenu() throws Exception {
        Activity main = StartApp.startAsLauncher();
        CoreRegistry cores = CoreRegistry.getInstance();
        File discs = new File(cores.getCoreSubDirectory(main, cores.selectedIndex, "roms"), "discs");
        BrowserActivity.FileChooserFragment page = extractPack(main, discs, "secret");
        BrowserActivity browser = (BrowserActivity) page.getActivity();
        File pack = new File(discs, "Pack");
        // The page switches to Pack only once extraction has finished, so the test settles up to
        // 300 times; each settle moves the looper on 10 × 100 ms = 1 s.
        for (int i = 0; i < 300 && !pack.equals(page.currentDir); i++)
            settle(browser);
        assertEquals(pack, page.currentDir);
        // The file's bytes must equal what extractPack wrote for that entry, so the decrypted
        // content is checked and not only the file name.
        assertEquals("disc Alpha.bin", new String(Files.readAllBytes(new File(pack, "Alpha.bin").toPath()), "UTF-8"));
        ProgressBar progress = progressOf(ShadowDialog.getShownDialogs());
        assertEquals(progress.getMax(), progress.getProgress());

        // a ROM opens the core menu of its page
        click(browser, page, "Alpha.bin");
        Intent menu = shadowOf(browser).getNextStartedActivity();
        assertEquals(EmuMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The started intent carries the page's core index, here the selected core, so the menu
        // opens for the core whose page held the ROM.
        assertEquals(cores.selectedIndex, menu.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1));
    }

    @Test
    public void aFailedExtractionSaysSoInItsDialog() throws Exception {
        Activity main = StartApp.startAsLauncher();
        CoreRegistry cores = CoreRegistry.getInstance();
        File discs = new File(cores.getCoreSubDirectory(main, cores.selectedIndex, "roms"), "discs");
        BrowserActivity.FileChooserFragment page = extractPack(main, discs, "wrong");
        String failed = main.getString(R.string.fileExtractor_fail);
        TextView message = null;
        // The message view is looked up from the progress bar's root view, so the dialog checked
        // is the one holding the progress bar. It is read again each round until it shows the fail
        // text or 300 settles have passed.
        for (int i = 0; i < 300 && (message == null || !failed.contentEquals(message.getText())); i++) {
            settle(page.getActivity());
            message = progressOf(ShadowDialog.getShownDialogs()).getRootView().findViewById(android.R.id.message);
        }
        assertEquals(failed, message.getText().toString());
    }

    /**
     * Puts a password-protected Pack.7z in discs and extracts it from the browser, as the menus
     * open it, typing password when the extraction asks for it.
     */
    private static BrowserActivity.FileChooserFragment extractPack(Activity main, File discs, String password) throws Exception {
        CoreRegistry cores = CoreRegistry.getInstance();
        discs.mkdirs();
        // The archive is always written with the same fixed password; the password argument only
        // decides what is typed at the prompt, so any other value makes the extraction fail.
        try (SevenZOutputFile out = new SevenZOutputFile(new File(discs, "Pack.7z"), "secret".toCharArray())) {
            for (String name : new String[]{"Alpha.bin", "Beta.bin"}) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(("disc " + name).getBytes("UTF-8"));
                out.closeArchiveEntry();
            }
        }

        // the browser as the menus open it: a page per core, the selected core's page first
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(main, BrowserActivity.class)).setup().get();
        settle(browser);
        assertEquals(cores.coreCount, browser.pager.getAdapter().getCount());
        // The fragments array is indexed by core, so the selected core's page sits at
        // selectedIndex.
        BrowserActivity.FileChooserFragment page = (BrowserActivity.FileChooserFragment) browser.fragments[cores.selectedIndex];
        click(browser, page, "discs/");

        // the archive: confirmed, then its password typed while the extraction waits for it
        click(browser, page, "Pack.7z");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog prompt = null;
        // The password dialog is not up right after the confirmation, so shown dialogs are polled
        // for up to 300 settles for one that is showing and holds an EditText; if several match in
        // a round, the last one in the list is used.
        for (int i = 0; i < 300 && prompt == null; i++) {
            settle(browser);
            for (Dialog shown : ShadowDialog.getShownDialogs())
                if (shown.isShowing() && findEdit(shown.getWindow().getDecorView()) != null)
                    prompt = (AlertDialog) shown;
        }
        findEdit(prompt.getWindow().getDecorView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return page;
    }

    private static ProgressBar progressOf(List<Dialog> dialogs) {
        // Returns the total progress bar of the first dialog that has one; dialogs shown earlier
        // count too, whether or not they are still showing.
        for (Dialog dialog : dialogs)
            if (dialog.findViewById(R.id.progressTotal) != null)
                return dialog.findViewById(R.id.progressTotal);
        throw new AssertionError("no extraction progress");
    }

    private static EditText findEdit(View view) {
        // Searches the view tree depth-first and returns the first EditText met, taking children
        // in index order; it returns null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the row of the page's list that shows name. */
    private static void click(Activity browser, BrowserActivity.FileChooserFragment page, String name) throws InterruptedException {
        // Settling first lays the list out, so its rows exist as child views before one is
        // clicked.
        settle(browser);
        ListView list = page.listView;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < page.fileAdapter.getCount(); i++) {
            FileEntry entry = page.fileAdapter.getEntry(i);
            names.add(entry.name);
            if (entry.name.equals(name)) {
                // The list numbers its child views from the first visible position, so a row
                // scrolled off screen has no child view and null is passed instead.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not in " + names);
    }

    /** Lets the app run a while and lays the window out, as frames would. */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The short real sleep gives work on other threads time to run between looper steps.
            Thread.sleep(5);
        }
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at 720 × 1280 pixels, because no real frames run to
        // give the list's rows a size and position.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }
}

/*
 * Drives SplashActivity through launcher starts. The first test checks that the first start copies
 * asset files into the app's data folder, and that a later start restores a missing file but keeps
 * an edited one. The second pauses the Choreographer and steps the main looper by hand through the
 * storage-permission flow: denied, rationale cancelled, rationale accepted. The third registers
 * TvProvider as the system TV provider and checks that two starts insert one preview channel.
 */
package com.syrolix.classicboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.StartApp;
import app.settings.AppData;

import com.syrolix.classicboypro.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartApp.PHONE)
public class SplashActivityTest {

    @Test
    public void theFirstLaunchInstallsTheAssetsAndTheNextOneSkipsTheCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Activity main = StartApp.startAsLauncher();
        assertTrue(main instanceof MainActivity);

        AppData data = new AppData(main);
        File menu = new File(data.dataParentPath, "data/config/NES/menu.cfg");
        File about = new File(data.dataParentPath, "data/doc/NES/about.txt");
        assertEquals(asset(app, "data/config/NES/menu.cfg"), read(menu));
        assertEquals(asset(app, "data/doc/NES/about.txt"), read(about));
        // the signature check answers a mismatch: the asset version is not recorded
        assertEquals(1, data.appPreferences.getInt("app:secResult", -1));
        assertEquals(0, data.getAssetVersion());

        // the next launch copies only what is missing or changed in the app
        Files.write(menu.toPath(), "; edited\n".getBytes(StandardCharsets.UTF_8));
        // The delete must succeed so that the second start really has a missing file to restore,
        // while the edited file shows that existing files are not overwritten.
        assertTrue(about.delete());
        assertTrue(StartApp.startAsLauncher() instanceof MainActivity);
        assertEquals("; edited\n", read(menu));
        assertEquals(asset(app, "data/doc/NES/about.txt"), read(about));
    }

    @Test
    public void aDeniedStoragePermissionEndsTheStartUnlessTheUserRetries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the Choreographer paused, frames and the messages behind them run only when idle
        // moves the main looper on, so each dialog is checked in the state the previous step left
        // it in.
        ShadowChoreographer.setPaused(true);

        // denied at the system's prompt: an error, and OK closes the app
        SplashActivity splash = launch(app);
        deny(splash);
        clickOk(splash, app.getString(R.string.assetExtractor_failed_permissions));
        assertTrue(splash.isFinishing());

        // the next launch explains first; cancel leads to the same error
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        splash = launch(app);
        // With the rationale flag set, no permission is requested until the user answers the
        // rationale dialog.
        assertEquals(null, shadowOf(splash).getLastRequestedPermission());
        AlertDialog rationale = shown(app.getString(R.string.assetExtractor_permissions_rationale));
        // Cancel on the rationale leads to the same failure dialog as a denial, and that dialog's
        // OK finishes the splash.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        clickOk(splash, app.getString(R.string.assetExtractor_failed_permissions));
        assertTrue(splash.isFinishing());

        // ... and OK asks again: granted, the start goes on to the main screen
        splash = launch(app);
        shown(app.getString(R.string.assetExtractor_permissions_rationale)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After OK on the rationale no failure dialog is expected; the start must go on to an
        // intent for MainActivity.
        Intent next = StartApp.waitForNextScreen(app, splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "+television")
    public void onATelevisionThePreviewChannelIsInsertedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers TvProvider under the TvContract authority so that the app's channel inserts
        // and logo writes reach it; its onCreate clears the static list that earlier runs may have
        // filled.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);

        // the device reports itself as a television
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(StartApp.startAsLauncher() instanceof MainActivity);
        // The first start inserts exactly one channel, and the second start below must leave the
        // count at one.
        assertEquals(1, TvProvider.channels.size());
        ContentValues channel = TvProvider.channels.get(0);
        assertEquals("TYPE_PREVIEW", channel.getAsString("type"));
        assertEquals(app.getString(R.string.recentGames_title), channel.getAsString("display_name"));
        Intent link = Intent.parseUri(channel.getAsString("app_link_intent_uri"), Intent.URI_INTENT_SCHEME);
        assertEquals(SplashActivity.class.getName(), link.getComponent().getClassName());
        // TvProvider.insert returns the list size as the row id, so the first insert yields 1,
        // which the app keeps under app:TVChannelId.
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong("app:TVChannelId", -1);
        assertEquals(1, id);
        assertTrue(TvProvider.logo.length() > 0);

        StartApp.startAsLauncher();
        assertEquals(1, TvProvider.channels.size());
    }

    /** The system's TV provider: keeps the channels inserted and the logo written. */
    public static class TvProvider extends ContentProvider {
        /**
         * These are static so the test can read them after the provider instance built by
         * Robolectric has handled the calls; because they outlive a test, onCreate resets them.
         */
        static final List<ContentValues> channels = new ArrayList<>();
        static File logo;

        @Override
        public boolean onCreate() {
            channels.clear();
            // openFile hands out this cache file, so the logo the app writes ends up here for the
            // size check.
            logo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "channel-logo.png");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            channels.add(values);
            // The new row's id is the list size after the add: 1 for the first insert, 2 for the
            // second.
            return ContentUris.withAppendedId(uri, channels.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The caller's mode string is parsed into ParcelFileDescriptor flags, so a write mode
            // lets the app fill the logo file.
            return ParcelFileDescriptor.open(logo, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static SplashActivity launch(Application app) {
        // The package's launch intent is what a launcher would send, so the splash starts as it
        // would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle();
        return splash;
    }

    /** The user denies what the system's prompt asks for. */
    private static void deny(Activity screen) {
        // The last request holds the request code and the permission names that
        // onRequestPermissionsResult must echo back, and every entry is answered with a denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        idle();
    }

    private static AlertDialog shown(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void clickOk(Activity screen, String message) {
        // The screen must still be open before OK, so a later isFinishing check shows that it was
        // the OK that closed it.
        assertFalse(screen.isFinishing());
        shown(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the app for a moment: frames (and the messages behind them) run as time goes on. */
    private static void idle() {
        // Moves the main looper's clock on by 100 ms and runs whatever falls due in that time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String asset(Application app, String path) throws IOException {
        // Reads the whole asset and decodes it as UTF-8, the same way read decodes the installed
        // copy, so the two can be compared as strings.
        try (java.io.InputStream in = app.getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

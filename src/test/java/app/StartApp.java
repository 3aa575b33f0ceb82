package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a launcher does: Robolectric creates the application named in the manifest,
 * the launcher activity is resolved from the manifest's MAIN/LAUNCHER intent, and every activity
 * the app starts after it is built from its intent, until none follows. Each screen passed (and
 * each dialog it shows) is drawn to target/screens/ and printed with the texts it shows.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = StartApp.PHONE)
public class StartApp {

    /** A phone screen: 360 x 640 dp at xhdpi, 720 x 1280 px. */
    public static final String PHONE = "w360dp-h640dp-port-xhdpi";

    /** How long (app time, in 100 ms steps) a screen may take to start the next one. */
    static final int STEPS = 300;

    @Test
    public void start() throws Exception {
        startAsLauncher();
    }

    /** Starts the app and returns the last screen it reached. */
    public static Activity startAsLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return startFrom(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the screen of NEXT, follows every screen the app starts after it and returns the last. */
    public static Activity startFrom(Intent next) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The splash runs endless view animations: frames are drawn here, not by the choreographer.
        ShadowChoreographer.setPaused(true);
        // A new process: the library's snackbar queue doesn't keep an earlier test's snackbar, which
        // (its slide never ending here) would hold back every later one.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // The device lists the system's virtual keyboard (id -1) as a phone does: key events made
        // here come from it, and the player map keeps only devices that are there.
        InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("Virtual");
        ReflectionHelpers.setField(keyboard, "mId", KeyCharacterMap.VIRTUAL_KEYBOARD);
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(keyboard);
        Activity screen = null;
        for (int n = 1; next != null; n++) {
            System.out.println("started: " + next);
            // an intent without a component is resolved as the system would
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(next, 0).activityInfo.name;
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            int dialogs = ShadowDialog.getShownDialogs().size();
            screen = Robolectric.buildActivity(type, next).setup().get();
            next = waitForNextScreen(app, screen);
            String png = n + "-" + type.getSimpleName();
            draw(screen.getWindow().getDecorView(), png, true, "screen " + n + ": " + type.getName());
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int d = dialogs; d < shown.size(); d++) {
                if (shown.get(d).isShowing())
                    draw(shown.get(d).getWindow().getDecorView(), png + "-dialog" + (d - dialogs + 1), false, "dialog on screen " + n);
            }
        }
        return screen;
    }

    /** Lets the app run until it starts another activity; a user grants what it asks for. */
    public static Intent waitForNextScreen(Application app, Activity screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.PermissionsRequest answered = null;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long giveUp = System.currentTimeMillis() + 120_000;
        // steps count only while no background task runs, so a slow machine gets the same app time
        for (int step = 0; step < STEPS && System.currentTimeMillis() < giveUp; ) {
            boolean busy = tasks.getActiveCount() > 0;
            ShadowLooper.idleMainLooper(busy ? 10 : 100, TimeUnit.MILLISECONDS);
            if (!busy)
                step++;
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // the system's permission dialog is answered above
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
                return started;
            // background tasks run on real threads
            Thread.sleep(5);
        }
        return null;
    }

    /**
     * Lets the screen run until its background tasks are done and the main looper has handled
     * what they posted, then lays the window out at the phone's size.
     */
    public static void settle(Activity screen) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long giveUp = System.currentTimeMillis() + 60_000;
        // idle over a few steps in a row: a task just handed to the pool may not show yet
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < giveUp; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        View root = screen.getWindow().getDecorView();
        DisplayMetrics size = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /**
     * Lays the window out at the phone's size (a dialog at its own height), draws it to
     * target/screens/NAME.png and prints the label and its visible texts.
     */
    static void draw(View root, String name, boolean fullScreen, String label) throws IOException {
        DisplayMetrics size = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, fullScreen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(label + " -> " + file);
        printTexts(root);
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

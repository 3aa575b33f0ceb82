/*
 * Handles item selection in the navigation drawer by forwarding each choice to the hosting
 * BaseMainActivity, which must be the listener set on the view. Ids from 1000 to 1999 pick an
 * emulation core by offset, and an optional storage check can block the launch and keep the drawer
 * open. Fixed menu ids open settings, the library, help, an about dialog, or the action tied to
 * the unlock item. When a debug key matches, the about dialog carries an extended diagnostic
 * report built from package, install, dex, cloud and native sources. After every branch except the
 * blocked launch, the drawer layout is called with Gravity.START.
 */
package c.b.a.b.u;

import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.AlertController;
import androidx.drawerlayout.widget.DrawerLayout;

import b.b.c.k;

import app.ui.ActivityDismissListener;
import app.ui.DeviceInfoUtils;
import app.ui.DialogActionListener;
import app.ui.EmuManager;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.emulator.ui.cloud.AppContextHolder;
import app.cloud.CloudDefs;
import app.cloud.InstanceHolder;
import app.cloud.TamperCheck;
import app.dialog2.DialogUtils;
import app.ui2.Messages;
import app.settings.AppData;

import com.google.android.material.navigation.NavigationView;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.EmuMenuActivity;
import com.syrolix.lib_classicboy.LibraryActivity;
import com.syrolix.lib_classicboy.SettingsActivity;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class g implements b.b.h.i.g.a_2 {

    public final NavigationView b;

    public g(NavigationView navigationView) {
        b = navigationView;
    }

    @Override
    public void b(b.b.h.i.g menu) {
    }

    @Override
    public boolean a(b.b.h.i.g menu, MenuItem item) {
        // handled becomes true whenever a listener is set, even for ids that no branch matches, so
        // such selections are still reported as consumed.
        boolean handled = false;
        NavigationView.a_2 listener = b.k;
        if (listener != null) {
            handled = true;
            // The cast assumes the listener is a BaseMainActivity; any other listener type throws
            // ClassCastException here.
            BaseMainActivity activity = (BaseMainActivity) listener;
            int itemId = item.getItemId();
            // finish decides whether the drawer layout is called at the end; only the
            // storage-message path clears it.
            boolean finish = true;
            // Item ids from 1000 on select a core by its index
            if (itemId >= 1000 && itemId < 2000) {
                int coreCount = activity.coreManager.coreCount;
                // Example: id 1003 gives core index 3, which launches only if at least four cores
                // exist.
                int coreIndex = itemId - 1000;

                boolean goCore = true;
                // Ids in the range past the last core do nothing except 1999, which takes the else
                // branch; with five cores, 1999 maps to index 999 and reaches it, but with 1000 or
                // more cores it would be treated as a core index.
                if (coreIndex < coreCount) {
                    if (activity.coreManager.getCore(coreIndex).needsStorage) {
                        // Storage is checked only for cores that require it, and a non-null
                        // message from the checker blocks the launch.
                        activity.storageChecker.check(activity,
                                activity.appPaths, activity.propertiesManager);
                        CloudDefs.Message2 message = activity.storageChecker.getMessage();
                        if (message != null) {
                            // The drawer stays open while the message is shown
                            goCore = false;
                            finish = false;
                            String fallbackMessage = message.text;
                            if (fallbackMessage != null) {
                                Messages.show(activity,
                                        fallbackMessage);
                            }
                        }
                    }

                    if (goCore) {
                        // The core is initialised, saved as the stored core index and selected
                        // before the menu activity starts, and the index also travels to that
                        // activity in the intent extras.
                        activity.coreManager.initCore(coreIndex);
                        activity.propertiesManager.setCoreIndex(coreIndex);
                        activity.coreManager.selectCore(coreIndex);

                        Intent intent = new Intent(activity,
                                EmuMenuActivity.class);
                        intent.putExtra(ExtraKeys.coreLaunchIndexKey,
                                coreIndex);
                        // Each launched screen uses its own request code (5 here, 3 for settings,
                        // 11 for the library), so the activity's result callback can tell them
                        // apart.
                        activity.startActivityForResult(
                                intent,
                                5);
                    }
                } else if (itemId == 1999) {
                    c.b.a.b.a_2.D(activity);
                }

            } else if (itemId == R.id.nav_settings) {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivityForResult(intent,
                        3);
            } else if (itemId == R.id.nav_unlock) {
                c.b.a.b.a_2.E(activity);
            } else if (itemId == R.id.nav_library) {
                if (activity.propertiesManager.isLibraryEnabled()) {
                    Intent intent = new Intent(activity, LibraryActivity.class);
                    boolean fullVersion = EmuManager.checkFullVersionState();
                    intent.putExtra(ExtraKeys.appVerStateKey, fullVersion);
                    activity.startActivityForResult(intent,
                            11);
                } else {
                    // The static msgActivity is set only for the duration of the native call and
                    // cleared afterwards, so the static field does not keep holding the activity.
                    EmuFunctionJni.msgActivity = activity;
                    EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                    EmuFunctionJni.msgActivity = null;
                }
            } else if (itemId == R.id.nav_help) {
                DialogUtils.showHelp(
                        activity,
                        activity.appPaths,
                        activity.propertiesManager);
            } else if (itemId == R.id.nav_about) {
                String title = activity.getString(R.string.actionAbout_title);
                String message = activity.getString(R.string.actionAbout_message);
                String price = activity.getString(R.string.actionAbout_version);
                String moreDetails = activity.getString(R.string.actionAbout_changelog);

                String randomKey = AppData.randomKey();

                // verInfo starts as the tag plus a formatted line of version name, version code
                // and core assets version, and without a matching key it is shown as is.
                String verInfo = EmulatorApp.defaultTag + "\n\n"
                        + activity.getString(R.string.actionAbout_verinfo,
                        activity.appPaths.versionName,
                        activity.appPaths.versionCode,
                        activity.coreManager.assetsVersion);
                // Build details are only added when the stored key matches
                if (randomKey != null && activity.propertiesManager.getDebugKey()
                        .equals(randomKey)) {
                    String market = "\n\nApp Market: " +
                            activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
                    String appId = "\nApp ID: " + EmulatorApp.dataDirPath;
                    String sm = "\nApp SM: " + AppData.smInfo(activity);
                    String ss = "\nApp SS: " + AppData.ssInfo(activity);

                    // CRCs of the dex files inside the installed package
                    String dexInfo = null;
                    // Each CRC comes from the zip entry in the installed package rather than from
                    // reading the dex data, and classes2 and classes3 are added only when present.
                    try (ZipFile file = new ZipFile(activity.getPackageCodePath())) {
                        long crc = file.getEntry("classes.dex").getCrc();
                        Long.toHexString(crc);
                        dexInfo = "\nDEXC1 : " + Long.toHexString(crc);
                        ZipEntry entry = file.getEntry("classes2.dex");
                        if (entry != null) {
                            long crc2 = entry.getCrc();
                            Long.toHexString(crc2);
                            dexInfo = dexInfo + "\nDEXC2 : " + Long.toHexString(crc2);
                        }
                        ZipEntry entry3 = file.getEntry("classes3.dex");
                        if (entry3 != null) {
                            long crc3 = entry3.getCrc();
                            Long.toHexString(crc3);
                            dexInfo = dexInfo + "\nDEXC3 : " + Long.toHexString(crc3);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Object playServices = c.b.a.a.a.d_2.b_4;
                    // The Google line reads true only when that check returns 0.
                    String google = c.b.a.a.a.d_2.c_4.b(activity, c.b.a.a.a.e_2.a) == 0
                            ? "\nApp Google: true" : "\nApp Google: false";

                    String cloudInfo = "";
                    // A flagged TamperCheck adds its detail line; after that, each non-null
                    // CloudDefs field adds one line, so the block lists only the definitions
                    // present.
                    if (TamperCheck.getInstance().flagged) {
                        cloudInfo = "\nD-D : " + TamperCheck.getInstance().detail;
                    }
                    InstanceHolder.getInstance();
                    AppContextHolder.getInstance(activity);
                    CloudDefs defs = CloudDefs.getInstance(activity);
                    if (defs.def0 != null) {
                        cloudInfo += "\nDef0 : true";
                    }
                    if (defs.def1 != null) {
                        cloudInfo += "\nDef1: true";
                    }
                    if (defs.def2 != null) {
                        cloudInfo += "\nDef2: true";
                    }
                    if (defs.def3 != null) {
                        cloudInfo += "\nDef3: true";
                    }
                    if (defs.def4 != null) {
                        cloudInfo += "\nDef4: true";
                    }
                    if (defs.def5 != null) {
                        cloudInfo += "\nDef5: true";
                    }
                    if (defs.def6 != null) {
                        cloudInfo += "\nDef6: true";
                    }
                    if (defs.def7 != null) {
                        cloudInfo += "\nDef7: true";
                    }
                    if (defs.def8 != null) {
                        cloudInfo += "\nDef8: true";
                    }

                    String nativeInfo = "\n\nNative Engine Info:" +
                            EmuFunctionJni.CBF405070E66047F70DFDC61F282A47564("classicboy");

                    // The pieces are appended in a fixed order after the version line, ending with
                    // the native engine text and the device report.
                    verInfo += market +
                            appId +
                            "\nApp Build: 20211024-10:20:58" +
                            sm +
                            ss +
                            google +
                            dexInfo +
                            cloudInfo +
                            nativeInfo +
                            "\n\n" + DeviceInfoUtils.buildDeviceReport();
                }
                String debugInfo = verInfo;

                // One listener, built with the version string and the full info text, is attached
                // to both buttons.
                DialogActionListener dialogActionListener = new DialogActionListener(
                        activity, price, debugInfo);

                k.a_2 builder = new k.a_2(activity);
                AlertController.b_2 params = builder.a;
                params.e = title;
                params.g = message;
                builder.f(null, null);
                builder.g(price, dialogActionListener);
                builder.i(moreDetails, dialogActionListener);

                // The dialog is kept in activity.progressDialog and shown, with a dismiss listener
                // bound to the activity.
                activity.progressDialog = builder.a();
                activity.progressDialog.setOnDismissListener(new ActivityDismissListener(activity));
                activity.progressDialog.show();
            }

            // Every path except the blocked core launch reaches this step, including unmatched
            // ids, and passes Gravity.START to the drawer layout.
            if (finish) {
                DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
                drawerLayout.b(Gravity.START);
            }
        }
        // false only when no listener is set on the navigation view.
        return handled;
    }
}

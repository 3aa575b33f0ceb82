/*
 * Startup gate that runs before the main menu. onCreate loads default preferences, builds the
 * settings and data objects, and asks for the two external-storage permissions with request code
 * 177. If both are granted, legacy storage is turned on and startChecks runs. If not, either a
 * warning confirmation (code 100) is shown, which also reaches startChecks through
 * onConfirmResult, or an error dialog is shown that closes the activity. startChecks runs once. If
 * the app version changed, it resets caches, runs the native signature check and installs core
 * libraries. It then posts checkRunnable, which after one second calls onNewIntent to open
 * MainMenuActivity and finish.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import app.cloud.AppContextHolder;
import app.cloud.CloudDefs;
import app.cloud.InstanceHolder;
import app.content.item.GameLibrary;
import app.core.CoreRegistry;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.ReadyFlag;

import com.syrolix.classicboypro.R;

/**
 * Entry activity that handles the storage permission result and prepares assets, cores and settings.
 */
public class BaseEntryActivity extends AppCompatActivity implements
        ActivityDelegate.ConfirmListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String STATE_REQUESTING_PERMISSIONS = "STATE_REQUESTING_PERMISSIONS";
    private static final String STATE_EXTRACTING_ASSETS = "STATE_EXTRACTING_ASSETS";
    private static final String STATE_REQUESTING_APP_UPDATE = "STATE_REQUESTING_APP_UPDATE";

    public AppSettings uiHelper = null;
    public AppData storage;

    /**
     * Set to true by the first startChecks call, so a later call from the permission or
     * confirmation path does nothing.
     */
    public boolean extractingAssets;
    /**
     * Set to true when startChecks finds a new app version. It is only written into the saved
     * state.
     */
    public boolean requestingAppUpdate;

    public final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The checks are done: hand over to the main menu with the intent this entry was
            // started with.
            onNewIntent(getIntent());
        }
    };
    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity.
     * onDestroy removes checkRunnable from it so a destroyed activity does not start the main
     * menu.
     */
    private final Handler checkHandler = new Handler();
    public AlertDialog permissionDialog = null;
    public CoreRegistry coreConfig;
    public AppConfig appConfig;
    public CloudDefs dataManager;
    /**
     * False while the checks are pending, and set to true in onNewIntent just before the hand-off.
     */
    public ReadyFlag startFlag;
    /**
     * Core count taken in onCreate. Zero makes onNewIntent add the "installation" extra.
     */
    public int installState;

    @Override
    public void attachBaseContext(Context base) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = AppConfig.getInstance();
        coreConfig = CoreRegistry.getInstance();
        AppContextHolder.getInstance(this);

        startFlag = new ReadyFlag();
        startFlag.ready.set(false);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        installState = coreConfig.coreCount;
        // With readAgain set to false, each preference file's defaults are written only if they
        // have not been applied before, so user values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences_settings, false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_settings_input, false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_settings_input_tp, false);

        storage = new AppData(this);
        uiHelper = new AppSettings(this, storage);
        dataManager = CloudDefs.getInstance(this);

        uiHelper.syncInputs(true);

        final String errorLogPath = storage.errorLogPath;
        ErrorHolder.errorFile = new ConfigFile(errorLogPath);
        Messages.cancelNotification(this);
        // The checks start from the answer (code 177, see onRequestPermissionsResult).
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" }, 177);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        checkHandler.removeCallbacks(checkRunnable);
        DialogUtils.dismissAll();

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    @Override
    public void onConfirmResult(int requestCode, int resultCode) {
        // Code 100 is the permission warning shown when targetAtApi30 is enabled. Any result of it
        // continues with startChecks.
        if (requestCode == 100) {
            startChecks();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        final Intent newScreen = new Intent(this, MainMenuActivity.class);
        if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().getPath())) {
            newScreen.putExtra("intentData", intent.getData().getPath());
        }

        if (installState == 0) {
            newScreen.putExtra("installation", true);
        }
        startFlag.ready.set(true);
        startActivity(newScreen);
        // The entry activity finishes so that Back from the main menu does not return to it.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 177) {
            // Success needs exactly two permissions and two results, and every result must be
            // granted. An empty result from a cancelled request counts as a denial.
            boolean success = permissions.length == 2 && grantResults.length == 2;

            for (int i = 0; i < grantResults.length && success; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                }
            }
            if (!success) {
                // If targetAtApi30 is enabled, legacy storage is turned off and the user can still
                // go on through the warning. If it is not enabled, the dialog cannot be cancelled
                // and its OK button closes the activity.
                if (appConfig.targetAtApi30Enabled) {
                    storage.setLegacyStorage(false);
                    ActivityDelegate.newInstance(100,
                            getString(R.string.warning_title),
                            getString(R.string.confirm_permissionsWarning),
                            R.drawable.ic_action_warning, false, null).show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(getString(R.string.assetExtractor_failed_permissions));
                    builder.setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    builder.setCancelable(false);

                    permissionDialog = builder.show();
                }
            } else {
                storage.setLegacyStorage(true);
                startChecks();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always saved as false. The other two flags are saved with their current values.
        outState.putBoolean(STATE_REQUESTING_PERMISSIONS, false);
        outState.putBoolean(STATE_EXTRACTING_ASSETS, extractingAssets);
        outState.putBoolean(STATE_REQUESTING_APP_UPDATE, requestingAppUpdate);
        super.onSaveInstanceState(outState);
    }

    public final void startChecks() {
        if (extractingAssets) {
        } else {
            extractingAssets = true;
            int savedVersion = storage.getAssetVersion();
            // A stored asset version different from versionCode marks the first run after an
            // install or update. Saved state, ROM directories and URI and ROM caches are reloaded
            // or cleared at that point.
            if (savedVersion != storage.versionCode) {
                storage.setAppRunFirstTime(true);
                AppData.loadSavedState(this);
                AppData.loadRomsDir(this);
                coreConfig.clearUriCaches(this);
                coreConfig.clearRomCaches(this);

                requestingAppUpdate = true;

                String signature = null;
                try {
                    signature = AppData.getSignatureHash(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final int result = EmuFunctionJni.CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(signature);
                // The result is stored inverted: a native result of 0 is saved as 1 and logs the
                // warning below, and any other result is saved as 0.
                storage.setSecResult(result != 0 ? 0 : 1);

                if (result == 0) Logger.log("CBLOG_WARNING", "APP SIGNATURE ERROR, KILLED IN 2 MINUTES!!");

                // Core libraries are installed only when the stored asset version is non-zero. A
                // non-zero install result reloads classicboy.cfg and, if emu cores are used,
                // rebuilds the game library.
                if (storage.getAssetVersion() != 0) {
                    if (coreConfig.installCoreLibraries(this, uiHelper, storage) != 0)  {
                        coreConfig.loadConfig(this, "classicboy.cfg");
                        if (appConfig.useEmuCoresEnabled) {
                            GameLibrary.recreate(this);
                        }
                    }
                }
            }

            // This runs on every first call, not only after an update. The game library is rebuilt
            // only if a duplicate was removed.
            final int removalCount = coreConfig.removeDuplicateExternalCores(this, uiHelper, storage);
            if (appConfig.useEmuCoresEnabled && removalCount > 0) {
                GameLibrary.recreate(this);
            }

            dataManager.applyAppDefs(this, storage, uiHelper);
            // A non-null result closes the activity without posting checkRunnable, so the main
            // menu never opens.
            if (dataManager.findType5() != null) {
                finish();
                return;
            }

            startFlag.ready.set(false);
            // The hand-off to the main menu comes one second after the checks finish.
            checkHandler.postDelayed(checkRunnable, 1000);

            InstanceHolder.getInstance();
        }
    }
}

/*
 * Drives the emulator's main menu screen. onCreate builds the toolbar and the optional bottom bar,
 * migrates stored data when the app version changes, resets bad preference values, attaches
 * billing observers and installs a preference fragment built from R.xml.preferences_main. When
 * that fragment calls back into onPreferencesCreated, the activity either jumps straight to
 * EmuMenuActivity in stand-alone mode or fills the "screenEmulators" group with one entry per
 * core, then acts on extras carried by the launch intent. Core-entry clicks arrive in
 * onPreferenceClick, while toolbar, options-menu and bottom-bar clicks share handleMenuItem. Games
 * are started through confirmAndRunGame and launchEmulator, which record the game and core in
 * emuManager and open EmuMenuActivity with request code 5.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.ui.MainMenuInAppObserver;
import app.ui.StorageWarningClickListener;
import app.ui.MainMenuPurchaseObserver;
import app.dialog.ResourceDialogFragment;
import app.ui.MainMenuExitListener;
import app.ui.MoveFileDialogListener;
import app.ui.GamePathDialogListener;
import app.ui.FilePickResultListener;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.core.PrefsLoader;
import app.core.CoreRegistry;
import app.ui.FileUtil;
import app.ui.ExtraKeys;
import app.ui.EmulatorApp;
import app.ui.DeviceInfoUtils;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.settings.AppData;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.AssetCopier;
import app.util.ErrorHolder;
import app.util.Utility;
import app.ui2.Messages;
import app.cloud.CloudDefs;
import app.archive.ArchiveExtractor2;
import app.input.controller.ControllerInputListener;
import app.content.item.GameLibrary;
import app.material.util.MaterialUtils;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.billing.BillingDataSource;
import com.syrolix.lib_classicboy.preference.CorePreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * The fragment reports back through ArgsReceiver.onPreferencesCreated, and each generated core
 * entry sends its clicks here through OnPreferenceClickListener.
 */
public class MainMenuActivity extends AppCompatActivity implements ResourceDialogFragment.ArgsReceiver, Preference.OnPreferenceClickListener {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Created first in onCreate, because every AppSettings built in this class wraps it.
     */
    public AppData appSettings = null;
    /**
     * Replaced several times: twice in onCreate, and again in onActivityResult before a reload.
     * Read it after those points to get the current wrapper.
     */
    public AppSettings emuManager = null;
    public CloudDefs pluginManager = null;

    /**
     * Anchor for the low-storage snackbar, which is skipped when the layout has no R.id.rootLayout
     * view.
     */
    public View rootLayout; // 根布局
    public Toolbar toolbar;
    public BottomNavigationView bottomNavigation;

    public CoreRegistry coreManager;

    public AppConfig config;
    /**
     * Set once a ROM passed through the "intentData" extra has been offered for launch. onDestroy
     * then keeps the core temp directories instead of clearing them.
     */
    public boolean intentDataHandled = false;

    /**
     * onPreferencesCreated looks up and fills preferences through this reference, so it must be
     * assigned before the fragment transaction runs.
     */
    public ResourceDialogFragment mainMenuFragment;

    /*
     * MOGA pro
     */
    public Controller controller = null;
    /**
     * Reset to false on every onCreate and flipped only by the menuItem_forceConsume item in
     * handleMenuItem.
     */
    public boolean debugForceConsume;

    /**
     * Opens a file picker at the given path and reports the chosen file back to this activity.
     */
    public static void promptOpenFile(final MainMenuActivity activity, final File mainPath, final String title, final int resCode) {
        // FilePickResultListener receives resCode and title so the chosen file can be matched to
        // the request that opened the picker.
        DialogUtils.showFileChooser(activity, title, null, mainPath,
                true, true, true, false, null, new FilePickResultListener(activity, resCode, title));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Apply locale override to activity context
        if (LocaleWrapper.isEnabled()) {
            // The locale wrapper has to be applied here, before any resources are read, because
            // the activity's strings are resolved from this base context.
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }


    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Request codes used by this activity: 1 for SettingsActivity, 5 for EmuMenuActivity, and
        // 4 also handled here. A reload is done by finishing and restarting with the same intent,
        // so the launch extras carry over.
        if (reqCode == 1 && resCode == RESULT_OK) {
            // returned from settings, reload
            emuManager = new AppSettings(this, appSettings);
            finish();
            startActivity(getIntent());
        } else if (reqCode == 4) {
            // With code 4, zero cores closes the menu whatever the result. A non-OK result with
            // cores present does nothing.
            if (coreManager.coreCount == 0) {
                // no core available, finish main activity too
                finish();
            } else if (resCode == RESULT_OK) {
                // Rebuilt from appSettings before the restart, as in the settings branch above.
                emuManager = new AppSettings(this, appSettings);
                finish();
                startActivity(getIntent());
            }
        } else if (reqCode == 5) {// from EmuMenuActivity
            // Runs on any result code coming back from EmuMenuActivity.
            PrefsLoader.reset();
        } else {
            super.onActivityResult(reqCode, resCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugForceConsume = false;

        coreManager = CoreRegistry.getInstance();
        this.config = AppConfig.getInstance();
        this.appSettings = new AppData(this);

        // The bottom bar is only shown from the second session on. Both branches inflate the same
        // layout, and the first-run branch just hides bottom_navigation, so later removeItem calls
        // on it still work.
        boolean isFirstRun = EmulatorApp.sessionCount == 0;

        // bottom bar
        if (config.mainBottomBarEnabled && !isFirstRun) {
            setContentView(R.layout.main_menu_toolbar_activity);
            rootLayout = findViewById(R.id.rootLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(" " + getString(R.string.app_name));
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(EmulatorApp.bootFlags);
            }
            bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    return handleMenuItem(item);
                }
            });
        } else {
            setContentView(R.layout.main_menu_toolbar_activity);
            rootLayout = findViewById(R.id.rootLayout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle(" " + getString(R.string.app_name));
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(EmulatorApp.bootFlags);
            }
            bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
            bottomNavigation.setVisibility(View.GONE);
        }

        /* Moga */
        if (config.mogaAModeEnabled) {
            // The controller is created only when mogaAModeEnabled is set. onPause, onResume and
            // onDestroy forward to it only when it is non-null.
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);

            new ControllerInputListener(null, controller);
        }

        emuManager = new AppSettings(this, appSettings);
        pluginManager = CloudDefs.getInstance(this);

        // Gesture actions are switched off each time this screen is created.
        emuManager.setGestureActionEnabled(false);
        // When isUserInfoMatched holds, the five values from getLocaleData are passed to the
        // native call in array order.
        if (emuManager.isUserInfoMatched()) {
            int[] val = emuManager.getLocaleData();
            EmuFunctionJni.CBA8B89CB8986041479305EF85EF92E439(val[0], val[1], val[2], val[3], val[4]);
        }

        // Runs before the version-migration block below and before any preference is repaired.
        coreManager.ensureDirectories(this);

        // update app data after the app version changed
        int lastVci = appSettings.getLastAppVersion();
        // A stored version of 0 means no earlier version was recorded. In that case the migration,
        // the filter warning and the asset copy are all skipped, and only the new version is
        // saved.
        int newVci = appSettings.versionCode;
        if (lastVci != newVci) {
            boolean is32To64Warning = false;
            boolean isBigChanged = true;
            if (lastVci != 0) {
                if (EmulatorApp.sessionCount == 0) {
                    // Checked only in the first session. For example, an upgrade from 25 to 84
                    // warns outright, while an upgrade from 40 to 84 warns only if the legacy
                    // "classicboy" folder exists on external storage.
                    if (newVci > 80 && lastVci < 30) {
                        is32To64Warning = true;
                    } else if (newVci == 84 || newVci == 85) {
                        File oriLegacyPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "classicboy");
                        is32To64Warning = oriLegacyPath.exists() && oriLegacyPath.isDirectory();
                    }
                }
                // Both migrations receive the previously stored version code so they can act on
                // what changed since then.
                coreManager.migrateLegacyCore(this, lastVci);
                coreManager.migratePreferences(this, lastVci);

                // Keys and values are joined with commas into the message; for example, keys {a,
                // b} with values {x, y} become "a,b" and "x,y".
                Map<String, String> rmList = coreManager.getCoreFilterMap(this, emuManager, lastVci);
                if (rmList != null && !rmList.isEmpty()) {
                    String rmiStr = TextUtils.join(",", rmList.keySet());
                    String rmtStr = TextUtils.join(",", rmList.values());
                    String displayStr = getString(R.string.confirmPluginsRemoveWarning, rmiStr, rmtStr);
                    DialogUtils.showMessage(this, getString(R.string.confirm_title), displayStr, null);
                }

                // check big change by major version change
                isBigChanged = false;
                // Only the first (major) part of the version names decides a big change. For
                // example, "2.1.0" against "1.9.3" gives "2" ≠ "1", so it is big; "2.1.0" against
                // "2.0.5" is not. A name without exactly three parts, or any exception, counts as
                // a big change.
                try {
                    // An escaped dot is needed because split takes a regex. A bare "." would match
                    // every character and return an empty array, which would always fall into the
                    // error branch.
                    final String vsplitter = "\\.";
                    String[] cvers = appSettings.versionName.split(vsplitter);
                    String[] overs = appSettings.getLastAppVersionName().split(vsplitter);
                    if (cvers.length == 3 && overs.length == 3) {
                        Logger.log("CBLOG_INFO", "currVer=" + cvers[0] + "." + cvers[1] + "." + cvers[2]);
                        Logger.log("CBLOG_INFO", "oldVer=" + overs[0] + "." + overs[1] + "." + overs[2]);
                        if (!cvers[0].equals(overs[0])) {
                            Logger.log("CBLOG_WARNING", "big changed!");
                            isBigChanged = true;
                        } else {
                            cvers[1].equals(overs[1]);
                        }
                    } else {
                        Logger.log("CBLOG_WARNING", "[Version] error, regard it as big changed!");
                        isBigChanged = true;
                    }
                } catch (Exception e) {
                    Logger.log("CBLOG_WARNING", "[Version] exception, regard it as big changed!");
                    isBigChanged = true;
                }
            }

            // The 32-to-64-bit dialog takes priority: when it is shown, the asset copy is skipped
            // for this upgrade.
            if (is32To64Warning) {
                String title = getString(R.string.warning_title);
                String message = getString(R.string.dialogConfirm_32To64BitUpdate);
                ActivityDelegate.newInstance(1, title, message, R.drawable.ic_action_warning, false, null)
                        .show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
            } else if (lastVci != 0 && isBigChanged) {
                // Passes the range starting just after the stored version; for example, an upgrade
                // from 83 to 85 passes 84 and 85.
                new AssetCopier(getAssets()).copy(this, lastVci + 1, newVci);
            }
            // Storing the new code and name here means a later launch of the same version skips
            // this whole block.
            StringUtils.putInt(appSettings.appPreferences, "lastAppVersion", newVci);
            String newName = appSettings.versionName;
            StringUtils.putString(appSettings.appPreferences, "lastAppVersionName", newName);
        }

        // check settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Overwrites the user's choice on every launch on TV or touchless devices, so the
        // touchscreen preference cannot stay enabled there.
        if (emuManager.isTelevision || !emuManager.hasTouchscreen) {
            StringUtils.putBoolean(prefs, "touchscreenEnabled", false);
        }
        if (!appSettings.hasVibratePermission) {
            StringUtils.putBoolean(prefs, "touchscreenFeedback", false);
        }

        // reset invalid values to their defaults
        Resources res = this.getResources();
        // Each call pairs a preference key with its default string and its array of allowed
        // values.
        DeviceInfoUtils.setDefaultIfInvalid(res, prefs,
                "touchscreenStyle",
                R.string.touchscreenStyle_default,
                R.array.touchscreenStyle_values);
        DeviceInfoUtils.setDefaultIfInvalid(res, prefs,
                "touchscreenHeight",
                R.string.touchscreenHeight_default,
                R.array.touchscreenHeight_values);
        DeviceInfoUtils.setDefaultIfInvalid(res, prefs,
                "videoPosition",
                R.string.videoPosition_default,
                R.array.videoPosition_values);
        DeviceInfoUtils.setDefaultIfInvalid(res, prefs,
                "videoResolution",
                R.string.videoResolution_default,
                R.array.videoResolution_values);
        DeviceInfoUtils.setDefaultIfInvalid(res, prefs,
                "videoScaling",
                R.string.videoScaling_default,
                R.array.videoScaling_values);

        // Rebuilt after the preference writes above, so the rest of onCreate reads through a fresh
        // wrapper.
        emuManager = new AppSettings(this, this.appSettings);
        int moreClickCnt = emuManager.getMoreItemClickCount();
        // Because && binds tighter than ||, the item is removed when network install is disabled,
        // or when the "more" list entry is enabled and has been clicked fewer than 3 times. For
        // example, a count of 2 removes it and a count of 3 keeps it, matching the opposite test
        // in onPreferencesCreated.
        if (config.netInstallDisabled || config.morePluginsItemEnabled && moreClickCnt < 3) {
            bottomNavigation.getMenu().removeItem(R.id.menuItem_newCore);
        }
        // The file browser entry exists only with legacy storage, and onCreateOptionsMenu applies
        // the same rule.
        if (!appSettings.isLegacyStorage()) {
            bottomNavigation.getMenu().removeItem(R.id.menuItem_browser);
        }

        // main menu preferences fragment
        ResourceDialogFragment fragment = new ResourceDialogFragment();
        // The resource id selects the preference XML. The last key is PreferenceFragmentCompat's
        // root argument, and a null value there means the whole hierarchy from the XML root.
        Bundle args = new Bundle();
        args.putString("STATE_SHATED_PREFS_NAME", null);
        args.putInt("STATE_RESOURCE_ID", R.xml.preferences_main);
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", null);
        fragment.setArguments(args);
        mainMenuFragment = fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The main preference screen replaces whatever is in R.id.content; onPreferencesCreated
        // only fills the core list once that fragment calls back.
        transaction.replace(R.id.content, mainMenuFragment, null);
        transaction.commit();

        EmulatorApp app = (EmulatorApp) getApplication();
        BillingDataSource source = app.billingSource;
        // Throws if the application has no billing source, which stops onCreate before the
        // observers and storage checks.
        Objects.requireNonNull(source);
        String[] inAppSkuList = app.inAppSkus;
        String[] subSkuList = app.subscriptionSkus;
        // Only the first in-app SKU's LiveData is observed, but its observer receives the whole
        // list. Every subscription SKU gets its own observer. All of them are bound to this
        // activity's lifecycle.
        if (inAppSkuList != null) {
            final String sku = inAppSkuList[0];
            source.getSkuLiveData(sku).observe(this,
                    new MainMenuInAppObserver(this, inAppSkuList));
        }
        if (subSkuList != null) {
            for (final String subSku : subSkuList) {
                source.getSkuLiveData(subSku).observe(this,
                        new MainMenuPurchaseObserver(this, subSku));
            }
        }

        // The message is cleared after showing so it appears only once across activity
        // re-creations.
        if (ErrorHolder.hasToast()) {
            Messages.showToast(this, ErrorHolder.toastMessage);
            ErrorHolder.toastMessage = null;
        }
        // Storage check
        long warnSize = 100L * 1024 * 1024; // 100 MB
        File checkFile = new File(AppData.getGameDataBase(this));
        // Free space is checked against 100 × 1024 × 1024 = 104,857,600 bytes on the game data
        // base directory.
        if (!FileUtil.ensureFreeSpace(this, warnSize, checkFile, 0, null, false)) {
            if (rootLayout != null) {
                int warnColor = ContextCompat.getColor(this, R.color.holo_red1);
                // On Nougat MR1 and later, the snackbar carries an OK action handled by
                // StorageWarningClickListener; on older systems it is only colored.
                if (AppData.isNougatMr1OrLater) {
                    Messages.makeActionSnackbar(rootLayout, getString(R.string.warn_storage_low), 0, warnColor,
                            getString(android.R.string.ok),
                            new StorageWarningClickListener(this));
                } else {
                    Messages.makeColoredSnackbar(rootLayout, getString(R.string.warn_storage_low), 0, warnColor);
                }
            }
        }

        // Runs last, after the fragment transaction has been committed.
        pluginManager.showWarning(this);
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed and the controller is released before the temp-directory cleanup
        // and the base teardown.
        DialogUtils.dismissAll();
        if (controller != null) {
            controller.exit();
        }
        // Temp directories are kept while an intent ROM is being handed to a core, so files
        // prepared for it are not deleted under it.
        if (!intentDataHandled) {
            coreManager.clearCoreTempDirs(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Like the toast in onCreate, the pending error is shown once and then cleared.
        if (ErrorHolder.hasError()) {
            DialogUtils.showMessage(this,
                getString(R.string.confirm_title),
                ErrorHolder.message,
                null);
            ErrorHolder.message = null;
        }

        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fills the core list and handles the launch intent once the preferences are created.
     */
    @Override
    public void onPreferencesCreated(Bundle savedInstanceState, String mode) {
        // Only logs when the fragment reference is missing; no core list is built in that case.
        if (mainMenuFragment == null) {
            Logger.log("CBLOG_ERROR", "Error: mMainMenuFragment is null!");
        } else {
            int coreCount = coreManager.coreCount;
            if (coreCount != 0) {
                // Stand-alone mode expects exactly one core. Any other count is only logged, and
                // core 0 is still selected. finish() follows so Back does not return to this menu.
                if (coreManager.settings.standAloneEnabled) {
                    if (coreCount != 1) {
                        Logger.log("CBLOG_ERROR", "Single mode core number error!");
                    }
                    // auto run game
                    if (coreManager.settings.autoRunRomEnabled) {
                        // The auto-run ROM path is versionDataDir, then "/", then autoRunRomName.
                        String gamePath = appSettings.versionDataDir + "/" + coreManager.settings.autoRunRomName;
                        emuManager.setCurrentGame(this, gamePath, null);
                    }
                    // goto emu menu
                    coreManager.selectCore(0);
                    Intent intent = new Intent(this, EmuMenuActivity.class);
                    startActivity(intent);
                    // always invoke finish()
                    finish();
                } else {
                    // The list is filled only when "screenEmulators" resolves to a
                    // PreferenceGroup; otherwise the core entries are skipped, but the intent
                    // handling below still runs.
                    Preference screenEmuCores = (Preference) mainMenuFragment.findPreference("screenEmulators");
                    if (screenEmuCores instanceof PreferenceGroup) {
                        PreferenceGroup emuCoresGroup = (PreferenceGroup) screenEmuCores;
                        // Clearing first prevents duplicate entries if the fragment calls back
                        // again.
                        emuCoresGroup.removeAll();

                        // Keeps the entries in core-index order.
                        emuCoresGroup.setOrderingAsAdded(true);

                        for (int i = 0; i < coreCount; ++i) {
                            CorePreference pref = new CorePreference(this,
                                    null);
                            // The key must keep the "EmuCore" prefix followed by the bare index:
                            // onPreferenceClick strips the first 7 characters and parses the rest, so
                            // "EmuCore12" maps back to core 12.
                            String key = "EmuCore" + i;
                            pref.setKey(key);

                            // set title/summary
                            if (config.realConsoleNameDisabled) {
                                // With real console names disabled, entries get getCoreTitle and
                                // no summary. Otherwise they get getCoreTitleAt plus
                                // getCoreSummary. Each string is passed both as the resource name
                                // and as its fallback.
                                pref.setTitle(emuManager.getLocalizedStringRes(coreManager.getCoreTitle(i), coreManager.getCoreTitle(i), i));
                            } else {
                                pref.setTitle(emuManager.getLocalizedStringRes(coreManager.getCoreTitleAt(i), coreManager.getCoreTitleAt(i), i));
                                pref.setSummary(emuManager.getLocalizedStringRes(coreManager.getCoreSummary(i), coreManager.getCoreSummary(i), i));
                            }

                            // set icon
                            pref.setIcon(coreManager.getCoreIcon(this, emuManager, i));
                            pref.setSelectable(true);
                            emuCoresGroup.addPreference(pref);

                            // Set click listener
                            Preference pref2 = mainMenuFragment.findPreference(key);
                            // The key lookup finds the entry only once it is attached to the
                            // fragment's hierarchy, which is why it follows addPreference.
                            if (pref2 != null) {
                                pref2.setOnPreferenceClickListener(this);
                            }
                        }

                        // add more items
                        boolean netEnabled = !config.netInstallDisabled;
                        int moreMenuClickCnt = emuManager.getMoreItemClickCount();
                        // The "more" entry is listed only until it has been clicked 3 times;
                        // onPreferenceClick increments the count, and at 3 the newCore menu item
                        // appears instead.
                        if (netEnabled && config.morePluginsItemEnabled && moreMenuClickCnt < 3) {
                            CorePreference pref = new CorePreference(this,
                                    null);
                            String key = "morePlugins";
                            pref.setKey(key);
                            pref.setTitle(getString(R.string.menuItem_more));
                            pref.setSummary("");
                            Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_more_horiz);
                            pref.setIcon(icon);
                            pref.setSelectable(true);

                            emuCoresGroup.addPreference(pref);
                            // Set click listener
                            Preference pref2 = mainMenuFragment.findPreference(key);
                            if (pref2 != null) {
                                pref2.setOnPreferenceClickListener(this);
                            }
                        }
                    }
                }

                // handle verify result
                String verifyReport = getIntent().getStringExtra("verifyReport");
                // The extra is overwritten with "" so a reload with the same intent does not show
                // the report again.
                if (!TextUtils.isEmpty(verifyReport)) {
                    getIntent().putExtra("verifyReport", "");
                    String title = getString(R.string.warning_title);
                    String warning = getString(R.string.invalidInstall_message, verifyReport);
                    DialogUtils.showMessage(this, title, warning, true, null);
                }
                // handle intention
                String intentRom = getIntent().getStringExtra("intentData");
                // The extra is removed before handling, so restarting with getIntent() does not
                // prompt again.
                if (!TextUtils.isEmpty(intentRom)) {
                    intentDataHandled = true;
                    getIntent().removeExtra("intentData");
                    File romObj = new File(intentRom);
                    // The extension comes from the archive's entry when the extractor accepts the
                    // file. Otherwise it is the text after the last dot, e.g. "/roms/game.smc"
                    // gives "smc", and a name without a dot leaves the index at -1.
                    String[] binExts = new String[] { "bin" };
                    ArchiveExtractor2 extractor = new ArchiveExtractor2(this, emuManager, romObj);
                    int defaultCoreIndex = -1;

                    if (extractor.valid) {
                        if (!TextUtils.isEmpty(extractor.extension)) {
                            defaultCoreIndex = coreManager.findCoreIdFromExtensions(binExts, extractor.extension);
                        }
                    } else {
                        int lastDotIndex = intentRom.lastIndexOf(".");
                        if (lastDotIndex >= 0) {
                            String ext = intentRom.substring(lastDotIndex + 1, intentRom.length());
                            defaultCoreIndex = coreManager.findCoreIdFromExtensions(binExts, ext);
                        }
                    }
                    int countCore = coreManager.coreCount;
                    // prompt dialog
                    ArrayList<String> displayNameList = new ArrayList<>();
                    // Each core gets one row in index order, so the chosen row number is also the
                    // core index. getCoreName is used when no localized name exists.
                    for (int i = 0; i < countCore; i++) {
                        String displayName = emuManager.getLocalizedStringForCore(coreManager.getCoreTitleAt(i), i);
                        if (displayName == null) {
                            displayName = coreManager.getCoreName(i);
                        }
                        displayNameList.add(displayName);
                    }
                    // An index past the last core becomes -1, which AlertDialog treats as no
                    // preselected row.
                    defaultCoreIndex = defaultCoreIndex < countCore ? defaultCoreIndex : -1;
                    MainMenuExitListener dListener = new MainMenuExitListener(this);
                    String title = getString(R.string.confirmSelectCore, romObj.getName());
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(title);
                    builder.setSingleChoiceItems(displayNameList.toArray(new String[displayNameList.size()]),
                            defaultCoreIndex, new MoveFileDialogListener(this, romObj, displayNameList));
                    builder.setNegativeButton(android.R.string.cancel, dListener);
                    builder.show();
                }
            } else if (getIntent().getBooleanExtra("installation", false)) {
                // start core installation
                getIntent().putExtra("installation", false);
                // With no cores, an "installation" launch opens the cloud installer once; the flag
                // is reset so a reload does not repeat it.
                MaterialUtils.startEmuCloud(this);
            } else if (getIntent().getBooleanExtra("errorRestart", false)) {
                // A second failure after the one allowed restart just closes the menu instead of
                // looping.
                finish();
            } else {
                // With no cores and no special flag, the app reports build info, reloads
                // "classicboy.cfg", optionally recreates the game library and restarts once with
                // errorRestart set.
                Log.e("APP_JAVA", "FAILURE, reload main activity!");
                EmuFunctionJni.sendBuildInfo(this, 1);

                coreManager.loadConfig(this, "classicboy.cfg");
                if (config.useEmuCoresEnabled) {
                    GameLibrary.recreate(this);
                }
                // restart once; the flag stops a second reload
                getIntent().putExtra("errorRestart", true);
                finish();
                startActivity(getIntent());
            }
        }
    }

    /**
     * To be called when menu item is clicked
     */
    public final boolean handleMenuItem(MenuItem item) {
        // Shared by the bottom bar and the options menu. Returning false for unknown ids lets the
        // caller apply its default handling, and for the bottom bar it leaves the item unselected.
        final int id = item.getItemId();
        if (id == R.id.menuItem_buy) {
            MaterialUtils.startPurchase(this);
            return true;
        }
        if (id == R.id.menuItem_browser) {
            Intent intent = new Intent(this, BrowserActivity.class);
            startActivity(intent);
            return true;
        }
        if (id == R.id.menuItem_settings) {
            // Request code 1 makes onActivityResult reload the menu when settings return
            // RESULT_OK.
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            return true;
        }
        if (id == R.id.menuItem_newCore) {
            MaterialUtils.startEmuCloud(this);
            return true;
        }
        if (id == R.id.menuItem_forceConsume) {
            debugForceConsume = !debugForceConsume;
            Messages.showToast(this, "Debug: force consume: " + debugForceConsume);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the same first-run test as onCreate. In bottom-bar mode, the toolbar menu is
        // inflated only when isUserNameMatched, so other users get no toolbar items.
        boolean isFirstRun = EmulatorApp.sessionCount == 0;
        if (config.mainBottomBarEnabled && !isFirstRun) {
            // tool bar menu
            if (emuManager.isUserNameMatched()) {
                getMenuInflater().inflate(R.menu.menu_main_toolbar, menu);
            }
        } else {
            // normal menu
            getMenuInflater().inflate(R.menu.menu_main, menu);
            // remove force consume option in some conditions
            if (!emuManager.isUserNameMatched()) {
                // In the normal menu, the debug force-consume item is kept only for a matching
                // user name.
                menu.removeItem(R.id.menuItem_forceConsume);
            }
            // remove more option
            if (config.netInstallDisabled || config.morePluginsItemEnabled && emuManager.getMoreItemClickCount() < 3) {
                // The same removal rule as the bottom bar in onCreate.
                menu.removeItem(R.id.menuItem_newCore);
            }
            // remove browser option
            if (!appSettings.isLegacyStorage()) {
                // As in the bottom bar, the browser item is dropped without legacy storage.
                menu.removeItem(R.id.menuItem_browser);
            }
            // remove buy option
            if (emuManager.isGestureEnabled()) {
                if (!emuManager.isUserNameMatched()) {
                    menu.removeItem(R.id.menuItem_buy);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Options-menu clicks go through the same handler as the bottom bar.
        return handleMenuItem(item);
    }

    /**
     * Asks before extracting a large archive, otherwise launches the game right away
     *
     * @param candidateFile The main rom path selected by user
     */
    public static boolean confirmAndRunGame(final MainMenuActivity activity, final int coreId, String parentDir, String candidateFile) {
        // A confirmation is asked only for a valid archive with more than one entry. For example,
        // a 3-entry zip asks first when the core's lib version is 0, but launches directly when it
        // is nonzero. Always returns true.
        File gamefilePathObj = new File(candidateFile);
        ArchiveExtractor2 extractor = new ArchiveExtractor2(activity, activity.emuManager, gamefilePathObj);
        int entryCount = extractor.fileCount;
        boolean skipHeapcheck = extractor.isZip && activity.coreManager.getCoreLibVersion(coreId, 0) != 0;
        if (extractor.valid
                && entryCount > 1 && !skipHeapcheck) {
            Context context = activity;
            String title = context.getString(R.string.confirm_title);
            String msg = context.getString(R.string.confirm_gameExtractor,
                    Integer.valueOf(extractor.fileCount),
                    extractor.getSizeText(),
                    extractor.getFreeSpaceText());
            Utility.getAvailableMemory(activity);
            // Only one warning is appended. The memory warning (keepName set and total size at
            // least the available memory) wins; otherwise archives of 62,914,560 bytes (60 × 1024
            // × 1024) or more get the size warning.
            if (extractor.keepName
                && extractor.totalSize >= Utility.getAvailableMemory(activity)) {
                msg = StringUtils.newBuilder(msg).append(context.getString(R.string.confirm_extractorWarning2)).toString();
            } else if (extractor.archiveSize >= 62914560L) { // 60 MB
                msg = StringUtils.newBuilder(msg).append(context.getString(R.string.confirm_extractorWarning1)).toString();
            }
            DialogUtils.showConfirmDialog(activity,
                title,
                msg, new GamePathDialogListener(activity, extractor, coreId, parentDir, candidateFile));
        } else {
            // Single-file games, invalid archives and zips skipped above launch immediately.
            activity.launchEmulator(coreId, parentDir, candidateFile);
        }
        return true;
    }

    /**
     * Helper method for single-shot core launching
     */
    public final void launchEmulator(int coreIndex, String gameDir, String gameFileName) {
        // The game directory and file are recorded before the core selection so the reloaded core
        // sees them.
        emuManager.setGameDir(gameDir);
        emuManager.setCurrentGame(this, gameFileName, null);
        // update core info
        emuManager.setEmuCoreSelected(coreIndex);
        // Reloads the core chosen just above in emuManager.
        emuManager.reloadSelectedCore();
        // select the core if the index is in range
        if (coreIndex >= 0 && coreIndex < coreManager.coreCount) {
            // An out-of-range index such as -1 leaves the previous selection in place, but that
            // index is still sent in the intent extra below.
            coreManager.selectedIndex = coreIndex;
        }
        Intent intent = new Intent(this, EmuMenuActivity.class);
        intent.putExtra("intentRom", gameFileName);
        intent.putExtra(ExtraKeys.coreLaunchIndexKey, coreIndex);
        startActivityForResult(intent, 5);
        // always invoke finish()
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Handles the generated "EmuCore" entries and the "morePlugins" entry; any other key
        // returns false.
        String key = pref.getKey();
        if (key.startsWith("EmuCore")) {
            // A key whose suffix is not a plain integer makes parseInt throw
            // NumberFormatException.
            int coreIndex = Integer.parseInt(key.substring(7));

            // check pro version
            boolean isPro = coreManager.getCore(coreIndex).locked;
            // For a locked core, game definitions are applied first. If findType4 returns a
            // message, its text (when present) is toasted and the launch stops; a null message
            // lets the launch continue.
            if (isPro) {
                pluginManager.applyGameDefs(this, appSettings, emuManager);
                CloudDefs.Message2 message = pluginManager.findType4();
                if (message != null) {
                    // show message
                    if (message.text != null) {
                        Messages.showToast(this, message.text);
                    }
                    return true;
                }
            }

            coreManager.getCoreName(coreIndex);

            // refresh core info
            emuManager.setEmuCoreSelected(coreIndex);
            // emuManager records the selection before the registry selects the core, and the same
            // index travels as the launch extra.
            coreManager.selectCore(coreIndex);

            Intent intent = new Intent(this, EmuMenuActivity.class);
            intent.putExtra(ExtraKeys.coreLaunchIndexKey, coreIndex);
            startActivityForResult(intent, 5);
            return true;
        } else if (key.equals("morePlugins")) {
            // The click count is stored under "MoreItemClickCnt". Once it reaches 3, later builds
            // drop this list entry and show the newCore menu item instead.
            MaterialUtils.startEmuCloud(this);

            // update click cnt
            int moreMenuClickCnt = emuManager.getMoreItemClickCount();
            moreMenuClickCnt++;
            StringUtils.putInt(emuManager.prefs, "MoreItemClickCnt", moreMenuClickCnt);
            return true;
        } else {
            // not handled
            return false;
        }
    }
}

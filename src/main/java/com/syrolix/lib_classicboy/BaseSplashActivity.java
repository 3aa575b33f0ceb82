/*
 * Runs the splash screen's startup. onCreate loads the shared singletons and settings and records
 * whether a nonzero game id came with the launch intent; a game launch turns off the intro
 * animations and is stored as the app:fastBoot preference. Startup continues in continueStartup,
 * which is called when both storage permissions are granted or after the warning dialog reports
 * back through onConfirmResult. continueStartup does upgrade work when the stored asset version
 * differs from the app version, then posts startupRunnable, which starts the extraction task of
 * splashController on the UI thread. A later launch intent skips all of this: onNewIntent goes
 * straight to the main screen and finishes.
 */
package com.syrolix.lib_classicboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import app.ui.ExtraKeys;
import app.assets.AssetExtractTask;
import app.assets.ExtractFragment;
import app.assets.TaskStarter;
import app.cloud.AppContextHolder;
import app.cloud.CloudDefs;
import app.cloud.InstanceHolder;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.core.CoreRegistry;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.material.util.MaterialUtils;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.ReadyFlag;

import com.syrolix.classicboypro.R;

import java.util.ArrayList;

public class BaseSplashActivity extends AppCompatActivity
  implements ActivityDelegate.ConfirmListener
{
  /**
   * Holds the extraction task that startupRunnable starts; it must be assigned before that
   * runnable runs, because run dereferences it without a null check.
   */
  public ExtractFragment splashController;
  public GameLibrary cheatManager;
  public CoreRegistry romConfig;
  public AppSettings settingsManager;
  public AppData gameState;
  public CloudDefs launchHelper;
  public AppConfig prefs;

  public ReadyFlag readyFlag;
  public AssetExtractTask.ExtractListener settingsHelper;

  /**
   * Only the permission-error dialog is stored here, so onDestroy can dismiss it if the activity
   * ends while it is showing.
   */
  public AlertDialog dialog = null;
  public boolean requestingPermissions = false;
  /**
   * Set by continueStartup when the stored asset version differs from the app version;
   * startupRunnable copies it into the task's pruneStale flag when no library entry is visible.
   */
  public boolean requestingAppUpdate;
  /**
   * Guards continueStartup so its body runs at most once per instance; it is saved with the
   * instance state and never cleared here.
   */
  public boolean extractingAssets;

  /**
   * Zero means no game was requested; onCreate treats the launch as a game launch only for a
   * nonzero value.
   */
  public long gameId;

  public Point displaySize;

  public String extraText;

  @Override
  public void attachBaseContext(Context newBase) {
    if (LocaleWrapper.isEnabled())
    {
      super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }
    else
      super.attachBaseContext(newBase);
  }

  @Override
  public void onConfirmResult(int requestCode, int which)
  {
    // Request code 100 is the one given to the storage warning dialog below, so whatever button is
    // reported, startup resumes without legacy storage.
    if (requestCode == 100)
      continueStartup();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.prefs = AppConfig.getInstance();
    boolean launchedFromGame = false;
    // Example: an extra of 42 marks a game launch and disables all three animations; an extra of
    // 0, or no extra, leaves launchedFromGame false and each animation follows its enabled
    // setting.
    if (getIntent().hasExtra(ExtraKeys.playItemIdLaunchKey))
    {
      this.gameId = getIntent().getLongExtra(ExtraKeys.playItemIdLaunchKey, 0L);
      if (this.gameId != 0L) {
        launchedFromGame = true;
      }
    }
    if (launchedFromGame)
    {
      this.prefs.splashLogoAnimationActive = false;
      this.prefs.circleRevealMainActivityActive = false;
      this.prefs.circleRevealScanActivityActive = false;
    }
    else
    {
      this.prefs.splashLogoAnimationActive = this.prefs.splashLogoAnimationEnabled;
      this.prefs.circleRevealMainActivityActive = this.prefs.circleRevealMainActivityEnabled;
      this.prefs.circleRevealScanActivityActive = this.prefs.circleRevealScanActivityEnabled;
    }
    this.romConfig = CoreRegistry.getInstance();
    this.cheatManager = GameLibrary.getInstance(this);
    this.readyFlag = new ReadyFlag();
    // Starts false; onNewIntent sets it true when a second launch intent arrives, and
    // continueStartup resets it to false before posting the startup work.
    this.readyFlag.ready.set(false);
    AppContextHolder.getInstance(this);
    getWindow().setFlags(128, 128);
    int nCores = this.romConfig.coreCount;
    // All three calls pass false, so defaults are written only for preference files not set up
    // before, and existing user values stay as they are.
    PreferenceManager.setDefaultValues(this, R.xml.preferences_settings, false);
    PreferenceManager.setDefaultValues(this, R.xml.preferences_settings_input, false);
    PreferenceManager.setDefaultValues(this, R.xml.preferences_settings_input_tp, false);
    this.gameState = new AppData(this);
    // AppSettings takes the AppData built on the previous line, so gameState must be created
    // first.
    this.settingsManager = new AppSettings(this, this.gameState);
    this.launchHelper = CloudDefs.getInstance(this);
    this.settingsManager.syncInputs(true);
    // Stored so that continueStartup can later pick a zero delay for game launches instead of the
    // 1000 ms delay.
    this.settingsManager.prefs.edit().putBoolean("app:fastBoot", launchedFromGame).apply();
    String errPath = this.gameState.errorLogPath;
    ErrorHolder.errorFile = new ConfigFile(errPath);
    Messages.cancelNotification(this);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    DialogUtils.dismissAll();
    if (this.dialog != null) {
      this.dialog.dismiss();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // The game id is replaced only when the new intent carries one; otherwise the id from onCreate
    // is reused for the main screen before this activity finishes.
    this.readyFlag.ready.set(true);
    if (getIntent().hasExtra(ExtraKeys.playItemIdLaunchKey)) {
      this.gameId = getIntent().getLongExtra(ExtraKeys.playItemIdLaunchKey, 0L);
    }
    MaterialUtils.startMainWithIntent(this, getIntent(), null, this.displaySize, this.gameId);

    finish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 177) {
      // Both permissions must come back with two results, each equal to zero; an empty result from
      // a cancelled request fails the length check. Example: results {0, -1} stop the loop at
      // index 1 with allGranted false.
      boolean allGranted = (permissions.length == 2) && (grantResults.length == 2);
      for (int ii = 0; (ii < grantResults.length) && (allGranted); ii++) {
        allGranted = grantResults[ii] == 0;
      }
      if (allGranted) {
        this.gameState.setLegacyStorage(true);
        continueStartup();
      } else {
        // With this setting on, startup can still go on without legacy storage once the warning
        // dialog reports back with request code 100; otherwise the error dialog's only button
        // closes the splash screen.
        if (this.prefs.targetAtApi30Enabled) {
          this.gameState.setLegacyStorage(false);
          ActivityDelegate.newInstance(100, getString(R.string.warning_title), getString(R.string.confirm_permissionsWarning), R.drawable.ic_action_warning, false, null)
                  .show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
        }
        else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.error_title));
          builder.setMessage(getString(R.string.assetExtractor_failed_permissions));
          builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              BaseSplashActivity.this.finish();
            }
          });
          // Not cancelable, so the OK button, which finishes the activity, is the only way out.
          builder.setCancelable(false);
          this.dialog = builder.show();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("STATE_REQUESTING_PERMISSIONS", this.requestingPermissions);
    outState.putBoolean("STATE_EXTRACTING_ASSETS", this.extractingAssets);
    outState.putBoolean("STATE_REQUESTING_APP_UPDATE", this.requestingAppUpdate);
    super.onSaveInstanceState(outState);
  }

  @SuppressLint({"InlinedApi"})
  public void requestStoragePermissions() {
    this.requestingPermissions = true;
    // Request code 177 is what onRequestPermissionsResult matches, and it expects exactly two
    // results back.
    String[] perms = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };
    ActivityCompat.requestPermissions(this, perms, 177);
  }

  public final void continueStartup() {
    // Both the permission path and the warning dialog can reach this method; the flag turns any
    // later call into a no-op.
    if (this.extractingAssets) {
      return;
    }
    this.extractingAssets = true;

    // A mismatch between the app version and the version recorded for the assets reloads the saved
    // state and ROM directory and clears the URI and ROM caches before anything else.
    if (this.gameState.versionCode != this.gameState.getAssetVersion()) {
      this.gameState.setAppRunFirstTime(true);

      AppData.loadSavedState(this);
      AppData.loadRomsDir(this);
      this.romConfig.clearUriCaches(this);
      this.romConfig.clearRomCaches(this);
      this.requestingAppUpdate = true;

      // sig_hash stays null if reading the signature hash throws, and the null is still passed to
      // the native check.
      String sig_hash = null;
      try {
        sig_hash = AppData.getSignatureHash(this);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // native signature check; 0 means the signature did not match
      int sec_result = EmuFunctionJni.CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(sig_hash);
      // Stored inverted: a nonzero native result is saved as 0, a zero result as 1.
      this.gameState.setSecResult(sec_result != 0 ? 0 : 1);
      if (sec_result == 0)
        Logger.w("CBLOG_WARNING", "APP SIGNATURE ERROR, KILLED IN 2 MINUTES!!");

      // Core libraries are reinstalled only when an asset version was recorded before; a nonzero
      // return reloads classicboy.cfg and, when emulator cores are in use, rebuilds the game
      // library.
      if (this.gameState.getAssetVersion() != 0) {
        int assets = this.romConfig.installCoreLibraries(this, this.settingsManager, this.gameState);
        if (assets != 0) {
          this.romConfig.loadConfig(this, "classicboy.cfg");
          if (this.prefs.useEmuCoresEnabled) {
            GameLibrary.recreate(this);
          }
        }
      }
    }

    // Runs on every startup, not only after a version change; a positive result forces the same
    // library rebuild when emulator cores are in use.
    int pass = this.romConfig.removeDuplicateExternalCores(this, this.settingsManager, this.gameState);
    if ((this.prefs.useEmuCoresEnabled) && (pass > 0)) {
      GameLibrary.recreate(this);
    }

    this.launchHelper.applyAppDefs(this, this.gameState, this.settingsManager);
    // When findType5 returns something, the splash finishes here without posting startupRunnable,
    // and extractingAssets stays true.
    if (this.launchHelper.findType5() != null) {
      finish();
      return;
    }
    this.readyFlag.ready.set(false);

    // The no-argument Handler binds to the calling thread's Looper, so this method must run on a
    // thread that has one, such as the main thread; the posted work runs only after this method
    // returns.
    Handler handler = new Handler();
    // Reads the flag onCreate stored: a game launch posts with 0 ms delay, a normal launch with
    // 1000 ms.
    if (this.settingsManager.getBooleanPref("app:fastBoot", false))
      handler.postDelayed(this.startupRunnable, 0L);
    else {
      handler.postDelayed(this.startupRunnable, 1000L);
    }

    InstanceHolder.getInstance();
  }

  public final Runnable startupRunnable = new Runnable() {
    @Override
    public void run() {
      GameLibrary library = BaseSplashActivity.this.cheatManager;
      ArrayList<ItemInfo> selectedItems = new ArrayList<>();
      // Only whether any entry is visible matters here; selectedItems is used just for the
      // emptiness test.
      for (ItemInfo item : library.entries) {
        if (item.visible) {
          selectedItems.add(item);
        }
      }
      // With no visible entries, stale pruning follows whether this start came after a version
      // change.
      if (selectedItems.isEmpty()) {
        BaseSplashActivity.this.splashController.task.pruneStale = BaseSplashActivity.this.requestingAppUpdate;
      }

      ExtractFragment f = BaseSplashActivity.this.splashController;
      // If the fragment is detached, getActivity returns null and the task is not started.
      Activity a = f.getActivity();
      if (a != null)
        a.runOnUiThread(new TaskStarter(f));
    }
  };
}

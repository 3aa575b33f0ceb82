/*
 * Runs the app's settings screen: it loads the preference XML, prunes and wires preferences
 * according to device and configuration in configurePreferences, and routes clicks through
 * onPreferenceClick to actions such as clearing temp data, installing plugins and showing the
 * About dialog. Game-data backup runs on a background thread in DataTransferTask: export
 * compresses the game-data folder, while import copies a chosen archive, then collectCoreDirs and
 * showCoreSelectionDialog let the user pick core folders, and onMultiSelect starts extraction. The
 * import state (pendingImportFile, pendingImportList and the view model's artName) is shared
 * across these callbacks and kept across recreation. Changes that need a restart set needsRestart,
 * which finish reports to the caller.
 */
package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;
import com.google.android.gms.common.GoogleApiAvailability;

import app.ui.SettingsDialogListener;
import app.ui.DeviceInfoUtils;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.ImportWarningObserver;
import app.ui.ResetAllCallback;
import app.ui.SettingsConfirmCallback;
import app.ui.SettingsDismissListener;
import app.ui.UsernameInputListener;
import app.cloud.AppContextHolder;
import app.cloud.CloudDefs;
import app.cloud.InstanceHolder;
import app.cloud.TamperCheck;
import app.core.CoreRegistry;
import app.core.RomInfo;
import app.gl.AbiUtils;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.dialog2.MultiSelectListDialog;
import app.files.ConfigFile;
import app.files.FileCallback;
import app.files.PluginFileFilter;
import app.archive.ArchiveExtractor2;
import app.input.controller.ControllerInputListener;
import app.content.item.GameLibrary;
import app.playlist.art.ArtViewModel;
import app.plugin.cloud.S3PluginDownloader;
import app.dialog.BaseActivity;
import app.dialog.ResourceDialogFragment;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;
import app.material.util.MaterialUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;
import com.syrolix.lib_classicboy.preference.PathPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.Locale;

/**
 * Serves as the listener for preference clicks, path picks, confirm and multi-select dialogs, and
 * shared-preference changes, so every callback reads the same fields set up in onCreate.
 */
public class SettingsActivity extends BaseActivity implements Preference.OnPreferenceClickListener, ResourceDialogFragment.ArgsReceiver, PathPreference.PathSelectionListener,
		ActivityDelegate.ConfirmListener, MultiSelectListDialog.MultiSelectListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final int placeholder = 0;
	/**
	 * Set when loaded cores, plugins or restart-level preferences change; finish turns it into
	 * RESULT_OK so the caller knows to reload.
	 */
	public boolean needsRestart = false;
	/**
	 * Taken from the launching intent; when true, configurePreferences removes the data and other
	 * categories from the root screen.
	 */
	public boolean hideCategories;
	/**
	 * Created only when the configuration enables MOGA mode; onPause, onResume and onDestroy
	 * forward lifecycle calls to it when it is non-null.
	 */
	public Controller mGpad = null;
	/**
	 * The About dialog; it is kept so onDestroy can dismiss it if it is still showing.
	 */
	public AlertDialog dialog;
    /**
     * Set only on releases before KitKat, where folder pickers stand in for the document-based
     * export and import actions.
     */
    public PathPreference exportPathPref;
    public PathPreference importPathPref;
    /**
     * The revert action; it is enabled only while the revert archive exists and is switched on
     * after a successful import.
     */
    public Preference revertPref;
    public CoreRegistry coreManager;
    public AppData appEnvironment = null;
    public AppConfig appConfig;
    public AppSettings settingsHelper = null;
	public ArtViewModel viewModel;
	public SharedPreferences prefs;
	/**
	 * Archive path picked through the pre-KitKat path preference; onMultiSelect imports from it
	 * when the document-based flow is not in use.
	 */
	public String pendingImportFile;
	/**
	 * Core folder keys in the same order as the rows of the selection dialog, so row i of the
	 * returned flags maps to entry i.
	 */
	public ArrayList<String> pendingImportList;

	@Override
	public void onPreferencesCreated(Bundle savedInstanceState, String rootKey)
	{
		// The preferences are loaded in onCreate()
	}

	/**
	 * Re-reads the core configuration, rebuilds the game library when it is enabled, and recreates
	 * the settings objects from scratch so later calls see the new cores; used after plugin
	 * install or uninstall.
	 */
	public final void reloadSettings() 
	{
    	coreManager.loadConfig(this, "classicboy.cfg");
		if (appConfig.listGamesLibsEnabled)
			GameLibrary.recreate(this);
    	appEnvironment = new AppData(this);
    	settingsHelper = new AppSettings(this, appEnvironment);
    	needsRestart = true;
	}

	/**
	 * Dispatches on the preference key; keys with no branch fall through, and every click reports
	 * as handled by returning true.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		String key = preference.getKey();
		if (key.equals("actionReloadAssets"))
		{
			// Resetting the stored asset version to 0 and restarting through the splash or entry
			// screen makes the assets load again.
			appEnvironment.appPreferences.edit().putInt("assetVersion", 0).apply();
			MaterialUtils.startSplashOrEntry(this);
			finish();
		}
		else if (key.equals("actionClearTempFiles"))
		{
			// Runs once for each core index; cores with no temp directory, or whose path is not an
			// existing directory, are skipped.
			for (int i = 0; i < coreManager.coreCount; ++i)
			{
				String tempDir = coreManager.getCoreTempDirectory(this, i);
				if (tempDir != null)
				{
					File d = new File(tempDir);
					if (d.exists() && d.isDirectory())
					{
						// The native call runs on the directory before its children are deleted
						// one by one in Java.
						EmuFunctionJni.CB4F6699FDC83ED344FB01B81733EA0424(tempDir, true);
						String[] files = d.list();
						if (files != null)
						{
							// Deletes the directory's contents but leaves the directory itself in
							// place.
							for (String file : files)
								FileUtil.deleteRecursive(new File(d, file));
						}
						coreManager.clearCoreBiosAndCheats(this, i);
					}
				}
			}
			// Once the files are gone, the saved state and ROM folder are reloaded and the URI and
			// ROM caches cleared, so nothing still points at removed temp files.
			AppData.loadSavedState(this);
			AppData.loadRomsDir(this);
			coreManager.clearUriCaches(this);
			coreManager.clearRomCaches(this);
			Messages.showToast(this, getString(R.string.toast_cleanTempDone));
		}
		else if (key.equals("actionUserName"))
		{
			CharSequence title = getText(R.string.actionUserNamePrefs_title);
			final String defValue = getString(R.string.actionUserNameDefault_summary);
			String currentValue = settingsHelper.getUserName();
			// The input dialog is seeded with the current name; UsernameInputListener receives the
			// entry along with the old value and the default summary text.
			DialogUtils.showTextInput(this, title, null, currentValue, 1, false,
					new UsernameInputListener(this, currentValue, preference, defValue));
		}
		else if (key.equals("actionResetUserPrefs"))
		{
			String msg = getString(R.string.actionResetModulePrefs_popupMessage,
					getString(R.string.moduleName_app_title));
			DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title), msg,
					new ResetAllCallback(this));
		}
		else if (key.equals("actionHelp"))
		{
			DialogUtils.showHelp(this, appEnvironment, settingsHelper);
		}
		else if (key.equals("actionAbout"))
		{
			final String title = getString(R.string.actionAbout_title);
	        final String version = getString(R.string.actionAbout_version);
	        String changelog = getString(R.string.actionAbout_changelog);
			String message = getString(R.string.actionAbout_message);
			// The extra diagnostic block below is added only when the stored user name equals the
			// value returned by AppData.randomKey().
			String userName = AppData.randomKey();
			String verstr = new StringBuilder().append(EmulatorApp.defaultTag).append("\n\n").append(getString(R.string.actionAbout_verinfo, appEnvironment.versionName,
					appEnvironment.versionCode, coreManager.assetsVersion)).toString();
			if (userName != null && settingsHelper.getUserName().equals(userName))
			{
				verstr += "\n\nApp Market: " + getPackageManager().getInstallerPackageName(getPackageName());
				verstr += "\nApp ID: " + EmulatorApp.dataDirPath;
				verstr += "\nApp Build: 20211024-10:20:58";
				verstr += "\nApp SM: " + AppData.getSignatureHash(this);
				verstr += "\nApp SS: " + AppData.getApkSignatureSha(this);
				String dexc = null;
				try
				{
					String dexpath = this.getPackageCodePath();
					// Reads the installed package as a zip and appends the CRC of each present
					// classes*.dex entry in hex; the second and third entries are optional.
					ZipFile zf = new ZipFile(dexpath);
					long dexCrc = zf.getEntry("classes.dex").getCrc();
					Long.toHexString(dexCrc);
					dexc = "\nDEXC1 : " + Long.toHexString(dexCrc);
					ZipEntry dex = zf.getEntry("classes2.dex");
					if (dex != null)
					{
						dexCrc = dex.getCrc();
						Long.toHexString(dexCrc);
						dexc += "\nDEXC2 : " + Long.toHexString(dexCrc);
					}
					dex = zf.getEntry("classes3.dex");
					if (dex != null)
					{
						dexCrc = dex.getCrc();
						Long.toHexString(dexCrc);
						dexc += "\nDEXC3 : " + Long.toHexString(dexCrc);
					}
					zf.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				String GOOG = "\nApp Google: ";
				// A result of 0 is the Play services success code, so the line reads true only
				// when the services are available.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0)
					GOOG += "true";
				else
					GOOG += "false";
				verstr += GOOG;
				verstr += dexc;
				String D = "";
				if (TamperCheck.getInstance().checked)
				{
					D += "\nD-D : " + TamperCheck.getInstance().tampered;
				}
				InstanceHolder.getInstance().getClass();
				AppContextHolder.getInstance(this).getClass();
				// Each definition that CloudDefs holds adds a numbered line; absent ones add
				// nothing.
				CloudDefs def = CloudDefs.getInstance(this);
				if (def.marketDef != null)
				{
					D += "\nDef0 : true";
				}
				if (def.idDef != null)
				{
					D += "\nDef1: true";
				}
				if (def.timeDef != null)
				{
					D += "\nDef2: true";
				}
				if (def.sig0Def != null)
				{
					D += "\nDef3: true";
				}
				if (def.sig1Def != null)
				{
					D += "\nDef4: true";
				}
				if (def.googleDef != null)
				{
					D += "\nDef5: true";
				}
				if (def.dex1Def != null)
				{
					D += "\nDef6: true";
				}
				if (def.dex2Def != null)
				{
					D += "\nDef7: true";
				}
				if (def.dex3Def != null)
				{
					D += "\nDef8: true";
				}
				verstr += D;
				String engverstr = "\n\nNative Engine Info:"
						+ EmuFunctionJni.CBF405070E66047F70DFDC61F282A47564("classicboy");
				verstr += engverstr;
				verstr += "\n\n" + DeviceInfoUtils.buildDeviceReport();
			}
			// One listener serves both the version and the changelog buttons and receives the
			// built version text; the negative button is cleared.
			SettingsDialogListener clickListener = new SettingsDialogListener(this, version, verstr);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton(null, null);
			builder.setNeutralButton(version, clickListener);
			builder.setPositiveButton(changelog, clickListener);
			dialog = builder.create();
			dialog.setOnDismissListener(new SettingsDismissListener(this));
			dialog.show();
		}
		else if (key.equals("actionStateReversePrefs"))
		{
			EmuFunctionJni.CB08169958E548252C9B16B4729713366D();
		}
		else if (key.equals("actionBrowser"))
		{
			Intent intent = new Intent(this, BrowserActivity.class);
			startActivity(intent);
		}
		else if (key.equals("actionPluginInstall"))
		{
			String chooserTitle = getString(R.string.menuItem_install);
			File rootFolder = new File(appEnvironment.dataParentPath);
			PluginFileFilter filter = new PluginFileFilter();
			// Lets the user choose a plugin file under the data parent folder; the callback
			// receives each chosen file.
			FileUtil.forEachFile(this, rootFolder, chooserTitle, filter,
					new FileCallback()
					{
						@Override
						public void onFileFound(File file)
						{
							EmuCloudActivity.PluginInstallTask task = null;
							boolean installFullVer = Extractor.checkFullVersionState();
							S3PluginDownloader pluginManager = new S3PluginDownloader(SettingsActivity.this, settingsHelper, appEnvironment, installFullVer);
							// The install runs as an AsyncTask; when it finishes, reloadSettings
							// picks up the new core list and marks the activity for restart.
							task = new EmuCloudActivity.PluginInstallTask(SettingsActivity.this, pluginManager, file, false, new EmuCloudActivity.InstallCallback() {
								@Override
								public void onInstallFinished(File file, int resultCode)
								{
									reloadSettings();
								}
							});
							try
							{
								// AsyncTask.execute throws IllegalStateException if the task is
								// already running or finished; the error is only logged here.
								task.execute(new Integer[]{0});
							}
							catch (IllegalStateException e)
							{
								Log.e("APP_JAVA", "[PluginInstallation] IllegalStateException !");
							}
						}
					});
		}
		else if (key.equals("actionPluginUninstall"))
		{
			// With no plugin cores installed, a toast is shown instead of opening the uninstall
			// screen.
			if (coreManager.pluginCoreCount == 0)
				Messages.showToast(SettingsActivity.this,
						getString(R.string.toast_noPluginFound));
			else
			{
				Intent intent = new Intent(this, EmuCloudDelActivity.class);
	        	boolean installFullVer = Extractor.checkFullVersionState();
	        	intent.putExtra(ExtraKeys.appVerStateKey, installFullVer);
				// Request code 4096 is matched in onActivityResult, which reloads settings when
				// the uninstall screen returns RESULT_OK.
				startActivityForResult(intent, 4096);
			}
		}
		else if (key.equals("screenInput"))
		{
			Intent intent = new Intent(this, SettingsInputActivity.class);
			startActivity(intent);
		}
		else if (key.equals("actionGameDataExport"))
		{
			// The system create-document picker suggests the timestamped name; the chosen URI
			// comes back under request code 1006.
			final String defFileName = buildExportFileName();
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_TITLE, defFileName);
			startActivityForResult(intent, 1006);
		}
		else if (key.equals("actionGameDataImport"))
		{
			// Opens a single zip through the document picker under request code 1005; when no app
			// can handle the intent, a toast appears instead.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			if(intent.resolveActivity(getPackageManager()) != null)
				startActivityForResult(Intent.createChooser(intent, getString(R.string.dialogSelectFile_title)), 1005);
			else Messages.showToast(this, getString(R.string.toast_message_NoFileManagerFound));
		}
		else if (key.equals("actionGameDataRevert"))
		{
			// Confirms only when the revert archive exists; a click with no archive does nothing.
			final File gameDataRevertFile = AppData.getGameDataZip(this);
			if (gameDataRevertFile != null && gameDataRevertFile.exists())
			{
				DialogUtils.showConfirmDialog(this,
						getString(R.string.confirm_title),
						getString(R.string.confirm_gameDataRevertWarning),
						new SettingsConfirmCallback(this, gameDataRevertFile));
			}
		}
		return true;
	}

	/**
	 * The preference listener is removed here and added again in onResume, so changes are watched
	 * only while the screen is in the foreground.
	 */
	@Override
    public void onPause()
    {
    	super.onPause();
    	if (mGpad != null)
    		mGpad.onPause();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Refreshes the audio sub-preferences' enabled state before listening again, catching
		// changes made while paused.
		applyAudioSettings(settingsHelper);
        sp.registerOnSharedPreferenceChangeListener(this);
        if (mGpad != null)
        	mGpad.onResume();
    }
	
	/**
	 * Works on each sub-screen independently: every block checks that its screen is present, so
	 * the same method serves the root and nested screens. It reads appConfig, appEnvironment and
	 * settingsHelper, so these must be set before it runs.
	 */
	@Override
	public void configurePreferences(String screenName)
	{
		PreferenceScreen root = (PreferenceScreen) preferenceScreen.findPreference("screenRoot");
		if (root != null)
		{
			Preference screenInput = preferenceScreen.findPreference("screenInput");
			if (screenInput != null)
				screenInput.setOnPreferenceClickListener(this);
	        Preference actName = preferenceScreen.findPreference("actionUserName");
	        if (actName != null)
				actName.setOnPreferenceClickListener(this);
	        Preference actResetModulePrefs = preferenceScreen.findPreference("actionResetUserPrefs");
	        if (actResetModulePrefs != null)
				actResetModulePrefs.setOnPreferenceClickListener(this);
			Preference actHelp = preferenceScreen.findPreference("actionHelp");
			if (actHelp != null)
				actHelp.setOnPreferenceClickListener(this);
			Preference actAbout = preferenceScreen.findPreference("actionAbout");
			if (actAbout != null)
				actAbout.setOnPreferenceClickListener(this);
			Preference actionStateRevPrefs = preferenceScreen.findPreference("actionStateReversePrefs");
			if (actionStateRevPrefs != null)
				actionStateRevPrefs.setOnPreferenceClickListener(this);
			Preference categoryOther = preferenceScreen.findPreference("categoryOther");
			if (categoryOther != null)
				categoryOther.setOnPreferenceClickListener(this);
			if (EmulatorApp.debugMode)
			{
				DeviceInfoUtils.removeFromGroup(this, "categoryOther", "actionHelp");
				DeviceInfoUtils.removeFromGroup(this, "categoryOther", "actionAbout");
			}
			// Removes preferences that do not apply to this configuration, Android version or
			// storage mode rather than disabling them.
			if (!appConfig.scopedStorageEnabled)
				DeviceInfoUtils.removeFromGroup(this, "categoryData", "gameDataLocation");
			if (appConfig.netInstallDisabled)
				DeviceInfoUtils.removeFromGroup(this, "categoryData", "screenPluginManager");
			if (!appEnvironment.isLegacyStorage())
				DeviceInfoUtils.removeFromGroup(this, "categoryData", "screenFileManager");
			if (!AppData.isJellyBeanMr1OrLater)
				DeviceInfoUtils.removeFromGroup(this, "categoryOther", "localeOverride");
			else
			{
				ListPreference localePreference = (ListPreference)preferenceScreen.findPreference("localeOverride");
				if (localePreference != null)
				{
					// The locale list's values and labels both come from AppSettings, so the two
					// arrays must stay parallel.
					localePreference.setEntryValues(settingsHelper.localeValues);
					localePreference.setEntries(settingsHelper.localeDisplayNames);
				}
			}
			// Exactly one audio entry remains in the hardware category: without the audio settings
			// permission the whole audio screen goes, otherwise the low-latency switch goes.
			if (!appEnvironment.hasAudioSettingsPermission)
				DeviceInfoUtils.removeFromGroup(this, "categoryHardware", "screenAudio");
			else
			{
				DeviceInfoUtils.removeFromGroup(this, "categoryHardware", "audioLowLatency");
			}
			// The state-reverse action is shown only when the user name matches, the same gate the
			// About diagnostics use.
			if (!settingsHelper.isUserNameMatched())
				DeviceInfoUtils.removeFromGroup(this, "categoryOther", "actionStateReversePrefs");
		}
		Preference root2 = preferenceScreen.findPreference("screenVideo");
    	if (root2 != null)
		{
			if (settingsHelper.isTelevision)
			{
				DeviceInfoUtils.removeFromGroup(this, "screenVideo", "videoOrientationSet");
				DeviceInfoUtils.removeFromGroup(this, "screenVideo", "videoPosition");
			}
			if (!settingsHelper.immersiveEnabled)
				DeviceInfoUtils.removeFromGroup(this, "screenVideo", "videoActionBarTransparency");
			if (!AppData.isKitKatOrLater)
				DeviceInfoUtils.removeFromGroup(this, "screenVideo", "videoImmersiveMode");
		}
		Preference root4 = preferenceScreen.findPreference("screenAudio");
    	if (root4 != null)
		{
			Preference ge = preferenceScreen.findPreference("gameAudioEnabled");
			if (ge != null)
				ge.setOnPreferenceClickListener(this);
        	DeviceInfoUtils.removeFromGroup(this, "screenAudio", "audioLowLatency");
		}
		Preference root5 = preferenceScreen.findPreference("screenGameDataManager");
    	if (root5 != null)
		{
			// On KitKat and later the document-based export and import actions replace the folder
			// pickers; older releases keep the PathPreferences and drop those actions.
			if (AppData.isKitKatOrLater)
			{
				DeviceInfoUtils.removeFromGroup(this, "screenGameDataManager", "pathGameDataExport");
				DeviceInfoUtils.removeFromGroup(this, "screenGameDataManager", "pathGameDataImport");
				Preference actionGameDataExport = preferenceScreen.findPreference("actionGameDataExport");
				if (actionGameDataExport != null)
					actionGameDataExport.setOnPreferenceClickListener(this);
				Preference actionGameDataImport = preferenceScreen.findPreference("actionGameDataImport");
				if (actionGameDataImport != null)
					actionGameDataImport.setOnPreferenceClickListener(this);
			}
			else
			{
				DeviceInfoUtils.removeFromGroup(this, "screenGameDataManager", "actionGameDataExport");
				DeviceInfoUtils.removeFromGroup(this, "screenGameDataManager", "actionGameDataImport");
				exportPathPref = (PathPreference)preferenceScreen.findPreference("pathGameDataExport");
				if (exportPathPref != null)
					exportPathPref.attach(this, settingsHelper);
				importPathPref = (PathPreference)preferenceScreen.findPreference("pathGameDataImport");
				if (importPathPref != null)
				{
					importPathPref.attach(this, settingsHelper);
					// The import picker skips its extract confirmation because onPathSelected
					// shows its own warning before importing.
					importPathPref.skipExtractConfirm = true;
				}
			}
			revertPref = preferenceScreen.findPreference("actionGameDataRevert");
			if (revertPref != null)
			{
				revertPref.setOnPreferenceClickListener(this);
				// Enables the revert action to match whether the revert archive is present on disk
				// at setup time.
				File revFile = AppData.getGameDataZip(this);
				if (revFile != null && revFile.exists())
					revertPref.setEnabled(true);
				else
					revertPref.setEnabled(false);
			}
			Preference actClearTemp = preferenceScreen.findPreference("actionClearTempFiles");
			if (actClearTemp != null)
				actClearTemp.setOnPreferenceClickListener(this);
		}
		Preference root7 = preferenceScreen.findPreference("screenFileManager");
    	if (root7 != null)
		{
			Preference actReloadAssets = preferenceScreen.findPreference("actionReloadAssets");
			if (actReloadAssets != null)
				actReloadAssets.setOnPreferenceClickListener(this);
			Preference actBrowser = preferenceScreen.findPreference("actionBrowser");
			if (actBrowser != null)
				actBrowser.setOnPreferenceClickListener(this);
		}
    	Preference root6 = preferenceScreen.findPreference("screenPluginManager");
    	if (root6 != null)
		{
    		Preference actInstall = preferenceScreen.findPreference("actionPluginInstall");
        	if (actInstall != null)
				actInstall.setOnPreferenceClickListener(this);
        	Preference actUninstall = preferenceScreen.findPreference("actionPluginUninstall");
        	if (actUninstall != null)
				actUninstall.setOnPreferenceClickListener(this);
		}
		Preference actName = preferenceScreen.findPreference("actionUserName");
		if (actName != null)
		{
			String nullString = getString(R.string.actionUserNameDefault_summary);
			String currentName = settingsHelper.getUserName();
			// Shows the stored name as the summary, or the default text when the name is null or
			// empty.
			actName.setSummary(currentName != null && !TextUtils.isEmpty(currentName) ? currentName : nullString);
		}
		// When hideCategories is set, the data and other categories are removed after all wiring
		// above has run.
		if (root != null && hideCategories)
		{
			PreferenceCategory dataCategory = (PreferenceCategory)preferenceScreen.findPreference("categoryData");
			if (dataCategory != null)
			{
				root.removePreference(dataCategory);
			}
			PreferenceCategory otherCategory = (PreferenceCategory)preferenceScreen.findPreference("categoryOther");
			if (otherCategory != null)
			{
				root.removePreference(otherCategory);
			}
		}
	}

    /**
     * Each of the four channel and reverb preferences is enabled only while game audio is on.
     */
    @TargetApi(9)
    public final void applyAudioSettings(AppSettings settings)
    {
		DeviceInfoUtils.updatePreferenceState(this, "chanVolAdjustable", settings.gameAudioEnabled);
		DeviceInfoUtils.updatePreferenceState(this, "chan1VolScale", settings.gameAudioEnabled);
		DeviceInfoUtils.updatePreferenceState(this, "chan2VolScale", settings.gameAudioEnabled);
		DeviceInfoUtils.updatePreferenceState(this, "audioReverbEnabled", settings.gameAudioEnabled);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Navigation mode and locale take effect only after a full restart, so the task is
		// finished and the entry screen started again.
		if (key.equals("navigationMode") || key.equals("localeOverride"))
		{
			needsRestart = true;
			finishAffinity();
	        MaterialUtils.startSplashOrEntry(this);
		}
		else if (key.equals("gameDataLocation"))
        {
			prefs.getString("gameDataLocation", "external");
        }
		else applyAudioSettings(settingsHelper = new AppSettings(this, appEnvironment));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 4096 is the plugin uninstall screen, 1006 the export document and 1005
        // the import document; non-OK results are ignored.
        if (requestCode == 4096 && resultCode == RESULT_OK)
        {
        	reloadSettings();
        }
		else if (requestCode == 1006 && resultCode == RESULT_OK)
		{
			Uri uri = data.getData();
			// TASK_EXPORT2 writes the archive to the URI that the create-document picker returned.
			new DataTransferTask(DataTransferTask.TASK_EXPORT2, uri.toString(), null).execute();
		}
		else if (requestCode == 1005 && resultCode == RESULT_OK)
		{
			Uri uri = data.getData();
			// TASK_IMPORT2 only copies the picked document into the temp zip; core selection and
			// extraction come later.
			new DataTransferTask(DataTransferTask.TASK_IMPORT2, uri.toString(), null).execute();
		}
    }

    /**
     * Removes the temp zip that the document-based export and import write to the cache folder; it
     * is called on every cancel or failure path of the import flow.
     */
    public final void deleteTempArchive()
	{
		String cacheDir = AppData.getTempDir(this);
		if (cacheDir != null)
		{
			String tempBackupFileName = cacheDir + File.separator + "game_data_temp.zip";
			File tempBackupFile = new File(tempBackupFileName);
			if (tempBackupFile.exists())
				tempBackupFile.delete();
		}
	}

	@Override
	public void onPathSelected(String key, final String path, boolean isConfirmed)
	{
		// Export needs a confirmed, existing directory; the user then names the archive, and
		// ".zip" is appended, so the path "/sdcard/Backup" with the name "x" writes
		// "/sdcard/Backup/x.zip".
		if(key.equals("pathGameDataExport"))
		{
			if (isConfirmed)
			{
				final File dir= new File(path);
				if (dir.exists() && dir.isDirectory())
				{
					final String defaultName = buildExportFileName();
					DialogUtils.showTextInput(this,
							getString(R.string.gameDataExport_title),
							getString(R.string.gameDataArchiveName_title),
							defaultName, 1, true,
							new DialogUtils.TextInputCallback() {
								@Override
								public void onInput(CharSequence inputText, int which)
								{
									// Cancelling or leaving the name empty starts no task.
									if (which == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(inputText))
									{
										String outputFile = path + "/" + inputText + ".zip";
										new DataTransferTask(DataTransferTask.TASK_EXPORT, outputFile, null).execute();
									}
								}
							});
				}
			}
		}
		else if (key.equals("pathGameDataImport"))
		{
			if (isConfirmed && path != null)
			{
				final File importFile = new File(path);
				// The picked file must exist and end in ".zip" (checked case-insensitively with
				// Locale.US); otherwise only a warning is logged.
				if (importFile.exists() && importFile.getName().toLowerCase(Locale.US).endsWith(".zip"))
				{
					// Remembered here so onMultiSelect can use this path on releases where the
					// document-based flow is not in use.
					pendingImportFile = path;
					DialogUtils.showConfirmDialog(this,
							getString(R.string.confirm_title),
							getString(R.string.confirm_gameDataImportWarning),
							new DialogUtils.ButtonCallback() {
								@Override
								public void onButtonClicked(int which)
								{
									if (which == DialogInterface.BUTTON_POSITIVE)
									{
										importGameData(importFile);
									}
									else Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationCancelled));
								}
							});
				}
				else Logger.log("CBLOG_WARNING", "Game data archive [" + path + "] error!");
			}
		}
	}

	@Override
	public void finish()
	{
		// The result intent carries no extras; only the result code tells the caller whether a
		// restart is needed.
		Intent data = new Intent();
		if (needsRestart)
			setResult(RESULT_OK, data);
		else setResult(RESULT_CANCELED, data);
		super.finish();
	}

	@Override
	public void attachBaseContext(Context base)
	{
		// Wraps the base context before any resources are read, so the locale override applies to
		// this activity's strings.
		if (LocaleWrapper.isEnabled())
			super.attachBaseContext(LocaleWrapper.wrap(base));
		else super.attachBaseContext(base);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate runs, ahead of the superclass setup.
		settingsMode = true;

		super.onCreate(savedInstanceState);

		appConfig = AppConfig.getInstance();
		coreManager = CoreRegistry.getInstance();

		if (appConfig.mogaAModeEnabled)
		{
			mGpad = Controller.getInstance(this);
			FileUtil.rebindMogaController(mGpad, this);
			// The listener is created with the controller and its reference is not kept here.
			new ControllerInputListener(null, mGpad);
		}
		needsRestart = false;
        Intent incomeIntent = getIntent();
        // appEnvironment and settingsHelper are created before loadPreferences because the
        // preference setup reads them.
        hideCategories = incomeIntent.getBooleanExtra(ExtraKeys.coreIsSettingsHackKey, false);
		appEnvironment = new AppData(this);
        settingsHelper = new AppSettings(this, appEnvironment);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

		loadPreferences(null, R.xml.preferences_settings);

		if (savedInstanceState != null)
		{
			// Restores a pending import after recreation; if no list was saved, both fields are
			// reset so the state never pairs a file with a missing list.
			pendingImportList = savedInstanceState.getStringArrayList("KEY_DATA_IMPORT_LIST");
			pendingImportFile = savedInstanceState.getString("KEY_DATA_IMPORT_FILE");
		}

		if (pendingImportList == null)
		{
			pendingImportList = new ArrayList<>();
			pendingImportFile = null;
		}

		// Look up the view model in the activity's store, creating it with the default factory if missing
		ViewModel model = new ViewModelProvider(this).get(ArtViewModel.class);
		viewModel = (ArtViewModel) model;
		// The observer watches artName, which TASK_IMPORT2 posts with the temp archive path after
		// a document import has been copied.
		viewModel.artName.observe(this, new ImportWarningObserver(this));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves only when an import is pending, so a plain rotation without one stores nothing.
		if (pendingImportFile != null || (pendingImportList != null && !pendingImportList.isEmpty()))
		{
			outState.putStringArrayList("KEY_DATA_IMPORT_LIST", pendingImportList);
			outState.putString("KEY_DATA_IMPORT_FILE", pendingImportFile);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy()
	{
		// Dismisses the About dialog and any dialogs tracked by DialogUtils so none of them
		// outlive the activity.
		if (dialog != null)
			dialog.dismiss();

		DialogUtils.dismissAll();

		if (mGpad != null)
			mGpad.exit();

    	super.onDestroy();
	}

	/**
	 * Reads the archive's core list, closes the zip before any dialog appears, then goes straight
	 * to core selection, or first shows the ABI warning when collectCoreDirs recorded one. An
	 * empty map returns with no message.
	 */
	public final void importGameData(final File gameDataImportFile)
	{
		try
		{
			final ZipFile zip = new ZipFile(gameDataImportFile);
			final Map<String, List<String>> entries;
			try
			{
				entries = collectCoreDirs(zip);
			}
			finally
			{
				zip.close();
			}
			if (entries.isEmpty())
				return;
			if (ErrorHolder.hasError())
			{
				DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title), ErrorHolder.message, new DialogUtils.ButtonCallback() {
					@Override
					public void onButtonClicked(int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
							showCoreSelectionDialog(entries);
						else { deleteTempArchive(); Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationCancelled)); }
					}
				});
				return;
			}
			showCoreSelectionDialog(entries);
			return;
		}
		catch (ZipException e)
		{
			Logger.log("CBLOG_ERROR", "ZipException in method unzipAll");
		}
		catch (IOException e)
		{
			Logger.log("CBLOG_ERROR", "IOException in method unzipAll");
		}
		catch (Exception e)
		{
			Logger.log("CBLOG_ERROR", "Unzip error");
		}
		// Reached only through one of the exceptions, since every successful path returns earlier.
		deleteTempArchive();
		Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationFailed));
	}

	/**
	 * Builds a name from the current local time: a fixed prefix, then the four-digit year,
	 * two-digit month and day, 24-hour-clock hour and minute, all joined by underscores, with no
	 * extension.
	 */
	public final String buildExportFileName()
	{
		long t = System.currentTimeMillis();
		Date date = new Date(t);
		String day = (String) DateFormat.format("dd", date);
		String month = (String) DateFormat.format("MM", date);
		String year = (String) DateFormat.format("yyyy", date);
		String hour = (String) DateFormat.format("kk", date);
		String minute = (String) DateFormat.format("mm", date);
		StringBuilder builder = new StringBuilder("ClassicBoy_");
		builder.append(year).append("_").append(month).append("_");
		builder.append(day).append("_").append(hour).append("_");
		builder.append(minute);
		return builder.toString();
	}

	/**
	 * Builds the core-dir to display-name map for the import dialog from the archive's
	 * cores_info.cfg, and sets ErrorHolder.message on an ABI mismatch.
	 */
	public final Map<String, List<String>> collectCoreDirs(ZipFile zip)
	{
		// A LinkedHashMap keeps the core folders in insertion order, which showCoreSelectionDialog
		// relies on to line up dialog rows with pendingImportList.
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		// Cleared on each call so a warning from an earlier archive cannot carry over.
		ErrorHolder.message = null;
		Enumeration<? extends ZipEntry> zipEntries = zip.entries();
		ZipEntry config = null;
		// Stops at the first file entry whose base name is cores_info.cfg, at any depth in the
		// archive.
		while (zipEntries.hasMoreElements())
		{
			ZipEntry entry = zipEntries.nextElement();
			if(entry != null && !entry.isDirectory())
			{
				String name = Utility.getFileName2(entry.toString());
				if (name.equals("cores_info.cfg"))
				{
					config = entry;
					break;
				}
			}
		}
		File cacheDir = new File(AppData.getTempDir(this) + "/cores_info.cfg");
		String cfg = null;
		if (config != null)
		{
			cfg = config.toString();
		}
		if (cfg != null)
		{
			// Writes the entry into the temp folder; the returned path, or null on failure,
			// decides whether the config is parsed.
			cfg = Utility.extractZipEntry(zip, config, cacheDir);
		}

		if (cfg != null)
		{
			ConfigFile cfgFile = new ConfigFile(cfg);
			String cores = cfgFile.getValue("INFO", "cores");
			int cfgABI = Utility.getAbiBits(cfgFile.getValue("INFO", "ABI"));
			int curABI = Utility.getAbiBits(AbiUtils.getAbi());
			// Compares the word size derived from the archive's recorded ABI with the device's; on
			// a mismatch only a warning is stored, and the import can still go ahead.
			if (cfgABI != curABI)
			{
				Logger.log("CBLOG_WARNING", "Warning: ABI is not matched!");
				ErrorHolder.message = getString(R.string.confirm_gameDataImportCpuWarning, new Object[]{cfgABI, curABI});
			}
			if (cores != null)
			{
				// Cores that share a core_dir merge into one entry: cores "a,b" that both name dir
				// "X" give {"X": [name of a, name of b]}. Cores not found in the registry still
				// add their folder, but with an empty name list.
				String[] coreArray = cores.split(",");
				for (String c : coreArray)
				{
					String dir = cfgFile.getValue(c, "core_dir");
					List<String> list = result.get(dir);
					if (list == null)
						list = new ArrayList<String>();
					RomInfo codeInfo = coreManager.findCore(c);
					if (codeInfo != null)
						list.add(settingsHelper.getLocalizedString(codeInfo.getDisplayName()));
					result.put(dir, list);
				}
			}
		}
		// Without a usable config or core list, every registered core is offered, keyed by its
		// checksum field.
		if (result.isEmpty())
		{
			for (RomInfo info : coreManager.cores)
			{
				String dir = info.checksum;
				List<String> list = result.get(dir);
				if (list == null)
					list = new ArrayList<String>();
				list.add(settingsHelper.getLocalizedString(info.getDisplayName()));
				result.put(dir, list);
			}
		}
		return result;
	}

	/**
	 * Each row shows the folder key, followed by the core names in parentheses when there are any,
	 * such as "X ( name A, name B )"; pendingImportList is rebuilt in the same order.
	 */
	public final void showCoreSelectionDialog(Map<String, List<String>> coreSet)
	{
		String message = getString(R.string.gameDataImportSelect);
		int itemCount = coreSet.size();
		String[] items = new String[itemCount];
		int i = 0;
		pendingImportList.clear();
		for (String key : coreSet.keySet())
		{
			String item = key;
			if (!coreSet.get(key).isEmpty())
				item = item + " ( " + TextUtils.join(", ", coreSet.get(key)) + " )";
			items[i++] = item;
			pendingImportList.add(key);
		}
		// Default check states are built by StringUtil helpers from the item count.
		boolean defValues[] = StringUtil.parseFlags(StringUtil.joinIndices(itemCount, "~"), "~", itemCount);
		MultiSelectListDialog dialog = MultiSelectListDialog.newInstance(
				1, message, items, defValues);
		// Request code 1 is matched in onMultiSelect.
		dialog.show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
	}

	@Override
	public void onMultiSelect(int requestCode, boolean[] flags, int which)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// The flags must line up with pendingImportList one to one; otherwise the
					// import stops and the temp archive is removed.
					if (pendingImportList.isEmpty() || pendingImportList.size() != flags.length)
					{
						Logger.log("CBLOG_ERROR", "import cores dir list error!");
						Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationFailed, new Object[0]));
						deleteTempArchive();
						return;
					}
					final List<String> selectedCores = new ArrayList<String>();
					for (int i = 0; i < flags.length; ++i)
					{
						if (flags[i])
							selectedCores.add(pendingImportList.get(i));
					}
					// Confirming with nothing checked counts as a failure and clears the temp
					// archive.
					if (selectedCores.isEmpty())
					{
						Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationFailed, new Object[0]));
						deleteTempArchive();
						return;
					}
					// On KitKat and later the archive is the temp copy whose path is in artName;
					// on older releases it is the file chosen through the path preference.
					String importFile = AppData.isKitKatOrLater ? viewModel.artName.getValue() : pendingImportFile;
					new DataTransferTask(DataTransferTask.TASK_IMPORT, importFile, selectedCores).execute();
				}
				else deleteTempArchive();
				break;
			}
		}
	}

	@Override
	public void onConfirmResult(int requestCode, int which)
	{
		switch (requestCode)
		{
			// Request code 2: confirming imports the archive at the path in artName when that file
			// still exists, and declining drops the temp archive.
			case 2:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					String path = viewModel.artName.getValue();
					if (path != null)
					{
						File importFile = new File(path);
						if (importFile.exists())
							importGameData(importFile);
					}
				}
				else
				{
					deleteTempArchive();
					Messages.showToast(SettingsActivity.this, getString(R.string.toast_operationCancelled));
				}
		}
	}

	/**
	 * Runs one of five modes off the main thread and returns a status code, where 0 means success;
	 * onPreExecute and onPostExecute handle the progress dialog, screen orientation and result
	 * toasts on the main thread.
	 */
	public class DataTransferTask extends AsyncTask<Void, String, Integer>
	{
		public ProgressDialog progressDialog;
		public static final int TASK_EXPORT = 0;
		public static final int TASK_IMPORT = 1;
		public static final int TASK_EXPORT2 = 2;
		public static final int TASK_IMPORT2 = 3;
		public static final int TASK_REVERT = 5;
		/**
		 * Depending on mode, either a filesystem path or a content URI string.
		 */
		public volatile String filePath;
		/**
		 * Core folder names chosen for TASK_IMPORT; the other modes pass null.
		 */
		public volatile List<String> selectedCores;

		public int taskMode;

		public DataTransferTask(int mode, String path, List<String> list)
		{
			taskMode = mode;
			filePath = path;
			selectedCores = list;
		}

		@Override
		public Integer doInBackground(Void... params)
		{
			if (taskMode == TASK_EXPORT)
			{
				// Compresses the whole game-data folder to the user-named zip path.
				String gameDataPath = AppData.getGameDataBase(SettingsActivity.this);
				int result = ArchiveExtractor2.compress(SettingsActivity.this, gameDataPath, filePath);
				return result;
			}
			else if (taskMode == TASK_IMPORT)
			{
				// The current game data is archived to the revert file before the import
				File revFile = AppData.getGameDataZip(SettingsActivity.this);
				// Starts at -1 so a missing revert file, or a failed backup, stops the import
				// before anything is overwritten.
				int status = -1;
				if (revFile != null)
				{
					String gameDataPath = AppData.getGameDataBase(SettingsActivity.this);
					status = ArchiveExtractor2.compress(SettingsActivity.this, gameDataPath, revFile.getAbsolutePath());
				}
				if (status == 0)
				{
					ArchiveInfo info = ArchiveExtractor2.listArchive(SettingsActivity.this, filePath);
					if (info != null)
					{
						for (ArchiveInfo.ArchiveItem item : info.getItemList())
						{
							// Only items whose flags equal 1 are checked; the rest are left as
							// listed.
							if (item.flags == 1)
							{
								// The path below the archive's top folder (the game-data folder's
								// name), so "cores/NES/saves/a.sav" gives core dir "NES".
								String name = item.name.substring(item.name.indexOf("/") + 1);
								String coreDir = "";
								try
								{
									int sepIndex = name.indexOf("/");
									if (sepIndex >= 0)
										coreDir = name.substring(0, sepIndex);
								}
								catch (NullPointerException p)
								{

								}
								catch (IndexOutOfBoundsException p)
								{

								}
								// Marks an item for extraction when its core folder is among the
								// user's choices; names without a second slash give an empty core
								// folder and match only an empty choice.
								if (selectedCores.contains(coreDir))
									item.selected = true;
							}
						}
					}
					// Extracts into the parent of the game-data folder, because the archive's
					// entries start with that folder's own name.
					File unzipRoot = new File(AppData.getGameDataBase(SettingsActivity.this)).getParentFile();
					status = ArchiveExtractor2.extract(SettingsActivity.this, filePath, unzipRoot.getAbsolutePath(), info, true, 0);
				}
				return status;
			}
			else if (taskMode == TASK_EXPORT2)
			{
				String cacheDir = AppData.getTempDir(SettingsActivity.this);
				if (cacheDir == null)
				{
					Logger.log("CBLOG_ERROR", "Get cache temp dir failed!");
					// 1000 means no temp folder was available.
					return 1000;
				}
				String tempBackupFileName = cacheDir + File.separator + "game_data_temp.zip";
				File tempBackupFile = new File(tempBackupFileName);
				String gameDataPath = AppData.getGameDataBase(SettingsActivity.this);
				int status = ArchiveExtractor2.compress(SettingsActivity.this, gameDataPath, tempBackupFileName);
				// A non-zero status, a missing file or an empty file all count as a failed
				// archive; the partial file is deleted and the status returned.
				if (status != 0 || !tempBackupFile.exists() || tempBackupFile.length() == 0)
				{
					Logger.log("CBLOG_ERROR", "Game data archived failed, error = " + status);
					tempBackupFile.delete();
					return status;
				}
				Uri uri = Uri.parse(filePath);
				status = 0;
				long cachedSize = 0;
				try
				{
					// Opening the URI for writing checks that it can be written before the copy
					// runs; the descriptor is closed right away.
					ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "w");
					if (fd != null)
					{
						fd.close();
						cachedSize = FileUtil.copyFileToUri(SettingsActivity.this, tempBackupFile, uri);
						// A copied size that differs from the temp file's length marks the export
						// as failed with 1001.
						if (cachedSize != tempBackupFile.length())
						{
							status = 1001;
							Logger.log("CBLOG_ERROR", "Export failed! exported file = " + tempBackupFileName + ", exported size = " + cachedSize);
						}
					}
					else status = 1001;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Logger.log("CBLOG_ERROR", "Exported IO failed, item = " + tempBackupFileName);
					// 1002 marks an exception during the copy; in every case the temp zip is
					// deleted before returning.
					status = 1002;
				}
				tempBackupFile.delete();
				return status;
			}
			else if (taskMode == TASK_IMPORT2)
			{
				String cacheDir = AppData.getTempDir(SettingsActivity.this);
				if (cacheDir == null)
				{
					Logger.log("CBLOG_ERROR", "Get cache temp dir failed!");
					return 1000;
				}
				String tempBackupFileName = cacheDir + File.separator + "game_data_temp.zip";
				File tempBackupFile = new File(tempBackupFileName);
				// Deletes any stale temp zip so a leftover from an earlier run cannot be taken for
				// the new copy.
				tempBackupFile.delete();
				Uri uri = Uri.parse(filePath);
				long fileSize = 0;
				int status = 0;
				Cursor c = null;
				try
				{
					// Reads the document's reported size; if the provider reports none, or the
					// query fails, fileSize stays 0.
					c = getContentResolver().query(uri, null, null, null, null, null);
					if (c != null && c.moveToFirst())
					{
						fileSize = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (c != null)
					{
						try
						{
							c.close();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				long cachedSize = 0;
				try
				{
					ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
					if (fd != null)
					{
						fd.close();
						cachedSize = FileUtil.copyUriToFile(SettingsActivity.this, tempBackupFile, uri);
						// Fails when a known size differs from the copy or when nothing was
						// copied; with an unknown size of 0, a copy of 5000 bytes passes.
						if ((fileSize != 0 && cachedSize != fileSize) || cachedSize == 0)
						{
							status = 1001;
							Logger.log("CBLOG_ERROR", "Cache imported file failed, file = "
									+ tempBackupFileName + ", cache size = " + cachedSize + ", file size = " + fileSize);
						}
					}
					else status = 1001;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Logger.log("CBLOG_ERROR", "Exported IO failed, item = " + tempBackupFileName);
					status = 1002;
				}
				if (status == 0)
				{
					// postValue is used because this runs on a background thread; observers of
					// artName then receive the temp archive path.
					viewModel.artName.postValue(tempBackupFileName);
				}
				return status;
			}
			else if (taskMode == TASK_REVERT)
			{
				File unzipRoot = new File(AppData.getGameDataBase(SettingsActivity.this)).getParentFile();
				// Passing null item info extracts the whole revert archive over the game-data
				// parent folder.
				int status = ArchiveExtractor2.extract(SettingsActivity.this, filePath, unzipRoot.getAbsolutePath(), null, true, 0);
				return status;
			}
			return -1;
		}

		@Override
		public void onCancelled(Integer result)
		{
		}

		@Override
		public void onProgressUpdate(String... progress)
		{
		}

		@Override
		public void onPostExecute(Integer result)
		{
			// Releases the orientation pinned in onPreExecute and closes the progress dialog
			// before the result is handled.
			Utility.unlockOrientation(SettingsActivity.this);
			if (progressDialog != null)
				progressDialog.dismiss();
			if (taskMode == TASK_EXPORT)
			{
				// After a folder export, both path pickers are refreshed so they list the new
				// archive.
				exportPathPref.updatePath(exportPathPref.currentPath);
				importPathPref.updatePath(importPathPref.currentPath);
			}
			if (taskMode == TASK_IMPORT)
			{
				if (result.intValue() == 0)
				{
					// After a successful import the revert archive exists, so the revert action is
					// enabled.
					if (revertPref != null && !revertPref.isEnabled())
						revertPref.setEnabled(true);
				}
				// The temp copy is dropped after any import attempt, whether it succeeded or
				// failed.
				deleteTempArchive();
			}
			if (result.intValue() == 0)
			{
				// A successful TASK_IMPORT2 shows no toast, because it only prepares the archive
				// for core selection.
				if (taskMode == TASK_IMPORT2)
				{

				}
				else Messages.showFormattedToast(SettingsActivity.this, R.string.toast_operationDone);
			}
			else Messages.showFormattedToast(SettingsActivity.this, R.string.toast_operationFailed);
		}

		@Override
		public void onPreExecute()
		{
			// Pins the screen orientation for the length of the task; onPostExecute releases it.
			Utility.setOrientationFromRotation(SettingsActivity.this);
			String progressString;
			if (taskMode == TASK_EXPORT || taskMode == TASK_EXPORT2)
				progressString = getString(R.string.gameDataExport_title)
						+ getString(R.string.progressWaiting_indicator);
			else if (taskMode == TASK_IMPORT || taskMode == TASK_IMPORT2)
				progressString = getString(R.string.gameDataImport_title)
						+ getString(R.string.progressWaiting_indicator);
			else progressString = getString(R.string.gameDataImportRevert_title)
					+ getString(R.string.progressWaiting_indicator);
			// The progress dialog is indeterminate and cannot be cancelled, so it stays up until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(SettingsActivity.this, "", progressString, true, false);
			progressDialog.setCanceledOnTouchOutside(false);
		}

	}

}

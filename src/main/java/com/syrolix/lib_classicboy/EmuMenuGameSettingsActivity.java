/*
 * Runs the per-game settings screen for the selected emulator core and game, covering backup
 * memory (save RAM) export, import, reset and revert, the cheats screen, and save-state zip export
 * and import. onCreate resolves the game name, save directory, ROM item and view models, then
 * loads the preference XML, whose configurePreferences step builds saveFile, rtcFile and their
 * .bck siblings that every later save operation reads. N64 cores work on a list of per-extension
 * memory files from initMemoryFiles, while other cores use one save file named after the core's
 * first tag plus an optional .rtc file. Document-picker results come back through
 * onActivityResult, multi-file backup imports finish in onConfirmResult, and
 * refreshPreferenceStates re-enables export and revert after files on disk change.
 */
package com.syrolix.lib_classicboy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.ui.BackupRamWarningCallback;
import app.ui.CoreSelectionObserver;
import app.ui.DeviceInfoUtils;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.GameSettingsCallback;
import app.ui.RomExtractCallback;
import app.ui.RomExtractFragment2;
import app.ui.SettingsRestartCallback;
import app.ui.StateImportObserver;
import app.dialog.BaseActivity;
import app.emulator.core.dialog.PreferenceKeyNavigator;
import app.parcel.ConfigState;
import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.dialog2.ImportStateDialog;
import app.files.ConfigFile;
import app.files.FileTypes;
import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.input.controller.ControllerInputListener;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.ui2.Messages;
import app.ui2.TextViewModel;
import app.playlist.art.ArtViewModel;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.StorageViewModel;
import app.art.ArtSource;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.assets.RomImportTask;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.PathPreference;
import com.syrolix.lib_classicboy.preference.TogglePreference;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmuMenuGameSettingsActivity extends BaseActivity implements Preference.OnPreferenceClickListener,
		PathPreference.PathSelectionListener, PreferenceKeyNavigator.Listener, ImportStateDialog.ImportStateListener,
		RomImportTask.ImportListener, ActivityDelegate.ConfirmListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * 18432 + 278528 = 296960 bytes, which equals the sum of the four section sizes set in
	 * initMemoryFiles (2048 + 131072 + 32768 + 131072). importSaveFile treats a .srm shorter than
	 * this as a lone .eep image, and one at least this long as every section stored back to back.
	 */
	private static final long MAX_SRM_SIZE = 18432 + 278528;
	
	public File saveFile;       // current ROM internal save file
	public File rtcFile;        // current ROM internal RTC file
	public File saveBackupFile; // backup save file (.bck)
	public File rtcBackupFile;  // RTC backup file (.bck)
	public boolean usesRtc;     // current ROM uses RTC save file
	/**
	 * Starts empty and is set to the core's first tag in configurePreferences; exports append it
	 * to the chosen file name, and a value ending in ".sav" sends the save through the native
	 * write call instead of a plain copy.
	 */
	public String saveExtension;
	/**
	 * Set by the path-based import and written to the saved instance state so it survives activity
	 * recreation.
	 */
	public String importFilePath;
	public PreferenceGroup screenGroup;
	public PreferenceGroup backupMemoryGroup;
	public PreferenceGroup cheatsGroup;
	public Preference exportPreference;
	public Preference importPreference;
	public Preference revertPreference;
	public TogglePreference applyCheatsToggle;
	/**
	 * Built only by initMemoryFiles, which only N64 setup and CrcLookupTask call; it stays null
	 * for other cores, and hasMemoryFiles treats null as having no files.
	 */
	public List<File> memoryFiles;
	/**
	 * A LinkedHashMap so iteration runs .eep, .mpk, .sra, .fla in insertion order, the order
	 * importSaveFile slices a large .srm into.
	 */
	public Map<String,Long> sectionSizes;
	public String n64Crc;       // N64 CRC of current ROM
	public String n64Name;      // user friendly N64 name
	public PlayListStore romCatalog;
	/**
	 * Filled only when EmulatorApp.debugMode is on; otherwise it stays null when passed to
	 * PlayListStore.findById in onCreate.
	 */
	public List<GameItem> romList;
	public GameItem currentRom;
	/**
	 * Its second element is passed as the display name when getRomCrc extracts an archived ROM.
	 */
	public Pair<File, String> romFileInfo;
	/**
	 * When this launch extra is absent, configurePreferences removes the advanced category.
	 */
	public String launchExtra;
	public RomExtractFragment2 extractRomsFragment;
	public ExtractViewModel extractViewModel;
	public ArtViewModel stateViewModel;
	public StorageViewModel romViewModel;
	public TextViewModel messageViewModel;
	/**
	 * Non-null while a RomImportTask started by getRomCrc runs; onBackPressed cancels it instead
	 * of leaving, and onImportFinished clears it.
	 */
	public RomImportTask extractTask;
	public AppConfig globalSettings;
	public CoreRegistry emuConfig;
	public String gameName;     // name of current ROM (no extension)
	public String saveDir;      // internal save directory
	public AppData emuContext = null;
	public AppSettings pathConfig = null;
	/**
	 * Only created when MOGA mode is on; onPause, onResume and onDestroy forward the lifecycle to
	 * it.
	 */
	public Controller controller = null;
	/**
	 * Shown in CrcLookupTask.onPreExecute and dismissed in onPostExecute.
	 */
	public ProgressDialog progressDialog = null;
	
	/**
	 * Re-derives the enabled state of export and revert from what is on disk, then resyncs the
	 * cheats toggle from settings. N64 checks any memory file and any tag-named .bck; other cores
	 * check saveFile and saveBackupFile. It is static and takes the activity so dialog callbacks
	 * can pass EmuMenuGameSettingsActivity.this. Each branch is skipped when configurePreferences
	 * did not find its group or preference.
	 */
	public static void refreshPreferenceStates(EmuMenuGameSettingsActivity gameSettings) {
		if (gameSettings.backupMemoryGroup != null) {
			if (gameSettings.exportPreference != null) {
				if (gameSettings.emuConfig.isSelectedN64()) {
					if (!gameSettings.hasMemoryFiles()) {
						gameSettings.exportPreference.setEnabled(false);
					}
					else {
						gameSettings.exportPreference.setEnabled(true);
					}
				}
				else {
					File saveFile = gameSettings.saveFile;
					if (saveFile != null && saveFile.exists()) {
						gameSettings.exportPreference.setEnabled(true);
					}
					else {
						gameSettings.exportPreference.setEnabled(false);
					}
				}
			}
			if (gameSettings.revertPreference != null) {
				if (gameSettings.emuConfig.isSelectedN64()) {
					if (!gameSettings.hasBackupFiles()) {
						gameSettings.revertPreference.setEnabled(false);
					}
					else {
						gameSettings.revertPreference.setEnabled(true);
					}
				}
				else {
					File saveBackupFile = gameSettings.saveBackupFile;
					if (saveBackupFile != null && saveBackupFile.exists()) {
						gameSettings.revertPreference.setEnabled(true);
					}
					else {
						gameSettings.revertPreference.setEnabled(false);
					}
				}
			}
		}
		// Runs only when the cheats category and its toggle were both found during
		// configurePreferences.
		if (gameSettings.cheatsGroup != null && gameSettings.applyCheatsToggle != null) {
			boolean enabled = gameSettings.pathConfig.isApplyCheats();
			gameSettings.applyCheatsToggle.setCheckedInternal(enabled);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		settingsMode = true;
		
		super.onCreate(savedInstanceState);
		
		globalSettings = AppConfig.getInstance();
		emuConfig = CoreRegistry.getInstance();
		// A MOGA controller is obtained and rebound only in this mode, so every later use checks
		// controller for null.
		if(globalSettings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			new ControllerInputListener(null, controller);
		}
		emuContext = new AppData(this);
		pathConfig = new AppSettings(this, emuContext);
		saveDir = pathConfig.internalSaveDir;
		// Decides for all non-N64 save operations whether the .rtc file travels with the save.
		usesRtc = emuConfig.getSelectedCore().hasRtcTag();
		saveExtension = "";
		
		setTitle(pathConfig.currentGameId);
		
		// Restores the three values written in onSaveInstanceState under the same keys; a restored
		// n64Crc makes configurePreferences skip both the CRC computation and the name lookup.
		if (savedInstanceState != null) {
			importFilePath = savedInstanceState.getString("KEY_DATA_IMPORT_FILE");
			n64Crc = savedInstanceState.getString("KEY_DATA_N64_CRC");
			n64Name = savedInstanceState.getString("BUNDLE_KEY_DATA_N64_NAME");
		}

		launchExtra = getIntent().getStringExtra(ExtraKeys.coreLaunchTagKey);
		currentRom = getIntent().getParcelableExtra(ExtraKeys.currentPlayItemKey);
		
		if (EmulatorApp.debugMode) {
			romCatalog = PlayListStore.getInstance();
			romList = romCatalog.filterByPlatforms(emuConfig.getSelectedCore().cheats);
		}
		
		// The intent copy only supplies the item id; the full item is looked up again in romList,
		// and its existing file and name come from that result.
		if (currentRom != null) {
			long id = currentRom.itemId;
			currentRom = PlayListStore.findById(romList, id);
			romFileInfo = currentRom.findExistingFile();
			gameName = currentRom.name;
		}
		else {
			// Without a ROM item the name is the base name of the current game path, which the
			// save, RTC and backup file names are built from.
			gameName = FileUtil.getBaseNameFromPath(pathConfig.currentGamePath);
		}
		
		romViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
				.get(StorageViewModel.class);
		
		// After recreation the fragment manager restores the fragment under its tag, so it is
		// looked up first and only added when absent, avoiding a second instance.
		FragmentManager fragmentManager = getSupportFragmentManager();
		extractRomsFragment = (RomExtractFragment2) fragmentManager.findFragmentByTag(
				"STATE_EXTRACT_ROMS_FRAGMENT_V5");
		if (extractRomsFragment == null) {
			extractRomsFragment = new RomExtractFragment2();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(extractRomsFragment, "STATE_EXTRACT_ROMS_FRAGMENT_V5");
			transaction.commit();
		}
		
		extractViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
				.get(ExtractViewModel.class);
		// Each observer is bound to this activity's lifecycle, so it only receives values while
		// the activity is started and is dropped when it is destroyed.
		extractViewModel.outputPath.observe(this, new RomExtractCallback(this));
		
		stateViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
				.get(ArtViewModel.class);
		stateViewModel.artSources.observe(this, new StateImportObserver(this));
		stateViewModel.artPaths.observe(this, new BackupRamWarningCallback(this));
		
		messageViewModel = new ViewModelProvider(getViewModelStore(), getDefaultViewModelProviderFactory())
				.get(TextViewModel.class);
		messageViewModel.text.observe(this, new GameSettingsCallback(this));
		// Loaded last: configurePreferences reads the game name, the ROM and the view models set above.
		loadPreferences(null, R.xml.preferences_emu_game_settings);
	}

	@Override
	public void attachBaseContext(Context newBase) {
		if (LocaleWrapper.isEnabled()) {
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		}
		else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match the ones read back in onCreate, including the differently prefixed N64
		// name key.
		outState.putString("KEY_DATA_IMPORT_FILE", importFilePath);
		outState.putString("KEY_DATA_N64_CRC", n64Crc);
		outState.putString("BUNDLE_KEY_DATA_N64_NAME", n64Name);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		// Open dialogs are dismissed and the controller released before the base class tears the
		// activity down.
		DialogUtils.dismissAll();
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations makes the activity close without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// While an import task runs, back only cancels it; the screen closes on a later back press
		// once onImportFinished has cleared extractTask.
		if (extractTask != null) {
			extractTask.cancel(true);
		}
		else {
			super.onBackPressed();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Standalone mode inflates the main menu, otherwise the settings menu; both can carry the
    	// items handled below.
    	if(emuConfig.settings.standAloneEnabled) {
    		getMenuInflater().inflate(R.menu.menu_main, menu);
    	}
        else {
        	getMenuInflater().inflate(R.menu.menu_settings, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	if (id == R.id.menuItem_help) {
    		DialogUtils.showHelp(this, emuContext, pathConfig);
    		return true;
    	}
    	else if(id == R.id.menuItem_reset) {
    		String title = getString(R.string.confirm_title);
    		String message = getString(R.string.actionResetModulePrefs_popupMessage,
    				getString(R.string.screenGameSettings_title));
    		DialogUtils.showConfirmDialog(this, title, message, new SettingsRestartCallback(this));
    		return true;
    	}
    	else if(id == R.id.menuItem_browser) {
			Intent browser = new Intent(this, BrowserActivity.class);
			startActivity(browser);
    		return true;
    	}
    	else if(id == R.id.menuItem_settings) {
			Intent settings = new Intent(this, SettingsActivity.class);
			// Uses request code 1, the same code as the cheats screen, so its RESULT_OK also
			// enters the request-1 branch of onActivityResult, which acts only when
			// key_cheatsApply is true.
			startActivityForResult(settings, 1);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered in onResume and removed here, so change callbacks only arrive
		// while the screen is in the foreground; onSharedPreferenceChanged does nothing with them.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		if (controller != null) {
			controller.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
		if (controller != null) {
			controller.onResume();
		}
	}
	
	/**
	 * Dispatches on the clicked key. Keys with no branch, such as the path-based export and
	 * import, fall through to return true, since those report through onPathSelected instead.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("gameBackupMemReset")) {
			String title = getString(R.string.confirm_title);
			String message = getString(R.string.confirm_backupRamResetWarning);
			DialogUtils.showConfirmDialog(this, title, message, new DialogUtils.ButtonCallback() {
				@Override
				public void onButtonClicked(int which) {
					// -1 is DialogInterface.BUTTON_POSITIVE; any other button counts as cancel.
					if(which == -1) {
						// N64 reset first deletes each tag-named .bck, then renames every existing
						// memory file to its .bck name, so no live memory files remain and the old
						// contents become the revert source. A failed rename marks failure, but
						// backups already deleted are not brought back. This branch returns early,
						// so the refresh at the end of the callback does not run for N64.
						if (emuConfig.isSelectedN64()) {
							boolean success = true;
							for (String extension : emuConfig.getSelectedCore().tags) {
								File backup = new File(saveDir, gameName + extension + ".bck");
								if (backup.exists()) {
									backup.delete();
								}
							}
							
							for (File file : memoryFiles) {
								if (file.exists()) {
									File backup = new File(file.getAbsolutePath() + ".bck");
									if (!file.renameTo(backup)) {
										success = false;
									}
								}
							}
							
							if(success) {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationDone));
							}
							else {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationFailed));
							}
							return;
						}
						
						// For other cores the save (and RTC when used) is copied to .bck first,
						// then every tag-named save is deleted; for gameName "Foo" and tag ".sav"
						// that removes Foo.sav. With no save file nothing is backed up, but the
						// deletes still run.
						try {
							if (saveFile.exists()) {
								FileUtils.copyFile(saveFile, saveBackupFile);
								if (usesRtc && rtcFile.exists()) {
									FileUtils.copyFile(rtcFile, rtcBackupFile);
								}
							}
							
							for (String extension : emuConfig.getSelectedCore().tags) {
								File file = new File(saveDir, gameName + extension);
								if (file.exists()) {
									file.delete();
								}
							}
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationDone));
						}
						catch (IOException e) {
							e.printStackTrace();
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationFailed));
						}
					}
					else {
						Messages.showToast(EmuMenuGameSettingsActivity.this,
								getString(R.string.toast_operationCancelled));
					}
					refreshPreferenceStates(EmuMenuGameSettingsActivity.this);
				}
			});
		}
		else if (key.equals("gameBackupMemRevert")) {
			// && binds tighter than ||, so this is (N64 and a tag .bck exists) or saveBackupFile
			// exists; when false the click does nothing and shows no message.
			boolean hasBackup = emuConfig.isSelectedN64() && hasBackupFiles() || saveBackupFile.exists();
			if(hasBackup) {
				String title = getString(R.string.confirm_title);
				String message = getString(R.string.confirm_backupRamChangeWarning);
				DialogUtils.showConfirmDialog(this, title, message, new DialogUtils.ButtonCallback() {
					@Override
					public void onButtonClicked(int which) {
						if(which == -1) {
							// For each tag the live file is renamed to .temp and the .bck is
							// renamed onto the live name; locks maps each .temp to its live file
							// for rollback. A missing .bck skips the tag, but a failed rename,
							// including one where the live file does not exist, stops the loop. On
							// success the .temp files are deleted, so reverting uses up the
							// backups; on failure each live file is deleted and its .temp renamed
							// back.
							if (emuConfig.isSelectedN64()) {
								boolean success = true;
								Map<File,File> locks = new HashMap<File,File>();
								for (String extension : emuConfig.getSelectedCore().tags) {
									File backupFile = new File(saveDir, gameName + extension + ".bck");
									File saveFile = new File(saveDir, gameName + extension);
									File tempFile = new File(saveFile.getAbsolutePath() + ".temp");
									if (tempFile.exists()) {
										tempFile.delete();
									}
									if (!backupFile.exists()) {
										continue;
									}
									if (saveFile.renameTo(tempFile)) {
										locks.put(tempFile, saveFile);
										if (backupFile.renameTo(saveFile)) {
											continue;
										}
									}
									else {
									}
									success = false;
									break;
								}
								if (success) {
									for (File temp : locks.keySet()) {
										temp.delete();
									}
								}
								else {
									for (Map.Entry<File, File> entry : locks.entrySet()) {
										File temp = entry.getKey();
										File saveFile = entry.getValue();
										if (saveFile.exists()) {
											saveFile.delete();
										}
										if (temp.exists()) {
											temp.renameTo(saveFile);
										}
									}
								}
								if (success) {
									Messages.showToast(EmuMenuGameSettingsActivity.this,
											getString(R.string.toast_operationDone));
								}
								else {
									Messages.showToast(EmuMenuGameSettingsActivity.this,
											getString(R.string.toast_operationFailed));
								}
								return;
							}
							
							// The non-N64 revert copies rather than renames the backup, so the
							// .bck survives and the revert can be repeated. The current save is
							// staged in .tmp, restoreOnError stays true only while the backup is
							// copied over the save, and a later failure copying the RTC backup
							// leaves the reverted save in place.
							File saveTemp = new File(saveFile.getAbsolutePath() + ".tmp");
							
							boolean hasOldSave = true;
							// Restoring the old save only applies while the backup is being copied over it
							boolean restoreOnError = false;
							try {
								if (saveFile.exists()) {
									FileUtils.copyFile(saveFile, saveTemp);
								}
								else {
									hasOldSave = false;
								}
								
								restoreOnError = hasOldSave;
								FileUtils.copyFile(saveBackupFile, saveFile);
								saveTemp.delete();
								restoreOnError = false;
								
								if (usesRtc && rtcBackupFile.exists()) {
									FileUtils.copyFile(rtcBackupFile, rtcFile);
								}
								
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationDone));
								return;
							}
							catch (IOException e) {
								e.printStackTrace();
								if (restoreOnError && saveTemp.exists()) {
									try {
										FileUtils.copyFile(saveTemp, saveFile);
										saveTemp.delete();
									}
									catch (IOException e2) {
										e2.printStackTrace();
									}
								}
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationFailed));
								return;
							}
						}
						// Both positive branches return earlier, so this toast is reached only
						// when another button was pressed.
						Messages.showToast(EmuMenuGameSettingsActivity.this,
								getString(R.string.toast_operationCancelled));
					}
				});
			}
		}
		else if(key.endsWith("_ApplyGameCheats")) {
			Intent intent = new Intent(this, CheatsActivity.class);
			ConfigState cheatsSettings = PrefsLoader.cheatSettings;
			if(cheatsSettings != null) {
				// The extraction observer is removed before opening the cheats screen, and only
				// onCreate adds it, so RomExtractCallback receives nothing more until the activity
				// is recreated.
				extractViewModel.outputPath.removeObservers(this);
				if(cheatsSettings.visible) {
					// A visible ConfigState gets the auto-save path as its tag before being passed
					// to CheatsActivity.
					cheatsSettings.tag = pathConfig.autoSavePath;
				}
				intent.putExtra("cheatSettings", cheatsSettings);
				intent.putExtra("cheatArgs", pathConfig.getCurrentGameCheats());
				intent.putExtra("isGameRunning", false);
				if(currentRom != null) {
					intent.putExtra(ExtraKeys.currentPlayItemKey, currentRom);
				}
				startActivityForResult(intent, 1);
			}
			return true;
		}
		else if (key.equals("safGameBckMemExport")) {
			// A directory-tree picker; the chosen tree URI is handled under RC_EXPORT_BACKUP_SAF
			// in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), RC_EXPORT_BACKUP_SAF);
		}
		else if (key.equals("safGameBckMemImport")) {
			// Allows several documents so a save and its .rtc can be picked together; without an
			// app that resolves the intent, a toast replaces the picker.
			Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("application/*");
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			if(i.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(Intent.createChooser(i, getString(R.string.dialogSelectFile_title)),
						RC_IMPORT_BACKUP_SAF);
			}
			else {
				Messages.showToast(this,
						getString(R.string.toast_message_NoFileManagerFound));
			}
		}
		else if (key.equals("gameStateExport")) {
			// Suggests a name of the form "[core][game]", where the core name is replaced by its
			// library summary when the library knows it, and the game part is the current game id
			// without a ROM item or the display title with one. For example, core summary "CoreX"
			// and title "Quest" give "[CoreX][Quest]".
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/zip");
			String fileName;
			String coreName = emuConfig.getSelectedName();
			ItemInfo libraryEntry = GameLibrary.getInstance(this).findByName(coreName);
			if (libraryEntry != null) {
				coreName = libraryEntry.getSummary();
			}
			if (currentRom == null) {
				fileName = "[" + coreName + "][" + pathConfig.getCurrentGameId() + "]";
			}
			else {
				fileName = "[" + coreName + "][" + currentRom.getDisplayTitle() + "]";
			}
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			startActivityForResult(intent, RC_EXPORT_STATES);
		}
		else if (key.equals("gameStateImport")) {
			// Only one zip may be picked; RC_IMPORT_STATES copies and unpacks it.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			if(intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(Intent.createChooser(intent,
						getString(R.string.dialogSelectFile_title)), RC_IMPORT_STATES);
			}
			else {
				Messages.showToast(this,
						getString(R.string.toast_message_NoFileManagerFound));
			}
		}
		return true;
	}
	
	/**
	 * Result handler for the path-based export and import preferences used below Lollipop. An
	 * unconfirmed choice, or an export path that is not an existing directory, does nothing.
	 */
	@Override
	public void onPathSelected(String key, final String path, boolean confirmed) {
		if(key.equals("gameBackupMemExport") && confirmed) {
			File destDir = new File(path);
			if(!destDir.exists() || !destDir.isDirectory()) {
				return;
			}
			// Builds the default name as gameName plus " (year_month_day_hour_min)" with a
			// four-digit year and two-digit fields; in Android's DateFormat, kk is the hour from
			// 01 to 24.
			long now = System.currentTimeMillis();
			Date date = new Date(now);
			String day   = (String) DateFormat.format("dd", date);
			String month = (String) DateFormat.format("MM", date);
			String year  = (String) DateFormat.format("yyyy", date);
			String hour  = (String) DateFormat.format("kk", date);
			String min   = (String) DateFormat.format("mm", date);
			String name = gameName + " (" + year + "_" + month + "_" + day + "_" + hour + "_" + min + ")";
			String suffix = getExtensionLabel();
			String title = getString(R.string.gameBackupMemoryExport_title) + suffix;
			DialogUtils.showTextInput(this, title, null, name, 1, true, new DialogUtils.TextInputCallback() {
				@Override
				public void onInput(CharSequence text, int which) {
					if(which == -1 && !TextUtils.isEmpty(text)) {
						// For non-N64 cores the export target is path + "/" + entered text +
						// saveExtension; the N64 branch builds its own names.
						String file = path + "/" + text + saveExtension;
						// Each existing memory file is copied as the entered text plus that file's
						// own extension; the operation counts as done when at least one copy
						// succeeded, and individual failures are only logged.
						if (emuConfig.isSelectedN64()) {
							int copied = 0;
							for (File memoryFile : memoryFiles) {
								if (memoryFile.exists()) {
									String extension = FileUtil.getExtension(memoryFile);
									File dest = new File(path, text.toString() + extension);
									try {
										FileUtils.copyFile(memoryFile, dest);
										copied++;
									}
									catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							if (copied != 0) {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationDone));
							}
							else {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationFailed));
							}
							return;
						}
						
						try {
							if(saveFile.exists()) {
								// A ".sav" save is written by the native call straight to the
								// target path, and any nonzero result is turned into an
								// IOException. Without a save file nothing is written, yet the
								// done toast still shows.
								if (saveExtension.endsWith(".sav")) {
									int result = EmuFunctionJni.CB5C9C4DE0FF4200D65B0FA78A76ADCB87(
											saveFile.getAbsolutePath(), file);
									if (result != 0) {
										throw new IOException("Native IO error");
									}
								}
								else {
									FileUtils.copyFile(saveFile, new File(file));
								}
								if (usesRtc && rtcFile.exists()) {
									String rtcFileName = path + "/" + text + ".rtc";
									FileUtils.copyFile(rtcFile, new File(rtcFileName));
								}
							}
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationDone));
						}
						catch (IOException e) {
							e.printStackTrace();
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationFailed));
						}
					}
				}
			});
		}
		else if(key.equals("gameBackupMemImport") && confirmed && path != null) {
			importFilePath = path;
			final File importFile = new File(importFilePath);
			String title = getString(R.string.confirm_title);
			String message = getString(R.string.confirm_backupRamChangeWarning);
			DialogUtils.showConfirmDialog(this, title, message, new DialogUtils.ButtonCallback() {
				@Override
				public void onButtonClicked(int which) {
					if(which == -1) {
						// N64 imports go entirely through importSaveFile, with no RTC handling and
						// no refresh afterwards.
						if (emuConfig.isSelectedN64()) {
							if (importSaveFile(importFile)) {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationDone));
							}
							else {
								Messages.showToast(EmuMenuGameSettingsActivity.this,
										getString(R.string.toast_operationFailed));
							}
							return;
						}
						else if (importFilePath.endsWith(".rtc")) {
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationFailed));
							return;
						}
						else if (crcMatches(importFile, saveFile)) {
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationDone));
							return;
						}
						
						// backedUp becomes true only once the .bck copies exist, so a failure
						// before that point never restores from a stale backup.
						boolean backedUp = false;
						
						try {
							if (saveFile.exists()) {
								FileUtils.copyFile(saveFile, saveBackupFile);
								if (usesRtc && rtcFile.exists()) {
									FileUtils.copyFile(rtcFile, rtcBackupFile);
								}
							}
							backedUp = true;
							
							// When the current save is a .dsv and the import is not, the import is
							// written as gameName.sav and the .dsv plus its .bak are deleted. The
							// check on the save name is case-sensitive, while the check on the
							// import name is lowercased.
							if (saveFile.getName().endsWith(".dsv") && !importFile.getName().toLowerCase().endsWith(".dsv")) {
								File importTarget = new File(saveDir, gameName + ".sav");
								FileUtils.copyFile(importFile, importTarget);
								
								if (saveFile.exists()) {
									saveFile.delete();
								}
								File saveBak = new File(saveFile.getAbsolutePath() + ".bak");
								if (saveBak.exists()) {
									saveBak.delete();
								}
							}
							else {
								FileUtils.copyFile(importFile, saveFile);
							}
							
							// Import a matching .rtc file if one is found
							if (usesRtc) {
								// The RTC is looked for next to the import under the same base
								// name, then under the full path plus ".rtc"; for /x/Foo.sav that
								// means /x/Foo.rtc, then /x/Foo.sav.rtc.
								File rtcImportFile = new File(importFile.getParent(), FileUtil.getBaseName(importFile) + ".rtc");
								boolean hasRtc = false;
								if (rtcImportFile.exists()) {
									hasRtc = true;
								}
								else {
									rtcImportFile = new File(importFilePath + ".rtc");
									if (rtcImportFile.exists()) {
										hasRtc = true;
									}
								}
								if (hasRtc) {
									FileUtils.copyFile(rtcImportFile, rtcFile);
								}
							}
							
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationDone));
						}
						catch (IOException e) {
							e.printStackTrace();
							// Restores the save and RTC from the .bck files made above.
							if (backedUp) {
								try {
									if (saveBackupFile.exists()) {
										FileUtils.copyFile(saveBackupFile, saveFile);
										if (usesRtc && rtcBackupFile.exists()) {
											FileUtils.copyFile(rtcBackupFile, rtcFile);
										}
									}
								}
								catch (IOException e2) {
									e.printStackTrace();
								}
							}
							Messages.showToast(EmuMenuGameSettingsActivity.this,
									getString(R.string.toast_operationFailed));
						}
					}
					else {
						Messages.showToast(EmuMenuGameSettingsActivity.this,
								getString(R.string.toast_operationCancelled));
					}
					refreshPreferenceStates(EmuMenuGameSettingsActivity.this);
				}
				
			});
		}
	}
	
	/**
	 * Imports one N64 save file into the memory files named after gameName; sectionSizes must
	 * already be built by initMemoryFiles. A .srm is either a lone EEPROM image or the
	 * concatenation of all sections; any other extension must equal one of the core's tags,
	 * ignoring case, and replaces that one file. An extension matching no tag writes nothing. Each
	 * path keeps the previous contents as a backup and tries to roll back on failure.
	 */
	public final boolean importSaveFile(File importFile) {
		String extension = FileUtil.getExtension(importFile);
		boolean success = true;
		if (extension.equalsIgnoreCase(".srm")) {
			// A .srm under 296960 bytes replaces only gameName.eep; the previous .eep moves to
			// .temp and is then copied to gameName + ".bck", which is not the gameName.eep.bck
			// name that hasBackupFiles checks.
			if (importFile.length() < MAX_SRM_SIZE) {
				
				File eepFile = new File(saveDir, gameName + ".eep");
				File bckFile = new File(saveDir, gameName + ".bck");
				String tempName = eepFile.getAbsolutePath() + ".temp";
				File tempFile = new File(tempName);
				
				if (tempFile.exists()) {
					tempFile.delete();
				}
				if (eepFile.exists()) {
					eepFile.renameTo(tempFile);
				}
				
				try {
					FileUtils.copyFile(importFile, eepFile);
					if (tempFile.exists()) {
						FileUtils.copyFile(tempFile, bckFile);
						tempFile.delete();
					}
				}
				catch (IOException e) {
					// A failed copy deletes the partial .eep and renames the .temp back.
					if (tempFile.exists()) {
						eepFile.delete();
						tempFile.renameTo(eepFile);
					}
					e.printStackTrace();
					success = false;
				}
			}
			else {
				Map<File, File> locks = new HashMap<File, File>();
				
				// A large .srm holds every N64 save section in sequence
				try (FileInputStream in = new FileInputStream(importFile)) {
					// Slices the file in section order; a 296960-byte .srm gives bytes 0–2047 to
					// .eep, 2048–133119 to .mpk, 133120–165887 to .sra and 165888–296959 to .fla.
					// Each existing section file moves to .temp first, and locks maps every .temp
					// to its live file.
					for (Map.Entry<String,Long> entry : sectionSizes.entrySet()) {
						String section = entry.getKey();
						long size = entry.getValue();
						File saveFile = new File(saveDir, gameName + section);
						File tempFile = new File(saveFile.getAbsolutePath() + ".temp");
						if (tempFile.exists()) {
							tempFile.delete();
						}
						if (saveFile.exists()) {
							saveFile.renameTo(tempFile);
						}
						locks.put(tempFile, saveFile);
						byte[] sectionData = new byte[(int) size];
						// A read returning fewer bytes than the section size fails the whole
						// import, so a .srm longer than the threshold but shorter than the
						// sections it must fill is rolled back.
						if (in.read(sectionData) != (int) size) {
							success = false;
							break;
						}
						try (FileOutputStream out = new FileOutputStream(saveFile)) {
							out.write(sectionData);
						}
						catch (IOException e) {
							e.printStackTrace();
							Logger.log("CBLOG_ERROR", "Write ram stream failed! section: " + section);
							success = false;
							break;
						}
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					Logger.log("CBLOG_ERROR", "Read import srm file failed!");
					success = false;
				}
				
				if (success) {
					// On success each displaced section is copied to its section + ".bck" name; a
					// failed backup copy is only logged, and the .temp is deleted either way.
					for (Map.Entry<File,File> entry : locks.entrySet()) {
						File tempFile = entry.getKey();
						File backup = new File(entry.getValue().getAbsolutePath() + ".bck");
						if (tempFile.exists()) {
							try {
								FileUtils.copyFile(tempFile, backup);
							}
							catch (IOException e) {
								// Nonfatal error
								e.printStackTrace();
							}
							tempFile.delete();
						}
					}
				}
				else {
					// On failure every live section written so far is deleted and its .temp
					// renamed back, so an earlier section never keeps half-imported data.
					for (Map.Entry<File,File> entry : locks.entrySet()) {
						File tempFile = entry.getKey();
						File saveFile = entry.getValue();
						if (saveFile.exists()) {
							saveFile.delete();
						}
						if (tempFile.exists()) {
							tempFile.renameTo(saveFile);
							tempFile.delete();
						}
					}
				}
			}
			return success;
		}
		// Takes the first tag equal to the file's extension, ignoring case. An existing save is
		// replaced only when crcMatches reports a difference, and the old copy goes through .tmp
		// to .bck.
		for (String ext : emuConfig.getSelectedCore().tags) {
			if (!extension.equalsIgnoreCase(ext)) {
				continue;
			}
			File saveFile = new File(saveDir, gameName + ext);
			if (saveFile.exists()) {
				if (!crcMatches(importFile, saveFile)) {
					File tempFile = new File(saveFile.getAbsolutePath() + ".tmp");
					File backup = new File(saveFile.getAbsolutePath() + ".bck");
					if (tempFile.exists()) {
						tempFile.delete();
					}
					if (saveFile.renameTo(tempFile)) {
						try {
							FileUtils.copyFile(importFile, saveFile);
							FileUtils.copyFile(tempFile, backup);
							tempFile.delete();
						}
						catch (IOException e) {
							e.printStackTrace();
							if (tempFile.exists()) {
								if (saveFile.exists()) {
									saveFile.delete();
								}
								tempFile.renameTo(saveFile);
								tempFile.delete();
							}
							return false;
						}
					}
				}
			}
			else {
				try {
					FileUtils.copyFile(importFile, saveFile);
				}
				catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Builds the per-tag memory file list for gameName, leaving out .srm, which is only an import
	 * format here. It must run again whenever gameName changes, as CrcLookupTask does, since every
	 * file name depends on it.
	 */
	public final void initMemoryFiles() {
		memoryFiles = new ArrayList<File>();
		for (String extension : emuConfig.getSelectedCore().tags) {
			if (extension.equalsIgnoreCase(".srm")) {
				continue;
			}
			File file = new File(saveDir, gameName + extension);
			memoryFiles.add(file);
		}
		// Sizes in bytes: 2048, 131072, 32768 and 131072, summing to MAX_SRM_SIZE.
		sectionSizes = new LinkedHashMap<String,Long>();
		sectionSizes.put(".eep", 2 * 1024L);
		sectionSizes.put(".mpk", 128 * 1024L);
		sectionSizes.put(".sra", 32 * 1024L);
		sectionSizes.put(".fla", 128 * 1024L);
	}
	
	/**
	 * Compares the import file with the save file through the value a native call writes into a
	 * one-element array; a missing file or a nonzero native result gives false. A .sav save is
	 * first written by the other native call into the temp directory under its own name, and that
	 * copy is compared instead, then deleted. The String.format results are discarded, so they
	 * affect nothing.
	 */
	public final boolean crcMatches(File importFile, File saveFile) {
		if (importFile.exists() && saveFile.exists()) {
			String saveFilePath = saveFile.getAbsolutePath();
			File tempFile = new File(emuConfig.getTempDirectory(this), saveFile.getName());
			if (saveFile.getName().endsWith(".sav")
					&& EmuFunctionJni.CB5C9C4DE0FF4200D65B0FA78A76ADCB87(
							saveFile.getAbsolutePath(), tempFile.getAbsolutePath()) == 0) {
				saveFilePath = tempFile.getAbsolutePath();
			}
			long[] l1 = new long[1];
			long[] l2 = new long[1];
			if (EmuFunctionJni.CBC976E727F6659AAB91A5E4BBB7753E35(importFile.getAbsolutePath(), l1) != 0) {
				return false;
			}
			int result2 = EmuFunctionJni.CBC976E727F6659AAB91A5E4BBB7753E35(saveFilePath, l2);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			if (result2 != 0) {
				return false;
			}
			if (l1[0] == l2[0]) {
				String.format("%08X", l1[0]);
				return true;
			}
			String.format("%08X", l1[0]);
			String.format("%08X", l2[0]);
		}
		return false;
	}
	
	/**
	 * Builds the bracketed extension hint shown in export titles and summaries. For N64 it lists
	 * every tag except .srm and .sav, so tags [".eep", ".mpk", ".srm"] give " (*.eep, *.mpk) ".
	 * Other cores show only the first tag, plus *.rtc when the core has an RTC tag, as in "
	 * (*.sav, *.rtc) ".
	 */
	public final String getExtensionLabel() {
		if (emuConfig.isSelectedN64()) {
			List<String> paths = new ArrayList<String>();
			for (String ext : emuConfig.getSelectedCore().tags) {
				if (!ext.equals(".srm") && !ext.equals(".sav")) {
					paths.add("*" + ext);
				}
			}
			return " (" + TextUtils.join(", ", paths) + ") ";
		}
		String rtc = emuConfig.getSelectedCore().hasRtcTag() ? ", *.rtc" : "";
		return " (*" + emuConfig.getSelectedCore().tags.get(0) + rtc + ") ";
	}
	
	/**
	 * Request codes for the document pickers, distinct from 1, used by the cheats and settings
	 * screens, and 2000, used for the storage manager.
	 */
	private static final int RC_IMPORT_BACKUP_SAF = 1001;
	private static final int RC_EXPORT_BACKUP_SAF = 1002;
	private static final int RC_IMPORT_STATES = 1003;
	private static final int RC_EXPORT_STATES = 1004;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Reached from both CheatsActivity and SettingsActivity; the toggle is reloaded from
		// settings only when the result asks to apply cheats.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			intent.getStringExtra("key_cheatsPayload");
			if (intent.getBooleanExtra("key_cheatsApply", false) && applyCheatsToggle != null) {
				pathConfig.isApplyCheats();
				applyCheatsToggle.setCheckedInternal(pathConfig.isApplyCheats());
			}
		}
		else if (requestCode == RC_EXPORT_BACKUP_SAF && resultCode == RESULT_OK) {
			// Exports into the picked tree. sourceFiles and names are parallel lists, so entry i
			// is written under names.get(i), and the default timestamped name is built the same
			// way as in onPathSelected.
			Uri destUri = intent.getData();
			DocumentFile documentFile = DocumentFile.fromTreeUri(this, destUri);
			if (documentFile != null) {
				long now = System.currentTimeMillis();
				Date date = new Date(now);
				String day   = (String) DateFormat.format("dd", date);
				String month = (String) DateFormat.format("MM", date);
				String year  = (String) DateFormat.format("yyyy", date);
				String hour  = (String) DateFormat.format("kk", date);
				String min   = (String) DateFormat.format("mm", date);
				String name = gameName + " (" + year + "_" + month + "_" + day + "_" + hour + "_" + min + ")";
				List<File> sourceFiles = new ArrayList<File>();
				List<String> names = new ArrayList<String>();
				if (emuConfig.isSelectedN64()) {
					for (File file : memoryFiles) {
						if (file.exists()) {
							String extension = FileUtil.getExtension(file);
							sourceFiles.add(file);
							names.add(name + extension);
						}
					}
				}
				else if (saveFile.exists()) {
					// A .sav save is written by the native call to game_mem_temp/game_mem_temp.sav
					// under the temp directory, and only that copy is exported. If the call fails
					// the save is silently left out; clearTempDir removes the folder after both
					// success and failure.
					if (saveExtension.endsWith(".sav")) {
						String tempDirPath = AppData.getTempDir(this);
						if (tempDirPath != null) {
							String tempDir = tempDirPath + File.separator + "game_mem_temp";
							new File(tempDir).mkdirs();
							File tempFile = new File(tempDir, "game_mem_temp.sav");
							int result = EmuFunctionJni.CB5C9C4DE0FF4200D65B0FA78A76ADCB87(
									saveFile.getAbsolutePath(), tempFile.getAbsolutePath());
							if (result == 0 && tempFile.exists()) {
								sourceFiles.add(tempFile);
								names.add(name + saveExtension);
							}
						}
					}
					else {
						sourceFiles.add(saveFile);
						names.add(name + saveExtension);
					}
					if (usesRtc && rtcFile.exists()) {
						sourceFiles.add(rtcFile);
						names.add(name + ".rtc");
					}
				}
				// Any failure stops the remaining files, but documents already written stay in the
				// chosen folder.
				try {
					byte[] buffer = new byte[1024];
					for (int i=0; i<sourceFiles.size(); i++) {
						String fileName = names.get(i);
						DocumentFile file = documentFile.createFile("application/*", fileName);
						try (OutputStream out = getContentResolver().openOutputStream(file.getUri());
								InputStream in = new FileInputStream(sourceFiles.get(i))) {
							int bytesRead = 0;
							while((bytesRead = in.read(buffer)) > 0) {
								out.write(buffer, 0, bytesRead);
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					clearTempDir();
					Messages.showToast(this, getString(R.string.toast_fileWriteError));
					return;
				}
				clearTempDir();
				Messages.showToast(this, getString(R.string.toast_operationDone));
			}
			else {
				Messages.showToast(this, getString(R.string.toast_fileWriteError));
			}
		}
		else if (requestCode == RC_IMPORT_BACKUP_SAF && resultCode == RESULT_OK) {
			// Several picks arrive as ClipData and a single pick as getData; the URIs are kept as
			// strings in artPaths, and onConfirmResult with request 51 reads that same list back
			// to import them.
			if (intent != null) {
				List<Uri> uriList = new ArrayList<Uri>();
				if (intent.getClipData() != null) {
					int count = intent.getClipData().getItemCount();
					if(count > 0) {
						for(int i = 0; i < count; i++) {
							uriList.add(intent.getClipData().getItemAt(i).getUri());
						}
					}
				}
				else if (intent.getData() != null) {
					uriList.add(intent.getData());
				}
				if(!uriList.isEmpty()) {
					ArrayList<String> pathList = new ArrayList<>();
					for(Uri uri : uriList) {
						pathList.add(uri.toString());
					}
					
					stateViewModel.artPaths.setValue(pathList);
				}
			}
		}
		else if (requestCode == RC_EXPORT_STATES && resultCode == RESULT_OK) {
			// pathConfig builds the archive for the current ROM, which is then streamed into the
			// document created by the picker.
			String exportPath = pathConfig.createGameStateArchive(currentRom);
			if (exportPath == null) {
				Messages.showToast(this, getString(R.string.toast_operationFailed));
				return;
			}
			try (InputStream in = new FileInputStream(new File(exportPath));
					OutputStream out = getContentResolver().openOutputStream(intent.getData())) {
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				while((bytesRead = in.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Messages.showToast(this, getString(R.string.toast_fileWriteError));
			}
		}
		else if (requestCode == RC_IMPORT_STATES && resultCode == RESULT_OK) {
			emuConfig.getSelectedName();
			String gameId;
			if (currentRom != null) {
				gameId = currentRom.getIdHex();
				String gameTitle = currentRom.name;
			}
			else {
				gameId = pathConfig.getCurrentGameId();
			}
			String tempDirPath = AppData.getStateDir(this) + File.separator + "import_state_" + gameId;
			File tempFile = new File(tempDirPath + ".zip");
			boolean imported = false;
			boolean copied = true;
			try (InputStream in = getContentResolver().openInputStream(intent.getData());
					OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				int bytesRead = 0;
				while((bytesRead = in.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				copied = false;
			}
			if (copied) {
				int result = ArchiveExtractor2.extract(this, tempFile.getAbsolutePath(), tempDirPath, null, true, 0);
				if (result == 0) {
					File stateFile = null;
					File stateImage = null;
					File stateConfig = null;
					ArrayList<File> stateFiles = (ArrayList<File>) FileUtil.collectFiles(new File(tempDirPath), true, true, 0, null);
					for (File file : stateFiles) {
						String fileName = file.getName();
						if(fileName.equals("game_state.sta")) {
							stateFile = file;
						}
						else if(fileName.equals("game_state.png")) {
							stateImage = file;
						}
						else if(fileName.equals("game_state.cfg")) {
							stateConfig = file;
						}
					}
					// All three of game_state.sta, game_state.png and game_state.cfg must be
					// present somewhere in the unpacked tree. Missing numeric INFO fields become
					// 0, and the filled ArtSource is posted to artSources for StateImportObserver.
					if (stateFile != null && stateImage != null && stateConfig != null) {
						ConfigFile savedConfig = new ConfigFile(stateConfig.getAbsolutePath());
						String romId = savedConfig.getValue("INFO", "rom_id");
						String core = savedConfig.getValue("INFO", "core_name");
						String abi = savedConfig.getValue("INFO", "ABI");
						String title = savedConfig.getValue("INFO", "game_title");
						int coreVer = FileUtil.parseIntOr(savedConfig.getValue("INFO", "core_ver"), 0);
						int appVer = FileUtil.parseIntOr(savedConfig.getValue("INFO", "app_ver"), 0);
						long saveTime = FileUtil.parseLongOr(savedConfig.getValue("INFO", "saved_time"), 0L);
						ArtSource artSource = new ArtSource();
						artSource.romId = romId;
						artSource.title = title;
						artSource.coreName = core;
						artSource.abi = abi;
						artSource.coreVer = coreVer;
						artSource.appVer = appVer;
						artSource.savedTime = saveTime;
						artSource.dirPath = tempDirPath;
						artSource.stateFilePath = stateFile.getAbsolutePath();
						artSource.stateImagePath = stateImage.getAbsolutePath();
						stateViewModel.artSources.postValue(artSource);
						imported = true;
					}
				}
			}
			// Any failure, whether copying, unpacking or a missing entry, ends with the same
			// read-error toast.
			if(!imported) {
				Messages.showToast(this, getString(R.string.toast_fileReadError));
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * The cheats toggle under its XML key, or under the per-game key it is given once set up.
	 */
	public final Preference findCheatsToggle(String xmlKey, String gameKey) {
		Preference pref = findPreference(xmlKey);
		if (pref == null && gameKey != null) {
			pref = findPreference(gameKey);
		}
		return pref;
	}

	/**
	 * Runs once the preference XML is loaded and fills in every field the save operations use. It
	 * hooks click listeners, removes categories that do not apply, sets up the backup memory files
	 * and preferences, re-keys the cheats toggle, and enables state export only when a state file
	 * exists.
	 */
	@Override
	public void configurePreferences(String aRootKey) {
		screenGroup = (PreferenceGroup) preferenceScreen.findPreference("screenGameSettings");
		if(screenGroup != null) {
			
			// Hook up menu item callbacks
			
			Preference exportPathPreference = preferenceScreen.findPreference("gameBackupMemExport");
			if (exportPathPreference != null) {
				exportPathPreference.setOnPreferenceClickListener(this);
			}
			
			Preference importPathPreference = preferenceScreen.findPreference("gameBackupMemImport");
			if (importPathPreference != null) {
				importPathPreference.setOnPreferenceClickListener(this);
			}
			
			Preference exportSafPreference = preferenceScreen.findPreference("safGameBckMemExport");
			if (exportSafPreference != null) {
				exportSafPreference.setOnPreferenceClickListener(this);
			}
			
			Preference importSafPreference = preferenceScreen.findPreference("safGameBckMemImport");
			if (importSafPreference != null) {
				importSafPreference.setOnPreferenceClickListener(this);
			}
			
			Preference resetPreference = preferenceScreen.findPreference("gameBackupMemReset");
			if (resetPreference != null) {
				resetPreference.setOnPreferenceClickListener(this);
			}
			
			Preference revertMemPreference = preferenceScreen.findPreference("gameBackupMemRevert");
			if (revertMemPreference != null) {
				revertMemPreference.setOnPreferenceClickListener(this);
			}
			
			Preference importStatesPreference = preferenceScreen.findPreference("gameStateImport");
			if (importStatesPreference != null) {
				importStatesPreference.setOnPreferenceClickListener(this);
			}
			
			Preference exportStatesPreference = preferenceScreen.findPreference("gameStateExport");
			if (exportStatesPreference != null) {
				exportStatesPreference.setOnPreferenceClickListener(this);
			}
			
			// The cheats toggle may already carry the per-game key instead of "applyGameCheats",
			// so that key is tried as a fallback.
			String toggleKey = pathConfig.getApplyCheatsKey();
			Preference applyCheatsPreference = preferenceScreen.findPreference("applyGameCheats");
			if (applyCheatsPreference != null) {
				applyCheatsPreference.setOnPreferenceClickListener(this);
			}
			else if (toggleKey != null) {
				applyCheatsPreference = preferenceScreen.findPreference(toggleKey);
				if (applyCheatsPreference != null) {
					applyCheatsPreference.setOnPreferenceClickListener(this);
				}
			}
			
			// Hide preferences if not applicable to this module or at this time
			
			if (!emuConfig.hasSelectedLibraries()) {
				DeviceInfoUtils.removeFromGroup(this, "screenGameSettings", "categoryBackupMemory");
			}
			
			if (!emuConfig.isSelectedSaveDisabled()) {
				DeviceInfoUtils.removeFromGroup(this, "screenGameSettings", "categoryGameCheats");
			}
			
			if (!emuConfig.isSelectedBackupDisabled() || !AppData.isLollipopOrLater) {
				DeviceInfoUtils.removeFromGroup(this, "screenGameSettings", "categoryGameData");
			}
			
			// The advanced category needs both a ROM item and the launch extra from the intent.
			if (currentRom == null || launchExtra == null) {
				DeviceInfoUtils.removeFromGroup(this, "screenGameSettings", "categoryGameAdvanced");
			}
			
			// Setup backup memory section
			
			backupMemoryGroup = (PreferenceGroup) preferenceScreen.findPreference("categoryBackupMemory");
			if (backupMemoryGroup != null) {
				
				// n64Crc is null on first start but restored after recreation, so the CRC and the
				// name lookup run once. getRomCrc may instead start an import or extraction and
				// return null, in which case no lookup task runs.
				if (emuConfig.isSelectedN64()) {
					initMemoryFiles();
					if (n64Crc == null) {
						n64Crc = getRomCrc(pathConfig.currentGamePath, true);
						File datFile = new File(emuContext.dataSaveDir, "mupen64plus.ini");
						if(n64Crc != null && datFile.exists()) {
							new CrcLookupTask(n64Crc, datFile.getAbsolutePath()).execute();
						}
					}
				}
				
				PathPreference pathPreference = (PathPreference) preferenceScreen.findPreference("gameBackupMemImport");
				Preference safPreference = preferenceScreen.findPreference("safGameBckMemImport");
				// Lollipop and later keep the document-picker preference and drop the path one;
				// older devices keep the path preference, attach it to this activity, and drop the
				// picker one. The import summary lists every tag, including .srm, unlike
				// getExtensionLabel.
				if (pathPreference != null && safPreference != null) {
					if (AppData.isLollipopOrLater) {
						importPreference = safPreference;
						DeviceInfoUtils.removeFromGroup(this, "categoryBackupMemory", "gameBackupMemImport");
					}
					else {
						importPreference = pathPreference;
						pathPreference.attach(this, pathConfig);
						DeviceInfoUtils.removeFromGroup(this, "categoryBackupMemory", "safGameBckMemImport");
					}
					List<String> paths = new ArrayList<String>();
					for (String ext : emuConfig.getSelectedCore().tags) {
						paths.add("*" + ext);
					}
					String extension = " (" + TextUtils.join(", ", paths) + ") ";
					if (importPreference != null) {
						importPreference.setSummary(getString(R.string.gameBackupMemoryImport_summary, extension));
					}
				}
				
				pathPreference = (PathPreference) preferenceScreen.findPreference("gameBackupMemExport");
				safPreference = preferenceScreen.findPreference("safGameBckMemExport");
				if (pathPreference != null && safPreference != null) {
					if (AppData.isLollipopOrLater) {
						exportPreference = safPreference;
						DeviceInfoUtils.removeFromGroup(this, "categoryBackupMemory", "gameBackupMemExport");
					}
					else {
						exportPreference = pathPreference;
						pathPreference.attach(this, pathConfig);
						DeviceInfoUtils.removeFromGroup(this, "categoryBackupMemory", "safGameBckMemExport");
					}
					String extension = getExtensionLabel();
					if (exportPreference != null) {
						exportPreference.setSummary(getString(R.string.gameBackupMemoryExport_summary, extension));
					}
				}
				
				// The save name always comes from the first tag; N64 operations use memoryFiles
				// instead, but saveBackupFile built below still feeds the revert check in
				// onPreferenceClick.
				saveExtension = emuConfig.getSelectedCore().tags.get(0);
				saveFile = new File(saveDir, gameName + saveExtension);
				rtcFile = new File(saveDir, gameName + ".rtc");
				
				// From here exportPreference and revertPreference are used without null checks, so
				// both preference pairs and the revert preference must exist in the XML.
				if (emuConfig.isSelectedN64()) {
					if (!hasMemoryFiles()) {
						exportPreference.setEnabled(false);
					}
				}
				else if (!saveFile.exists()) {
					exportPreference.setEnabled(false);
				}
				
				revertPreference = preferenceScreen.findPreference("gameBackupMemRevert");
				saveBackupFile = new File(saveFile.getAbsolutePath() + ".bck");
				rtcBackupFile = new File(rtcFile.getAbsolutePath() + ".bck");
				if (emuConfig.isSelectedN64()) {
					if (!hasBackupFiles()) {
						revertPreference.setEnabled(false);
					}
				}
				else if (!saveBackupFile.exists()) {
					revertPreference.setEnabled(false);
				}
			}
			
			// Setup cheats section
			
			cheatsGroup = (PreferenceGroup) preferenceScreen.findPreference("categoryGameCheats");
			if (cheatsGroup != null) {
				// The toggle is found under its XML key or its per-game key, then re-keyed to
				// getApplyCheatsKey(), the key onPreferenceClick matches by its "_ApplyGameCheats"
				// suffix.
				applyCheatsToggle = (TogglePreference) findCheatsToggle("applyGameCheats", pathConfig.getApplyCheatsKey());
				if (applyCheatsToggle != null) {
					boolean enabled = pathConfig.isApplyCheats();
					String key = pathConfig.getApplyCheatsKey();
					applyCheatsToggle.setKey(key);
					applyCheatsToggle.setCheckedInternal(enabled);
				}
			}
			
			Preference stateExportPreference = preferenceScreen.findPreference("gameStateExport");
			if (stateExportPreference != null) {
				String statePath = pathConfig.stateFilePath;
				stateExportPreference.setEnabled(new File(statePath).exists());
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public void onControllerKey(int action, int key, KeyEvent keyEvent) {
		// action is a 1-based position in the cheats category; action 3 reaches index 2 and
		// forwards the key only if that preference is a TogglePreference, while 0 or a position
		// past the end is ignored.
		if(action > 0 && cheatsGroup != null && (action - 1) < cheatsGroup.getPreferenceCount()) {
			Preference pref = cheatsGroup.getPreference(action - 1);
			if(pref instanceof TogglePreference) {
				((TogglePreference) pref).handleDpadKey(key);
			}
		}
	}

	/**
	 * Called when the RomImportTask started by getRomCrc ends. Result code -4 on Nougat MR1 or
	 * later stores the target directory and size, then shows confirmation dialog 101 with a
	 * free-space button, which onConfirmResult handles. Otherwise messages go out through
	 * messageViewModel.text, which GameSettingsCallback observes.
	 */
	@Override
	public void onImportFinished(RomImportTask.ImportResult result, boolean saveOnly, boolean pathOnly, CoreInfo coreInfo) {
		extractTask = null;
		if (AppData.isNougatMr1OrLater && result != null && result.resultCode == -4) {
			String title = getString(R.string.error_title);
			String message = getString(R.string.error_storage_lack);
			StorageViewModel.StorageRequest storageInfo = new StorageViewModel.StorageRequest(result.targetDir, result.totalSize);
			romViewModel.storageRequest.setValue(storageInfo);
			ActivityDelegate.newInstance(101, title, message, R.drawable.ic_action_error, false,
					getString(R.string.actionFreeSpace_title))
					.show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
			return;
		}
		
		// Code 0 with missing or failed files sets no message here; missing files instead raise
		// warning dialog 100 below unless the code is -5.
		if (result != null) {
			if (result.resultCode == 0
					&& result.missingFiles.isEmpty() && result.failedFiles.isEmpty()) {
				messageViewModel.text.setValue(getString(R.string.toast_operationDone));
			}
			else if (result.resultCode != 0) {
				if (result.resultCode == -4) {
					messageViewModel.text.setValue(getString(R.string.error_storage_lack));
				}
				else {
					messageViewModel.text.setValue(getString(R.string.toast_operationFailed));
				}
			}
		}
		
		// For a save-only import the core info is handed to pendingImport, which the
		// CoreSelectionObserver registered in getRomCrc receives.
		if (saveOnly) {
			romViewModel.pendingImport.setValue(coreInfo);
		}
		else if (result != null && !result.missingFiles.isEmpty() && result.resultCode != -5) {
			ActivityDelegate.newInstance(100,
					getString(R.string.warning_title), getString(R.string.dialogWarning_importGameFiles, TextUtils.join(",", result.missingFiles)),
					R.drawable.ic_action_warning, false, null)
					.show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
		}
	}

	/**
	 * Removes the game_mem_temp folder used by the document export and the multi-file import; it
	 * does nothing when no temp directory is available.
	 */
	public final void clearTempDir() {
		String tempDirPath = AppData.getTempDir(this);
		if (tempDirPath != null) {
			String tempDir = tempDirPath + File.separator + "game_mem_temp";
			File gameTemp = new File(tempDir);
			if(gameTemp.exists() && gameTemp.isDirectory()) {
				FileUtil.deleteRecursive(gameTemp);
			}
		}
	}
	
	/**
	 * Installs a confirmed imported state as this game's auto state at
	 * saves/auto/<gameId>.<core>.sta with a .png beside it. A non-OK result does nothing and
	 * leaves the unpacked folder and zip in place.
	 */
	@Override
	public void onStateImported(int requestCode, int resultCode, ArtSource artSource) {
		if (resultCode == RESULT_OK) {
			File finalFile = new File(artSource.dirPath + ".zip");
			
			String core = emuConfig.getSelectedName();
			int coreIdx = emuConfig.indexOfCore(core);
			String statePath = emuConfig.getCoreSubDirectory(this, coreIdx, "saves") + "/" + "auto" + "/"
					+ pathConfig.currentGameId + "." + core + ".sta";
			File stateFile = new File(statePath);
			File stateImage = new File(statePath + ".png");
			// Rotate the existing auto states before overwriting
			if (stateFile.exists() && pathConfig.autoSaveNum >= 2) {
				try {
					File stateArchive = new File(statePath + "1");
					File stateArchiveImage = new File(statePath + "1.png");
					if (pathConfig.autoSaveNum == 3 && stateArchive.exists()) {
						File stateArchive2 = new File(statePath + "2");
						File stateArchiveImage2 = new File(statePath + "2.png");
						
						FileUtils.copyFile(stateArchive, stateArchive2);
						if (stateArchiveImage.exists()) {
							FileUtils.copyFile(stateArchiveImage, stateArchiveImage2);
						}
						else {
							stateArchiveImage2.delete();
						}
					}
					FileUtils.copyFile(stateFile, stateArchive);
					if (stateImage.exists()) {
						FileUtils.copyFile(stateImage, stateArchiveImage);
					}
					else {
						stateArchiveImage.delete();
					}
				}
				catch (Exception e) {
					// Nonfatal error
					e.printStackTrace();
				}
			}
			File stateFileIn = new File(artSource.stateFilePath);
			File stateImageIn = new File(artSource.stateImagePath);
			// If either copy fails, the temp folder and zip are kept and the screen stays open; on
			// success both are removed and the screen finishes.
			try {
				FileUtils.copyFile(stateFileIn, stateFile);
				FileUtils.copyFile(stateImageIn, stateImage);
			}
			catch (IOException e) {
				e.printStackTrace();
				Logger.log("CBLOG_WARNING", "Copy save file error!");
				Messages.showToast(this, getString(R.string.toast_fileReadError));
				return;
			}
			FileUtil.deleteRecursive(new File(artSource.dirPath));
			finalFile.delete();
			finish();
		}
	}

	@Override
	public void onConfirmResult(int requestCode, int resultCode) {
		// Request 51 with -1 (positive) imports the document URIs stored in artPaths. Each
		// document is first copied into game_mem_temp under its display name, then imported the
		// same way as the path import, and the temp folder is cleared afterwards on both outcomes.
		if(requestCode == 51) {
			if(resultCode == -1) {
				List<String> uriList = stateViewModel.artPaths.getValue();
				List<File> records = new ArrayList<>();
				String dirPath = AppData.getTempDir(this);
				if(dirPath == null || uriList == null) {
					Messages.showToast(this, getString(R.string.toast_operationCancelled));
					return;
				}
				// Copy the selected documents to a temp folder
				String tempDirPath = dirPath + File.separator + "game_mem_temp";
				new File(tempDirPath).mkdirs();
				for(String path : uriList) {
					Uri uri = Uri.parse(path);
					try {
						Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
						if(returnCursor != null) {
							try {
								if (returnCursor.moveToFirst()) {
									String displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
									long docSize = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
									// The display name is cut to its last path segment; empty, "."
									// and ".." are skipped, and the canonical-path check drops any
									// name that would resolve outside the temp folder.
									String fileName = displayName != null ? new File(displayName).getName() : null;
									if (TextUtils.isEmpty(fileName) || fileName.equals(".") || fileName.equals("..")) {
										continue;
									}
			
									File tempImportFile = new File(tempDirPath, fileName);
									String tempDirCanonical = new File(tempDirPath).getCanonicalPath() + File.separator;
									if (!tempImportFile.getCanonicalPath().startsWith(tempDirCanonical)) {
										continue;
									}
			
									// Opening the descriptor first checks the document can be
									// read; it is closed at once and the copy reopens the URI.
									ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
									if(pfd != null) {
										pfd.close();
										long total = FileUtil.copyUriToFile(this, tempImportFile, uri);
			
										// A reported size of 0 is treated as unknown; otherwise a
										// copy of a different length is deleted and not imported.
										if(docSize != 0 && total != docSize) {
											Logger.log("CBLOG_ERROR", "Import file failed! imported file = "
													+ tempImportFile.getAbsolutePath() + ", imported size = "
													+ total);
											if (tempImportFile.exists()) {
												tempImportFile.delete();
											}
										}
										else {
											records.add(tempImportFile);
										}
									}
								}
							}
							finally {
								returnCursor.close();
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				boolean success = true;
				// Every path that succeeds, including a crcMatches match, continues, so reaching
				// the assignment below means that record failed. For non-N64 cores each record
				// refreshes the .bck from the current save first, so after two records the backup
				// holds the first import.
				for (File record: records) {
					if (emuConfig.isSelectedN64()) {
						if (importSaveFile(record)) {
							continue;
						}
					}
					else {
						if (crcMatches(record, saveFile)) {
							continue;
						}
						boolean backedUp = false;
						try {
							if (saveFile.exists()) {
								FileUtils.copyFile(saveFile, saveBackupFile);
								if (usesRtc && rtcFile.exists()) {
									FileUtils.copyFile(rtcFile, rtcBackupFile);
								}
							}
							backedUp = true;
							if (saveFile.getName().endsWith(".dsv") && !record.getName().toLowerCase().endsWith(".dsv")) {
								FileUtils.copyFile(record, new File(saveDir, gameName + ".sav"));
								
								if (saveFile.exists()) {
									saveFile.delete();
								}
								File saveBak = new File(saveFile.getAbsolutePath() + ".bak");
								if (saveBak.exists()) {
									saveBak.delete();
								}
								continue;
							}
							// With an RTC core, an .rtc record replaces rtcFile instead of the
							// save.
							if (usesRtc && record.getName().toLowerCase().endsWith(".rtc")) {
								FileUtils.copyFile(record, rtcFile);
								continue;
							}
							FileUtils.copyFile(record, saveFile);
							continue;
						}
						catch (IOException e) {
							e.printStackTrace();
							if (backedUp) {
								try {
									if (saveBackupFile.exists()) {
										FileUtils.copyFile(saveBackupFile, saveFile);
										if (usesRtc && rtcBackupFile.exists()) {
											FileUtils.copyFile(rtcBackupFile, rtcFile);
										}
									}
								}
								catch (IOException e2) {
									e.printStackTrace();
								}
							}
						}
					}
					success = false;
				}
				if (success) {
					Messages.showToast(this, getString(R.string.toast_operationDone));
				}
				else {
					Messages.showToast(this, getString(R.string.toast_fileReadError));
				}
				// The refresh matters only after a positive answer, since the backup made here can
				// enable revert.
				clearTempDir();
				// As after a path import: the backup just made enables revert.
				refreshPreferenceStates(this);
			}
			else {
				clearTempDir();
				Messages.showToast(this, getString(R.string.toast_operationCancelled));
			}
		}
		else if (requestCode == 101 && resultCode == -3) {
			Intent intent = new Intent();
			StorageViewModel.StorageRequest storageInfo = romViewModel.storageRequest.getValue();
			if (AppData.isOreoOrLater && storageInfo != null) {
				try {
					intent.putExtra(StorageManager.EXTRA_UUID,
							getSystemService(StorageManager.class).getUuidForPath(storageInfo.path));
					intent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, storageInfo.requestedBytes);
					intent.setAction(StorageManager.ACTION_MANAGE_STORAGE);
					startActivityForResult(intent, 2000);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				intent.setAction(StorageManager.ACTION_MANAGE_STORAGE);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Returns the header CRC string from EmuFunctionJni.getHeaderCRC, or null when the ROM is
	 * missing, when the CRC cannot be taken yet, or when an import or extraction was started in
	 * the background to run later. A ROM in app storage is first checked against its import
	 * record, then re-imported from the recorded URIs when doImport is set; a readable archive is
	 * extracted and the extracted ROM read; any other file is read directly.
	 */
	public final String getRomCrc(String romPath, boolean doImport) {
		if(romPath == null) {
			return null;
		}
		boolean inAppStorage = emuConfig.isInAppStorage(this, romPath);
		File romFile = new File(romPath);
		if(!inAppStorage && !romFile.exists()) {
			return null;
		}
		if(inAppStorage) {
			ConfigFile config;
			ConfigFile.ConfigSection importRecord;
			if (FileTypes.isCompressed(romPath)) {
				config = new ConfigFile(emuConfig.getUriConfigPath(this));
				importRecord = config.getSection(RomImportTask.formatDisplayName(romFile.getName()));
				if (importRecord != null) {
					String targetPath = importRecord.get("target");
					long thisSize = FileUtil.parseLongOr(importRecord.get("target_size"), 0L);
					// The import is taken as complete only when the recorded target exists with
					// the recorded size, plus all listed files for a cue sheet; the CRC is then
					// read from romPath itself.
					if(targetPath != null && thisSize != 0) {
						File extractedPath = new File(targetPath);
						if (extractedPath.exists() && extractedPath.length() == thisSize
								&& (FileUtil.isCueFile(extractedPath) ? FileUtil.allListedFilesExist(extractedPath) : true)) {
							return EmuFunctionJni.getHeaderCRC(romPath);
						}
					}
				}
			}
			else {
				config = null;
				importRecord = null;
			}
			// The pendingImport observer is added on each call with doImport set, and receives the
			// result of the save-only import started below.
			if(doImport) {
				romViewModel.pendingImport.observe(this, new CoreSelectionObserver(this));
				if (config == null) {
					importRecord = new ConfigFile(emuConfig.getUriConfigPath(this))
							.getSection(RomImportTask.formatDisplayName(romFile.getName()));
				}
				List<Uri> importUris = new ArrayList<Uri>();
				if(importRecord != null) {
					// The record stores count and then uri0 … uri(count-1); empty entries are
					// skipped, and a task starts only when at least one URI remains.
					int count = FileUtil.parseIntOr(importRecord.get("count"), 0);
					for(int i=0; i<count; i++) {
						String uriPath = importRecord.get("uri" + i);
						if(!TextUtils.isEmpty(uriPath)) {
							importUris.add(Uri.parse(uriPath));
						}
					}
				}
				if(!importUris.isEmpty()) {
					String selectedRom = romFile.exists() ? romPath : null;
					CoreInfo coreInfo = new CoreInfo(true, false, false, false, null, 0, null, selectedRom);
					extractTask = new RomImportTask(this, true, coreInfo, false, null);
					extractTask.execute(importUris.toArray(new Uri[0]));
					return null;
				}
			}
		}
		if(romFile.exists() && FileUtil.isReadable(romFile)) {
			ArchiveExtractor2 extractor = new ArchiveExtractor2(this, pathConfig, new File(romPath));
			// Zip archives are handled here only when getSelectedMenuType() is 0.
			if (extractor.valid && (!extractor.isZip || emuConfig.getSelectedSortOrder() == 0)) {
				// When extraction succeeds at once the CRC comes from the extracted ROM; otherwise
				// leftover directories are pruned, free space is checked, and the extraction
				// fragment runs in the background with mode 6, so this call returns null.
				String displayName = null;
				if (romFileInfo != null) {
					displayName = romFileInfo.second;
				}
				String baseName;
				if (currentRom != null) {
					baseName = currentRom.getIdHex();
				}
				else {
					baseName = FileUtil.getBaseName(extractor.archiveFile);
				}
				
				String extractDir = emuConfig.getRomDirectory(this, currentRom);
				String extractedRomPath = emuConfig.extractArchive(extractor, extractDir, displayName, baseName);
				
				if (extractedRomPath != null) {
					String result = EmuFunctionJni.getHeaderCRC(extractedRomPath);
					return result;
				}
				FileUtil.pruneDirectories(new File(extractDir), 2);
				
				if (!extractor.ensureSpace(1, null)) {
					Messages.showToast(this, getString(R.string.toast_extractorMemoryFail));
					return null;
				}
				
				CoreInfo coreInfo = new CoreInfo(true, false, false, true, null, 0, null, null);
				extractRomsFragment.beginExtraction(romPath, extractDir, baseName, displayName, coreInfo, 6);
				
				return null;
			}
			String result = EmuFunctionJni.getHeaderCRC(romPath);
			return result;
		}
		// A missing or unreadable ROM is logged, reported when error reporting is on, and shown
		// through messageViewModel; outside legacy storage and app storage the message adds the
		// import hint.
		Logger.log("CBLOG_ERROR", "ROM does not exist: '" + romPath + "'");
		if (ErrorHolder.isEnabled()) {
			ErrorHolder.report("OPEN_ROM", "fail_crash");
		}
		String message = getString(R.string.dialogWarning_removedRom);
		if (!emuContext.isLegacyStorage() && !emuConfig.isInAppStorage(this, romPath)) {
			message = message + " " + getString(R.string.dialogWarning_importGame);
		}

		messageViewModel.text.setValue(message);
		return null;
	}
	
	/**
	 * True when any tag has a gameName + tag + ".bck" file; the tags come from the core, so
	 * gameName must be final before this is called.
	 */
	public final boolean hasBackupFiles() {
		for (String extension : emuConfig.getSelectedCore().tags) {
			File backup = new File(saveDir, gameName + extension + ".bck");
			if (backup.exists()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any existing file in memoryFiles is enough; a null list counts as none.
	 */
	public final boolean hasMemoryFiles() {
		if (memoryFiles != null) {
			for (File file : memoryFiles) {
				if (file.exists()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Looks up the N64 title for a CRC in the given ini file.
	 */
	public class CrcLookupTask extends AsyncTask<Void, Void, String> {
		
		public final String crc;
		public final String datPath;
		
		public CrcLookupTask(String crc, String finalPath) {
			// Only the passed CRC is upper-cased, so ini values must already be upper case to
			// match.
			this.crc = crc.toUpperCase();
			this.datPath = finalPath;
		}

		@Override
		public String doInBackground(Void... arg0) {
			// Returns the GoodName of the first section whose CRC equals the lookup value, or null
			// when no section matches or the file yields no sections.
			List<ConfigFile.ConfigSection> sections = new ConfigFile(datPath).sections;
			if(sections != null) {
				for(ConfigFile.ConfigSection section : sections) {
					String crcValue = section.get("CRC");
					if (crcValue != null && crcValue.equals(crc)) {
						String name = section.get("GoodName");
						return name;
					}
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Undoes the orientation setting applied in onPreExecute, whether or not a name was
			// found.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Utility.unlockOrientation(EmuMenuGameSettingsActivity.this);
			
			n64Name = result;
			// A looked-up name replaces gameName, so the memory file names are rebuilt from it; with
			// no matching line the ROM's own name stays.
			if (result != null) {
				gameName = result;
			}
			// Always rebuilt, so export follows the memory files under the final gameName.
			initMemoryFiles();
			if (!EmuMenuGameSettingsActivity.this.hasMemoryFiles()) {
				exportPreference.setEnabled(false);
			}
			else {
				exportPreference.setEnabled(true);
			}
		}

		@Override
		public void onPreExecute() {
			Utility.setOrientationFromRotation(EmuMenuGameSettingsActivity.this);
			String message = getString(R.string.text_wait);
			// An indeterminate, cancelable dialog that a touch outside it does not dismiss.
			progressDialog = ProgressDialog.show(EmuMenuGameSettingsActivity.this, "", message, true, true);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
}

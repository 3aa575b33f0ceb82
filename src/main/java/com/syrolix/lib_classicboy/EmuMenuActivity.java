package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.assets.RomImportTask;
import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.dialog.BaseActivity;
import app.dialog2.DialogUtils;
import app.dialog2.IssueReportDialog;
import app.files.ConfigFile;
import app.files.FileSearch;
import app.files.FileTypes;
import app.files.MultiChoiceListener;
import app.files.MultiCopyListener;
import app.files.SelectionListener;
import app.files.SingleCopyListener;
import app.input.controller.ControllerInputListener;
import app.parcel.ConfigState;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.playlist.art.StorageViewModel;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.DeviceInfoUtils;
import app.ui.EmuDismissListener;
import app.ui.EmuExtractObserver;
import app.ui.EmuOptionCallback;
import app.ui.ErrorToastObserver;
import app.ui.ExtraKeys;
import app.ui.FileChoiceListener;
import app.ui.FileUtil;
import app.ui.GameLoadObserver;
import app.ui.IconArrayAdapter;
import app.ui.NoOpChoiceListener;
import app.ui.ResetGameAction;
import app.ui.RomExtractFragment2;
import app.ui2.TextViewModel;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.ResumePreference;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The menu of one core: resume or start the current game, pick one of the recent games, and open
 * the game settings, cheats, core settings, controller settings and memory cards. Started with a
 * game (a list entry, or a file opened from another app) it starts that game at once and closes
 * when the game ends. The game's result tells whether it closed for a settings screen, which is
 * then shown before the game is started again where it stopped.
 */
public class EmuMenuActivity extends BaseActivity implements Preference.OnPreferenceClickListener,
		IssueReportDialog.IssueReportListener, RomImportTask.ImportListener {
	
	// Request codes of the screens started from here
	public static final int RC_CHEATS = 1;
	public static final int RC_SETTINGS = 2;
	public static final int RC_GAME = 3;
	public static final int RC_GAME_SETTINGS = 4;
	
	/** Recent games are kept per core as "<core>_recentGame0" (the latest) to "_recentGame9". */
	public static final String RECENT_GAME_FORMAT = "%1$s_recentGame%2$d";
	public static final int MAX_RECENT_GAMES = 10;
	
	public AppConfig settings;
	public CoreRegistry emulatorSettings;
	public AppData emuContext = null;
	public AppSettings emuConfig = null;
	public Controller controller = null;
	public GameItem currentPlayItem;
	public String launchTag;
	/** True when started with a game: the menu closes once that game ends. */
	public boolean closeAfterGame;
	public ArrayList<String> recentGamePaths;
	public AlertDialog recentGamesDialog;
	public RomExtractFragment2 extractRomsFragment;
	public ExtractViewModel extractViewModel;
	public StorageViewModel romViewModel;
	public TextViewModel messageViewModel;
	public RomImportTask importTask;
	public ResumePreference resumePreference;
	
	// The ROM the game was last started with, and the state it handed back when it closed for a
	// settings screen; used to start it again.
	public String lastRomPath;
	public long pendingMenuState;
	public int pendingGameSpeed;
	public GameActivity.GameStatus pendingGameStatus;
	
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
	public void onCreate(Bundle savedInstanceState) {
		settingsMode = true;
		super.onCreate(savedInstanceState);
		
		settings = AppConfig.getInstance();
		emulatorSettings = CoreRegistry.getInstance();
		Intent intent = getIntent();
		if (settings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			new ControllerInputListener(null, controller);
		}
		emuContext = new AppData(this);
		emuConfig = new AppSettings(this, emuContext);
		// AppSettings selects the core stored as selected. The callers store theirs before starting
		// this menu; the index in the intent is stored again when it differs.
		int coreIndex = intent.getIntExtra(ExtraKeys.coreLaunchIndexKey, -1);
		if (coreIndex >= 0 && coreIndex < emulatorSettings.getCoreCount()
				&& coreIndex != emulatorSettings.getSelectedIndex()) {
			emuConfig.setEmuCoreSelected(coreIndex);
			emuConfig = new AppSettings(this, emuContext);
		}
		// The core's settings file (cheats, memory cards, BIOS files) is read before any screen
		// started from here looks at it.
		PrefsLoader.loadSettings(this, emuContext, emuConfig);
		
		// A file opened from another app becomes the current game
		String intentRom = intent.getStringExtra("intentRom");
		if (savedInstanceState == null && !TextUtils.isEmpty(intentRom)) {
			emuConfig.setCurrentGame(this, intentRom, null);
			emuConfig = new AppSettings(this, emuContext);
		}
		currentPlayItem = intent.getParcelableExtra(ExtraKeys.currentPlayItemKey);
		launchTag = intent.getStringExtra(ExtraKeys.coreLaunchTagKey);
		closeAfterGame = currentPlayItem != null || !TextUtils.isEmpty(intentRom);
		
		if (savedInstanceState != null) {
			lastRomPath = savedInstanceState.getString("BUNDLE_KEY_LAST_ROM");
			pendingMenuState = savedInstanceState.getLong("BUNDLE_KEY_MENU_STATE");
			pendingGameSpeed = savedInstanceState.getInt("BUNDLE_KEY_GAME_SPEED");
			pendingGameStatus = savedInstanceState.getParcelable("BUNDLE_KEY_GAME_STATUS");
		}
		
		loadRecentGames();
		setTitle(emuConfig.getLocalizedString(emulatorSettings.getSelectedTitle()));
		
		// Headless fragment that extracts archived games
		FragmentManager fragmentManager = getSupportFragmentManager();
		extractRomsFragment = (RomExtractFragment2) fragmentManager.findFragmentByTag("STATE_EXTRACT_ROMS_FRAGMENT_V4");
		if (extractRomsFragment == null) {
			extractRomsFragment = new RomExtractFragment2();
			fragmentManager.beginTransaction().add(extractRomsFragment, "STATE_EXTRACT_ROMS_FRAGMENT_V4").commit();
		}
		
		ViewModelProvider provider = new ViewModelProvider(this);
		extractViewModel = provider.get(ExtractViewModel.class);
		extractViewModel.outputPath.observe(this, new EmuExtractObserver(this));
		romViewModel = provider.get(StorageViewModel.class);
		romViewModel.pendingImport.observe(this, new GameLoadObserver(this));
		messageViewModel = provider.get(TextViewModel.class);
		messageViewModel.text.observe(this, new ErrorToastObserver(this));
		
		loadPreferences(null, R.xml.preferences_emu_menu);
		
		// Started with a game: it resumes at once, unless the opened file is a BIOS of this core,
		// which is offered for install first.
		if (savedInstanceState == null && closeAfterGame) {
			if (TextUtils.isEmpty(intentRom) || !offerBiosInstall(intentRom)) {
				launchSelectedGame(true, false, null, 0, true);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("BUNDLE_KEY_LAST_ROM", lastRomPath);
		outState.putLong("BUNDLE_KEY_MENU_STATE", pendingMenuState);
		outState.putInt("BUNDLE_KEY_GAME_SPEED", pendingGameSpeed);
		outState.putParcelable("BUNDLE_KEY_GAME_STATUS", pendingGameStatus);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) {
			controller.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		DialogUtils.dismissAll();
		if (controller != null) {
			controller.exit();
		}
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed() {
		// While an import runs, back cancels it instead of leaving the menu.
		if (importTask != null) {
			importTask.cancel(true);
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (emulatorSettings.settings.standAloneEnabled) {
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
			DialogUtils.showHelp(this, emuContext, emuConfig);
			return true;
		}
		else if (id == R.id.menuItem_reset) {
			String coreTitle = emuConfig.getLocalizedString(emulatorSettings.getSelectedTitle());
			DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title),
					getString(R.string.actionResetModulePrefs_popupMessage, coreTitle), new ResetGameAction(this));
			return true;
		}
		else if (id == R.id.menuItem_browser) {
			startActivity(new Intent(this, BrowserActivity.class));
			return true;
		}
		else if (id == R.id.menuItem_settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), RC_SETTINGS);
			return true;
		}
		else if (id == R.id.menuItem_about) {
			// The selected core's version, about text and core info.
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void configurePreferences(String rootKey) {
		resumePreference = (ResumePreference) findPreference("actionResume");
		String[] keys = { "actionResume", "actionStartGame", "actionRecentGames", "gameCheats",
				"screenGameSettings", "screenCoreSettings", "screenInput", "screenMemCard", "actionIssueReport" };
		for (String key : keys) {
			Preference preference = findPreference(key);
			if (preference != null) {
				preference.setOnPreferenceClickListener(this);
			}
		}
		// Cheats and memory cards are offered only when the core's settings file describes them.
		if (PrefsLoader.cheatSettings == null) {
			DeviceInfoUtils.removeFromGroup(this, "categoryEmuGame", "gameCheats");
		}
		if (PrefsLoader.memCardSettings == null) {
			DeviceInfoUtils.removeFromGroup(this, "categoryEmuSettings", "screenMemCard");
		}
		refreshGameState();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("actionResume")) {
			launchSelectedGame(true, false, null, 0, true);
		}
		else if (key.equals("actionStartGame")) {
			launchSelectedGame(false, false, null, 0, true);
		}
		else if (key.equals("actionRecentGames")) {
			showRecentGames();
		}
		else if (key.equals("gameCheats")) {
			openCheats();
		}
		else if (key.equals("screenGameSettings")) {
			Intent intent = new Intent(this, EmuMenuGameSettingsActivity.class);
			intent.putExtra(ExtraKeys.coreLaunchTagKey, launchTag);
			if (currentPlayItem != null) {
				intent.putExtra(ExtraKeys.currentPlayItemKey, currentPlayItem);
			}
			startActivity(intent);
		}
		else if (key.equals("screenCoreSettings")) {
			startActivity(new Intent(this, EmuMenuAdvancedActivity.class));
		}
		else if (key.equals("screenInput")) {
			startActivity(new Intent(this, EmuMenuControllerActivity.class));
		}
		else if (key.equals("screenMemCard")) {
			startActivity(new Intent(this, EmuMenuMemCardActivity.class));
		}
		else if (key.equals("actionIssueReport")) {
			showIssueReport();
		}
		else {
			return false;
		}
		return true;
	}
	
	/**
	 * Brings the entries in line with the current game: its name, the screenshot of its auto save,
	 * and the entries that need a game.
	 */
	public void refreshGameState() {
		String romPath = emuConfig.currentGamePath;
		boolean hasGame = !TextUtils.isEmpty(romPath);
		String summary = hasGame ? new File(romPath).getName() : getString(R.string.emuMenu_noGame_summary);
		if (resumePreference != null) {
			File stateImage = new File(emuConfig.stateFilePath + ".png");
			// The lock mark stays while there is no auto save to resume from.
			resumePreference.hideLockScreen = hasGame && new File(emuConfig.stateFilePath).exists();
			resumePreference.screenRenderer = currentPlayItem;
			resumePreference.setScreenDrawable(hasGame && stateImage.exists()
					? Drawable.createFromPath(stateImage.getAbsolutePath()) : null);
			resumePreference.setSummary(summary);
			resumePreference.setEnabled(hasGame);
		}
		String[] gameKeys = { "actionStartGame", "gameCheats", "screenGameSettings" };
		for (String key : gameKeys) {
			Preference preference = findPreference(key);
			if (preference != null) {
				preference.setEnabled(hasGame);
			}
		}
		Preference startPreference = findPreference("actionStartGame");
		if (startPreference != null) {
			startPreference.setSummary(summary);
		}
		Preference recentPreference = findPreference("actionRecentGames");
		if (recentPreference != null) {
			recentPreference.setEnabled(recentGamePaths != null && !recentGamePaths.isEmpty());
		}
	}
	
	/**
	 * Starts the current game once its ROM is at hand: a game imported into app storage is imported
	 * again from its sources when doImport is set, and an archive is extracted first. Both finish
	 * through the view models (GameLoadObserver, EmuExtractObserver), which start the game.
	 */
	public final void launchSelectedGame(boolean resume, boolean loadState, String stateName, int stateSlot, boolean doImport) {
		String romPath = emuConfig.currentGamePath;
		if (TextUtils.isEmpty(romPath)) {
			messageViewModel.text.setValue(getString(R.string.emuMenu_noGame_summary));
			return;
		}
		File romFile = new File(romPath);
		if (doImport && emulatorSettings.isInAppStorage(this, romPath)) {
			ConfigFile.ConfigSection importRecord = new ConfigFile(emulatorSettings.getUriConfigPath(this))
					.getSection(RomImportTask.formatDisplayName(romFile.getName()));
			if (importRecord != null) {
				// An archive whose extracted file is still there, with the recorded size, starts
				// from that file.
				if (FileTypes.isCompressed(romPath)) {
					String targetPath = importRecord.get("target");
					long targetSize = FileUtil.parseLongOr(importRecord.get("target_size"), 0L);
					if (targetPath != null && targetSize != 0) {
						File target = new File(targetPath);
						if (target.exists() && target.length() == targetSize
								&& (!FileUtil.isCueFile(target) || FileUtil.allListedFilesExist(target))) {
							startGameActivity(targetPath, resume, loadState, false, false, stateName, stateSlot);
							return;
						}
					}
				}
				List<Uri> importUris = new ArrayList<Uri>();
				int count = FileUtil.parseIntOr(importRecord.get("count"), 0);
				for (int i = 0; i < count; i++) {
					String uriPath = importRecord.get("uri" + i);
					if (!TextUtils.isEmpty(uriPath)) {
						importUris.add(Uri.parse(uriPath));
					}
				}
				if (!importUris.isEmpty()) {
					CoreInfo coreInfo = new CoreInfo(resume, loadState, false, false, stateName, stateSlot, null,
							romFile.exists() ? romPath : null);
					importTask = new RomImportTask(this, true, coreInfo, false, null);
					importTask.execute(importUris.toArray(new Uri[0]));
					return;
				}
			}
		}
		if (romFile.exists() && FileUtil.isReadable(romFile)) {
			ArchiveExtractor2 extractor = new ArchiveExtractor2(this, emuConfig, romFile);
			// Zip archives are extracted only for cores that do not read them themselves.
			if (extractor.valid && (!extractor.isZip || emulatorSettings.getSelectedSortOrder() == 0)) {
				String displayName = null;
				Pair<File, String> romFileInfo = currentPlayItem != null ? currentPlayItem.findExistingFile() : null;
				if (romFileInfo != null) {
					displayName = romFileInfo.second;
				}
				String baseName = currentPlayItem != null ? currentPlayItem.getIdHex() : FileUtil.getBaseName(extractor.archiveFile);
				String extractDir = emulatorSettings.getRomDirectory(this, currentPlayItem);
				String extractedRomPath = emulatorSettings.extractArchive(extractor, extractDir, displayName, baseName);
				if (extractedRomPath != null) {
					startGameActivity(extractedRomPath, resume, loadState, false, false, stateName, stateSlot);
					return;
				}
				FileUtil.pruneDirectories(new File(extractDir), 2);
				if (!extractor.ensureSpace(1, null)) {
					messageViewModel.text.setValue(getString(R.string.toast_extractorMemoryFail));
					return;
				}
				CoreInfo coreInfo = new CoreInfo(resume, loadState, false, false, stateName, stateSlot, null, null);
				extractRomsFragment.beginExtraction(romPath, extractDir, baseName, displayName, coreInfo, 5);
				return;
			}
			startGameActivity(romPath, resume, loadState, false, false, stateName, stateSlot);
			return;
		}
		Logger.log("CBLOG_ERROR", "ROM does not exist: '" + romPath + "'");
		String message = getString(R.string.dialogWarning_removedRom);
		if (!emuContext.isLegacyStorage() && !emulatorSettings.isInAppStorage(this, romPath)) {
			message = message + " " + getString(R.string.dialogWarning_importGame);
		}
		messageViewModel.text.setValue(message);
	}
	
	/**
	 * Starts the game screen on romPath. resume continues from the auto save and loadState first
	 * puts the state stateName (a file), or else slot stateSlot, in the auto save's place; restart
	 * starts afresh in any case. saveState is only carried through the import and extract steps.
	 */
	public void startGameActivity(String romPath, boolean resume, boolean loadState, boolean saveState,
			boolean restart, String stateName, int stateSlot) {
		int coreIndex = emulatorSettings.getSelectedIndex();
		if (loadState) {
			File stateFile = stateName != null ? new File(stateName) : new File(emuConfig.getSlotPathRoot(coreIndex, stateSlot));
			File stateImage = new File(stateFile.getAbsolutePath() + ".png");
			try {
				FileUtils.copyFile(stateFile, new File(emuConfig.stateFilePath));
				if (stateImage.exists()) {
					FileUtils.copyFile(stateImage, new File(emuConfig.stateFilePath + ".png"));
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				messageViewModel.text.setValue(getString(R.string.toast_fileReadError));
				return;
			}
		}
		addRecentGame(TextUtils.isEmpty(emuConfig.currentGamePath) ? romPath : emuConfig.currentGamePath);
		lastRomPath = romPath;
		Intent intent = createGameIntent(romPath, restart || !(resume || loadState));
		startActivityForResult(intent, RC_GAME);
	}
	
	public final Intent createGameIntent(String romPath, boolean restarting) {
		// Pro cores run in their own game screen
		Class<?> gameClass = emulatorSettings.getSelectedCore().locked ? GameProActivity.class : GameActivity.class;
		Intent intent = new Intent(this, gameClass);
		intent.putExtra("romPath", romPath);
		intent.putExtra("emuIndex", emulatorSettings.getSelectedIndex());
		intent.putExtra("isRestarting", restarting);
		ConfigState cheatSettings = PrefsLoader.cheatSettings;
		if (cheatSettings != null) {
			intent.putExtra("cheatSettings", cheatSettings);
			// The cheats chosen for this game on the cheats screen, when they are to be applied
			if (emuConfig.isApplyCheats()) {
				intent.putExtra("cheatArgs", emuConfig.getCurrentGameCheats());
			}
		}
		if (currentPlayItem != null) {
			intent.putExtra(ExtraKeys.currentPlayItemKey, currentPlayItem);
		}
		return intent;
	}
	
	/**
	 * Starts the game again after it closed for a settings screen or for the system menu. It
	 * continues from the auto save written on closing; after a settings screen it also gets back
	 * its menu state, speed and status.
	 */
	public final void restartGame(boolean settingsClosed, boolean systemMenu) {
		String romPath = lastRomPath != null ? lastRomPath : emuConfig.currentGamePath;
		Intent intent = createGameIntent(romPath, systemMenu);
		intent.putExtra("isSystemMenu", systemMenu);
		if (settingsClosed) {
			intent.putExtra(ExtraKeys.coreIsSettingsHackKey, true);
			intent.putExtra("menuState", pendingMenuState);
			intent.putExtra("gameSpeed", pendingGameSpeed);
			intent.putExtra("gameContextStatus", pendingGameStatus);
		}
		startActivityForResult(intent, RC_GAME);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_GAME) {
			onGameClosed(resultCode, data);
		}
		else if (requestCode == RC_GAME_SETTINGS) {
			emuConfig = new AppSettings(this, emuContext);
			restartGame(true, false);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
			emuConfig = new AppSettings(this, emuContext);
			refreshGameState();
		}
	}
	
	/**
	 * key_coreSettings names the screen the game closed for (1 settings, 2 controllers, 3 core
	 * settings, 8 the system menu); key_coreSystemMenu ends a system menu run; key_coreResult is the
	 * core's exit code, reported when the core stopped by itself (-10).
	 */
	public final void onGameClosed(int resultCode, Intent data) {
		emuConfig = new AppSettings(this, emuContext);
		if (data != null) {
			GameItem playItem = data.getParcelableExtra(ExtraKeys.currentPlayItemKey);
			if (playItem != null) {
				currentPlayItem = playItem;
			}
			int coreResult = data.getIntExtra("key_coreResult", 0);
			if (resultCode == -10 && coreResult != 0) {
				messageViewModel.text.setValue(getString(R.string.toast_emulatorError, coreResult));
			}
			// A disk swapped in the game is now the current game
			if (data.getBooleanExtra("key_coreImageChanged", false)) {
				addRecentGame(emuConfig.currentGamePath);
			}
			if (data.getBooleanExtra("key_coreSystemMenu", false)) {
				restartGame(false, false);
				return;
			}
			int settingsScreen = data.getIntExtra("key_coreSettings", 0);
			if (settingsScreen != 0) {
				pendingMenuState = data.getLongExtra("key_coreMenuState", 0L);
				pendingGameSpeed = data.getIntExtra("key_coreGameSpeed", 0);
				pendingGameStatus = data.getParcelableExtra("gameContextStatus");
				Class<?> screen = null;
				if (settingsScreen == 1) {
					screen = SettingsActivity.class;
				}
				else if (settingsScreen == 2) {
					screen = EmuMenuControllerActivity.class;
				}
				else if (settingsScreen == 3) {
					screen = EmuMenuAdvancedActivity.class;
				}
				if (screen != null) {
					Intent intent = new Intent(this, screen);
					intent.putExtra(ExtraKeys.coreIsSettingsHackKey, true);
					startActivityForResult(intent, RC_GAME_SETTINGS);
					return;
				}
				if (settingsScreen == 8) {
					restartGame(false, true);
					return;
				}
			}
		}
		refreshGameState();
		if (closeAfterGame) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	public final void openCheats() {
		ConfigState cheatSettings = PrefsLoader.cheatSettings;
		if (cheatSettings == null) {
			return;
		}
		if (cheatSettings.visible) {
			cheatSettings.tag = emuConfig.autoSavePath;
		}
		Intent intent = new Intent(this, CheatsActivity.class);
		intent.putExtra("cheatSettings", cheatSettings);
		intent.putExtra("cheatArgs", emuConfig.getCurrentGameCheats());
		intent.putExtra("isGameRunning", false);
		if (currentPlayItem != null) {
			intent.putExtra(ExtraKeys.currentPlayItemKey, currentPlayItem);
		}
		startActivityForResult(intent, RC_CHEATS);
	}
	
	public final void loadRecentGames() {
		recentGamePaths = new ArrayList<String>();
		String coreName = emulatorSettings.getSelectedName();
		for (int i = 0; i < MAX_RECENT_GAMES; i++) {
			String path = emuConfig.getFormattedString(RECENT_GAME_FORMAT, coreName, i, "");
			if (!TextUtils.isEmpty(path) && !recentGamePaths.contains(path)) {
				recentGamePaths.add(path);
			}
		}
	}
	
	/** Puts romPath first in the recent games; the oldest drops out past MAX_RECENT_GAMES. */
	public final void addRecentGame(String romPath) {
		if (TextUtils.isEmpty(romPath)) {
			return;
		}
		recentGamePaths.remove(romPath);
		recentGamePaths.add(0, romPath);
		while (recentGamePaths.size() > MAX_RECENT_GAMES) {
			recentGamePaths.remove(recentGamePaths.size() - 1);
		}
		String coreName = emulatorSettings.getSelectedName();
		for (int i = 0; i < MAX_RECENT_GAMES; i++) {
			emuConfig.setFormattedString(RECENT_GAME_FORMAT, coreName, i,
					i < recentGamePaths.size() ? recentGamePaths.get(i) : "");
		}
	}
	
	/** A tap makes that game the current one (FileChoiceListener); it is not started. */
	public final void showRecentGames() {
		if (recentGamePaths.isEmpty()) {
			return;
		}
		Drawable icon = emulatorSettings.getCoreIcon(this, emuConfig, emulatorSettings.getSelectedIndex());
		if (icon != null) {
			int size = Utility.dpToPx(this, 32);
			icon.setBounds(0, 0, size, size);
		}
		Utility.LabeledDrawable[] items = new Utility.LabeledDrawable[recentGamePaths.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Utility.LabeledDrawable(new File(recentGamePaths.get(i)).getName(), icon);
		}
		IconArrayAdapter adapter = new IconArrayAdapter(this, this, android.R.layout.select_dialog_item,
				android.R.id.text1, items, items);
		recentGamesDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.recentGames_title)
				.setAdapter(adapter, new FileChoiceListener(this))
				.setNegativeButton(android.R.string.cancel, new NoOpChoiceListener(this))
				.create();
		recentGamesDialog.setOnDismissListener(new EmuDismissListener(this));
		recentGamesDialog.show();
	}
	
	/**
	 * A file opened from another app may be a BIOS of this core (the "IntentFile" part of the
	 * core's settings file): the matching files are offered for install. Returns true when a
	 * dialog was shown; its buttons report to an EmuOptionCallback, which may start the file as a
	 * game.
	 */
	public final boolean offerBiosInstall(String romPath) {
		if (PrefsLoader.biosFiles == null) {
			return false;
		}
		File romFile = new File(romPath);
		if (!romFile.exists()) {
			return false;
		}
		for (FileSearch search : PrefsLoader.biosFiles) {
			search.matches.clear();
			search.selected.clear();
			search.selectedIndex = 0;
			if (!search.scan(romFile, true)) {
				continue;
			}
			String[] names = new String[search.matches.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = search.matches.get(i).file.getName();
			}
			search.listener = new EmuOptionCallback(this, romPath, true, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(search.title);
			builder.setCancelable(false);
			DialogInterface.OnClickListener buttons;
			// A preference that takes a folder gets every chosen file, any other one file.
			if (search.allowDirs) {
				builder.setMultiChoiceItems(names, new boolean[names.length], new MultiChoiceListener(search));
				buttons = new MultiCopyListener(search, search.prefKey, emuConfig, this);
			}
			else {
				builder.setSingleChoiceItems(names, 0, new SelectionListener(search));
				buttons = new SingleCopyListener(search, search.prefKey, emuConfig, this);
			}
			builder.setPositiveButton(android.R.string.ok, buttons);
			builder.setNegativeButton(android.R.string.cancel, buttons);
			builder.show();
			return true;
		}
		return false;
	}
	
	@Override
	public void onImportFinished(RomImportTask.ImportResult result, boolean clearCache, boolean fromSaveState, CoreInfo coreInfo) {
		importTask = null;
		if (result != null && result.resultCode != 0) {
			messageViewModel.text.setValue(getString(result.resultCode == -4
					? R.string.error_storage_lack : R.string.toast_operationFailed));
		}
		// The game starts through GameLoadObserver once its files are back in app storage
		if (clearCache && result != null && result.resultCode == 0) {
			romViewModel.pendingImport.setValue(coreInfo);
		}
	}
	
	public final void showIssueReport() {
		String romPath = emuConfig.currentGamePath;
		IssueReportDialog dialog = new IssueReportDialog();
		Bundle args = new Bundle();
		args.putString("STATE_TITLE", getString(R.string.actionIssueReport_title));
		args.putBoolean("STATE_CHECKED", !TextUtils.isEmpty(romPath) && new File(romPath).exists());
		args.putInt("STATE_ID", 1);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "TAG_ISSUE_REPORT_FRAGMENT");
	}
	
	/**
	 * OK packs a report into a zip in the cache folder and hands it to a sharing app: the device
	 * report, and with attachData the game's save files, the core's settings (attachCore) and a
	 * state (attachState; stateIndex 0 is the auto save, n is slot n - 1).
	 */
	@Override
	public void onIssueReportClosed(int reportId, int result, boolean attachData, boolean attachCore,
			boolean attachState, int stateIndex) {
		if (result != DialogInterface.BUTTON_POSITIVE) {
			return;
		}
		File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File reportFile = new File(cacheDir, "issue_report.zip");
		String coreName = emulatorSettings.getSelectedName();
		String romPath = emuConfig.currentGamePath;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(reportFile))) {
			StringBuilder report = new StringBuilder();
			report.append("Core: ").append(coreName).append('\n');
			if (!TextUtils.isEmpty(romPath)) {
				report.append("Game: ").append(new File(romPath).getName()).append('\n');
			}
			report.append('\n').append(DeviceInfoUtils.buildDeviceReport());
			addZipEntry(zip, "report.txt", report.toString());
			if (attachData && !TextUtils.isEmpty(romPath)) {
				String baseName = FileUtil.getBaseNameFromPath(romPath) + ".";
				File[] saveFiles = new File(emuConfig.internalSaveDir).listFiles();
				if (saveFiles != null) {
					for (File file : saveFiles) {
						if (file.isFile() && file.getName().startsWith(baseName)) {
							addZipEntry(zip, "saves/" + file.getName(), file);
						}
					}
				}
				if (attachCore) {
					StringBuilder values = new StringBuilder();
					for (Map.Entry<String, ?> entry : emuConfig.prefs.getAll().entrySet()) {
						if (entry.getKey().startsWith(coreName + "_")) {
							values.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
						}
					}
					addZipEntry(zip, "core_settings.txt", values.toString());
				}
				if (attachState) {
					File stateFile = stateIndex == 0 ? new File(emuConfig.stateFilePath)
							: new File(emuConfig.getSlotPathRoot(emulatorSettings.getSelectedIndex(), stateIndex - 1));
					if (stateFile.isFile()) {
						addZipEntry(zip, "states/" + stateFile.getName(), stateFile);
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			messageViewModel.text.setValue(getString(R.string.toast_fileWriteError));
			return;
		}
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", reportFile);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.actionIssueReport_title) + " (" + coreName + ")");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, getString(R.string.actionIssueReport_title)));
	}
	
	public static void addZipEntry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}
	
	public static void addZipEntry(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[16384];
			int length;
			while ((length = in.read(buffer)) != -1) {
				zip.write(buffer, 0, length);
			}
		}
		zip.closeEntry();
	}
}

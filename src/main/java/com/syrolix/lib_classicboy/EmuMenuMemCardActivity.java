/*
 * Shows a preferences screen for moving an emulated console's memory card files: exporting each of
 * up to two native cards, importing a replacement from a file path, a picked document or another
 * core's shared card, and restoring the last backup. Card files, their ".bck" backups and the
 * other core's cards are resolved once in onCreate from the static memory card settings and kept
 * in parallel two-slot arrays, where slot 0 is card 1 and slot 1 is card 2. configurePreferences
 * removes the actions that do not apply and wires the rest to onPreferenceClick or the path
 * callback onPathSelected. Most actions record the target slot in cardIndex, then act later inside
 * a confirm dialog callback or an activity result. Document imports take an extra hop: the picked
 * URI goes into the view model's pair, and onConfirmResult with gesture 51 reads it back to do the
 * copy.
 */
package com.syrolix.lib_classicboy;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;

import app.ui.DeviceInfoUtils;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.MemCardChangeObserver;
import app.ui.MemCardRestartCallback;
import app.dialog.BaseActivity;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.MemCardConfig;
import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.core.RomInfo;
import app.dialog2.ActivityDelegate;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.ui2.Messages;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.playlist.art.ArtViewModel;
import org.apache.commons.io.FileUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.PathPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Implements four listener interfaces on itself: preference clicks, path choices from
 * PathPreference, confirm results from ActivityDelegate, and shared preference changes, registered
 * only between onResume and onPause.
 */
public class EmuMenuMemCardActivity extends BaseActivity
		implements Preference.OnPreferenceClickListener, PathPreference.PathSelectionListener,
			ActivityDelegate.ConfirmListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Built in onCreate; passed to AppSettings and to the help dialog.
	 */
	public AppData environment = null;
	/**
	 * Resolves the internal save directory, localized strings and boolean preferences; also handed
	 * to each PathPreference before Lollipop.
	 */
	public AppSettings pathHelper = null;
	/**
	 * Taken from the static PrefsLoader.memCardSettings; supplies the card file names, the shared
	 * core, the card type checked by isValidMemCard and the key that maps card 2.
	 */
	public MemCardConfig memCardConfig = null;

	// App settings {
	public AppConfig settings;
	/**
	 * Supplies the selected core and title for the window title and export names, and looks up the
	 * shared core.
	 */
	public CoreRegistry coreConfig;
	// }

	public Controller controller = null;

	/**
	 * Holds the (card index, document URI string) pair set after a document pick; obtained from
	 * ViewModelProvider, so it outlives configuration changes, and onConfirmResult reads it back.
	 */
	public ArtViewModel viewModel;

	/**
	 * Looked up in configurePreferences; the two category groups hold the card 1 and card 2
	 * actions.
	 */
	public PreferenceGroup screenGroup;
	public PreferenceGroup category1Group;
	public PreferenceGroup category2Group;

	/** internal storage, default directory for all save data files */
	public String saveDirectory;
	/**
	 * Slot 0 is card 1 and slot 1 is card 2; a slot stays null when the matching name in
	 * memCardConfig is null.
	 */
	public File[] memCardFiles = new File[2];
	/**
	 * Each backup is the card's name plus ".bck" in the same directory; imports write it before
	 * overwriting a card, and revert copies it back.
	 */
	public File[] memCardBackupFiles = new File[2];

	/**
	 * Cards of the core named by memCardConfig.sharedCore, offered as import sources for either
	 * native card.
	 */
	public File[] sharedCoreMemCardFiles = new File[2];
	/**
	 * Localized display name of that shared core; stays null when the core is not found, which
	 * hides the cross-core import actions.
	 */
	public String coreName;
	/**
	 * Localized display name of the selected core, used as the prefix of default export file
	 * names.
	 */
	public String baseFileName;

	/**
	 * Last path chosen for a path import; onSaveInstanceState stores the indices below only once
	 * this is non-null.
	 */
	public String importFilePath;
	/**
	 * Native card slot targeted by the operation in progress; set by each click or path handler
	 * and read later by dialog callbacks rather than captured, so its value when the callback runs
	 * decides the target.
	 */
	public int cardIndex;
	/**
	 * Slot of the shared core card used as the source of a cross-core import.
	 */
	public int sharedCardIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so the flag already holds while the base class runs its own
		// creation steps.
		settingsMode = true;
		super.onCreate(savedInstanceState);

		settings = AppConfig.getInstance();
		coreConfig = CoreRegistry.getInstance();

		getIntent().getBooleanExtra(ExtraKeys.coreIsSettingsHackKey, false);

		// The controller is created, rebound and given an input listener only when
		// settings.mogaAModeEnabled is true; otherwise it stays null and the lifecycle methods
		// skip it.
		if (settings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			new ControllerInputListener(null, controller);
		}

		environment = new AppData(this);
		pathHelper = new AppSettings(this, environment);

		memCardConfig = PrefsLoader.memCardSettings;

		saveDirectory = pathHelper.internalSaveDir;

		// Each card file is built only when its name is set; card and backup share a base name,
		// e.g. a name "card.mcr" gives the backup "card.mcr.bck".
		if (memCardConfig.card1Name != null) {
			memCardFiles[0] = new File(saveDirectory, memCardConfig.card1Name);
			memCardBackupFiles[0] = new File(saveDirectory, memCardConfig.card1Name + ".bck");
		}
		if (memCardConfig.card2Name != null) {
			memCardFiles[1] = new File(saveDirectory, memCardConfig.card2Name);
			memCardBackupFiles[1] = new File(saveDirectory, memCardConfig.card2Name + ".bck");
		}
		if (memCardConfig.sharedCoreCard1Name != null) {
			sharedCoreMemCardFiles[0] = new File(saveDirectory, memCardConfig.sharedCoreCard1Name);
		}
		if (memCardConfig.sharedCoreCard2Name != null) {
			sharedCoreMemCardFiles[1] = new File(saveDirectory, memCardConfig.sharedCoreCard2Name);
		}

		// findCore may return null; coreName then stays null and configurePreferences removes the
		// cross-core import preferences.
		RomInfo sharedCore = coreConfig.findCore(memCardConfig.sharedCore);
		if (sharedCore != null) {
			coreName = pathHelper.getLocalizedString(sharedCore.getDisplayName());
		}

		baseFileName = pathHelper.getLocalizedString(coreConfig.getSelectedCore().getDisplayName());

		// The title joins the localized game title and the screen name with a single space.
		setTitle(pathHelper.getLocalizedString(coreConfig.getSelectedTitle()) +
			" " + getString(R.string.screenMemCard_title));
		
		loadPreferences(null, R.xml.preferences_emu_memcard);
		
		// Restores the pending path import saved by onSaveInstanceState; missing indices default
		// to 0, i.e. card 1.
		if (savedInstanceState != null) {
			importFilePath = savedInstanceState.getString("KEY_DATA_IMPORT_FILE");
			cardIndex = savedInstanceState.getInt("KEY_NATIVE_CARD_INDEX", 0);
			sharedCardIndex = savedInstanceState.getInt("KEY_SHARED_CARD_INDEX", 0);
		}

		// Look up the view model in the store, or create it with the default factory
		ViewModel model = new ViewModelProvider(this).get(ArtViewModel.class);
		// Registers MemCardChangeObserver on the pair that onActivityResult sets after a document
		// pick.
		viewModel = (ArtViewModel) model;
		viewModel.artNameAndSource.observe(this, new MemCardChangeObserver(this));
	}
	
	// Disable activity transition animations
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void attachBaseContext(Context context){
		// When LocaleWrapper is enabled the context is wrapped before being attached, so this
		// activity resolves resources through the wrapped context.
		if (LocaleWrapper.isEnabled()) {
			super.attachBaseContext(LocaleWrapper.wrap(context));
		}
		else {
			super.attachBaseContext(context);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Standalone mode gets the main menu, otherwise the settings menu; onOptionsItemSelected
		// handles the items of both and passes unknown ids to the superclass.
		if (coreConfig.settings.standAloneEnabled) {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.menu_settings, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menuItem_help:
				DialogUtils.showHelp(this, environment, pathHelper);
				return true;

			case R.id.menuItem_settings:
				// Request code 1 is not one onActivityResult handles itself, so its result goes to
				// the superclass.
				startActivityForResult(new Intent(this, SettingsActivity.class), 1);
				return true;

			case R.id.menuItem_browser:
				startActivity(new Intent(this, BrowserActivity.class));
				return true;

			case R.id.menuItem_reset:
				// The reset confirmation is handled by MemCardRestartCallback, which receives this
				// activity.
				DialogUtils.showConfirmDialog(this, getString(R.string.confirm_title),
						getString(R.string.actionResetModulePrefs_popupMessage, getString(R.string.screenMemCard_title)),
						new MemCardRestartCallback(this));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a pending path import is saved; the document flows keep their state in the view
		// model or recover the slot from the request code.
		if (importFilePath != null) {
			outState.putString("KEY_DATA_IMPORT_FILE", importFilePath);
			outState.putInt("KEY_NATIVE_CARD_INDEX", cardIndex);
			outState.putInt("KEY_SHARED_CARD_INDEX", sharedCardIndex);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// Set up a listener whenever a key changes
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the removal in onPause, so the listener runs only while the activity is in
		// the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);

		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		if (controller != null)
			controller.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		// Open dialogs are dismissed first, and the controller, if any, is released before
		// super.onDestroy.
		DialogUtils.dismissAll();

		if (controller != null)
			controller.exit();
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	}

	@Override
	public void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		// 1010/1011: export memory card 1/2 through the Storage Access Framework
		if ((requestCode == 1010 || requestCode == 1011) && resultCode == -1) {
			// resultCode -1 is Activity.RESULT_OK, so cancelled pickers fall through to the
			// superclass; subtracting 1010 recovers the slot chosen at launch, e.g. 1011 gives
			// slot 1, card 2.
			cardIndex = requestCode - 1010;
			// Both streams close automatically; any failure, such as a missing card file or a
			// provider error, ends in the write-error toast.
			try (InputStream input = new FileInputStream(memCardFiles[cardIndex]);
					OutputStream output = getContentResolver().openOutputStream(data.getData())) {
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read returns -1 at the end of the file.
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				Messages.showToast(this, getString(R.string.toast_operationDone));
			} catch (Exception ex) {
				ex.printStackTrace();
				Messages.showToast(this, getString(R.string.toast_fileWriteError));
			}
		}
		// 1012/1013: import memory card 1/2 through the Storage Access Framework
		else if ((requestCode == 1012 || requestCode == 1013) && resultCode == -1) {
			// Same mapping as export: 1013 - 1012 = 1 selects card 2.
			cardIndex = requestCode - 1012;
			if (data != null) {
				// No copy happens here: the URI string and slot are published on the view model,
				// and onConfirmResult does the copy after confirmation.
				String filePath = data.getData().toString();

				ArtViewModel viewModel = this.viewModel;
				Pair<Integer, String> nameAndSource = new Pair<>(cardIndex, filePath);
				viewModel.artNameAndSource.setValue(nameAndSource);
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true for any card type other than "PlayStation1" without opening the file. For that
	 * type the file must be 32768 to 1048576 bytes (0x8000 to 0x100000, inclusive) and its first
	 * 128 bytes must match the header marks; a missing file has length 0 and fails the size test.
	 * Example: a 131072-byte file with the right header passes, while a 16384-byte file is
	 * rejected unopened. The coreName parameter shadows the field of that name; callers pass
	 * memCardConfig.type.
	 */
	public final boolean isValidMemCard(String coreName, File memCardFile){
		// Only PlayStation1 memory cards can be validated
		if (coreName.equals("PlayStation1")){
			byte[] buf=new byte[128];
			// The header starts with "MC" and its byte 127 is 0x0E
			if (memCardFile.length() >= 0x8000 && memCardFile.length() <= 0x100000){
				try (FileInputStream fis = new FileInputStream(memCardFile)) {
					// A short first read counts as invalid even on a large file; it is not
					// retried.
					int len=fis.read(buf);
					if (len == 128){
						if (buf[0] == 77 && buf[1] == 67 && buf[127] == 14)
							return true;
					}
				} 
				catch (IOException ex){
					// Any I/O error is treated as an invalid card.
					return false;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A preference in the activity's PreferenceScreen has been clicked
		final String prefKey = preference.getKey(); // preference key


		// The four cross-core keys map to (target card, source shared card), e.g.
		// "memCard2ImportFromCore1" sets cardIndex 1 and sharedCardIndex 0.
		if (prefKey.equals("memCard1ImportFromCore1") ||
				prefKey.equals("memCard1ImportFromCore2") ||
				prefKey.equals("memCard2ImportFromCore1") ||
				prefKey.equals("memCard2ImportFromCore2")) {

			if (prefKey.equals("memCard1ImportFromCore1")) {
				cardIndex = 0;
				sharedCardIndex = 0;
			}
			else if (prefKey.equals("memCard1ImportFromCore2")) {
				cardIndex = 0;
				sharedCardIndex = 1;
			}
			else if (prefKey.equals("memCard2ImportFromCore1")) {
				cardIndex = 1;
				sharedCardIndex = 0;
			}
			else {
				cardIndex = 1;
				sharedCardIndex = 1;
			}
			 
			// The source is checked before any dialog opens, so an invalid card never reaches the
			// overwrite; the click is still reported as handled.
			if (!isValidMemCard(memCardConfig.type, sharedCoreMemCardFiles[sharedCardIndex])) {
				Logger.log("CBLOG_WARNING", "Memory card [" + sharedCardIndex + "] in another core format error!");
				Messages.showToast(this, getString(R.string.toast_fileFormatError));
				return true;
			}

			DialogUtils.showConfirmDialog(this,
					getString(R.string.confirm_title),
					getString(R.string.confirm_memCardChangeWarning, cardIndex + 1),
					new DialogUtils.ButtonCallback() {
						@Override
						public void onButtonClicked(int buttonId) {
							if (buttonId == Dialog.BUTTON_POSITIVE) {
								try {
									// The current card is backed up first so revert can undo the
									// import; with no card yet, no backup is made and any older
									// backup stays.
									if (memCardFiles[cardIndex].exists()) {
										// Make a backup
										FileUtils.copyFile(memCardFiles[cardIndex],
												memCardBackupFiles[cardIndex]);
									}
									// commons-io copyFile replaces the destination; a failure
									// after the backup leaves the backup in place for revert.
									FileUtils.copyFile(sharedCoreMemCardFiles[sharedCardIndex],
										memCardFiles[cardIndex]);
									Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationDone));
								} catch (IOException ioex) {
									ioex.printStackTrace();
									Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationFailed));
								}
							}
							else {
								Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationCancelled));
							}
							// Update revert preference buttons
							updateRevertPreferences();
						}
					}
			);
		}

		else if (prefKey.equals("memCard1ImportRevert") || prefKey.equals("memCard2ImportRevert")) {
			// Restore memory card from its backup
			cardIndex = (prefKey.equals("memCard1ImportRevert") ? 0 : 1);
			// Without a backup file the click does nothing; configurePreferences disables this
			// action when no backup existed at setup.
			if (memCardBackupFiles[cardIndex].exists()) {
				DialogUtils.showConfirmDialog(this,
						getString(R.string.confirm_title),
						getString(R.string.confirm_memCardChangeWarning, cardIndex+1),
						new DialogUtils.ButtonCallback() {
							@Override
							public void onButtonClicked(int buttonId) {
								if (buttonId == Dialog.BUTTON_POSITIVE) {
									try {
										// Copies the backup over the card but keeps the backup, so
										// revert can be repeated.
										FileUtils.copyFile(memCardBackupFiles[cardIndex],
												memCardFiles[cardIndex]);
										Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationDone));
									} catch (IOException ioex) {
										ioex.printStackTrace();
										Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationFailed));
									}
								} else {
									Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationCancelled));
								}
							}
						}
				);
			}
		}

		else if (prefKey.equals("memCard1ExportToSaf") || prefKey.equals("memCard2ExportToSaf")) {
			// The document picker lets the user choose where the file is created; the result
			// arrives in onActivityResult with request code 1010 or 1011.
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			// Filter to only show results that can be "opened", such as a file (as opposed
			// to a list of contacts or timezones)
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Create a file with the requested MIME type
			intent.setType("application/*");

			// Use a time-stamped default file name
			long timeStamp = System.currentTimeMillis();
			Date date = new Date(timeStamp);
			String day = (String) DateFormat.format("dd", date); // 01-31
			String month = (String) DateFormat.format("MM", date);  // 01-12
			String year = (String) DateFormat.format("yyyy", date);
			String hour = (String) DateFormat.format("kk", date);   // 01-24
			String minute = (String) DateFormat.format("mm", date);  // 00-59

			// The default name follows base_MemCardN_yyyy_MM_dd_kk_mm.mcd, where base is
			// baseFileName and N is cardIndex + 1.
			cardIndex = (prefKey.equals("memCard1ExportToSaf") ? 0 : 1);

			StringBuilder fileBuilder = new StringBuilder();
			fileBuilder.append(baseFileName);
			fileBuilder.append("_");
			fileBuilder.append("MemCard");
			fileBuilder.append(cardIndex + 1);
			fileBuilder.append("_");
			fileBuilder.append(year);
			fileBuilder.append("_");
			fileBuilder.append(month);
			fileBuilder.append("_");
			fileBuilder.append(day);
			fileBuilder.append("_");
			fileBuilder.append(hour);
			fileBuilder.append("_");
			fileBuilder.append(minute);
			fileBuilder.append(".mcd");

			intent.putExtra(Intent.EXTRA_TITLE, fileBuilder.toString());
			// Adding the slot to 1010 encodes which card to export, since onActivityResult derives
			// the slot back from the code.
			startActivityForResult(intent, cardIndex + 1010);
		}
		
		else if(prefKey.equals("memCard1ImportFromSaf") || prefKey.equals("memCard2ImportFromSaf")) {	
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			// Filter to only show results that can be "opened", such as a file (as opposed
			// to a list of contacts or timezones)
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Asks for read access to the returned URI, which onConfirmResult opens later; if no
			// activity can handle this picker, a toast is shown and no request starts.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("application/*");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

			// Verify that the intent will resolve to an activity
			if (intent.resolveActivity(getPackageManager()) != null) {
				cardIndex = (prefKey.equals("memCard1ImportFromSaf") ? 0 : 1);

				// Request codes 1012 and 1013 mark card 1 and card 2 imports.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.dialogSelectFile_title)),
						cardIndex + 1012);
			}
			else {
				Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_message_NoFileManagerFound));
			}
		}

		// Every click, including unknown keys, is reported as consumed.
		return true;	
	}
	
	/**
	 * Only enables revert preferences whose backup now exists; it never disables one, and a
	 * missing preference is skipped.
	 */
	private void updateRevertPreferences() {
		Preference revertPref;
		revertPref = preferenceScreen.findPreference("memCard1ImportRevert");
		if(revertPref != null && !revertPref.isEnabled()){
			if(memCardBackupFiles[0].exists())
				revertPref.setEnabled(true);
		}	
		revertPref = preferenceScreen.findPreference("memCard2ImportRevert");
		if(revertPref != null && !revertPref.isEnabled()){
			if(memCardBackupFiles[1].exists())
				revertPref.setEnabled(true);
		}
	}
	
	@Override
	public void onPathSelected(String prefKey, String path, boolean selected) {
		
		// Export runs only for a confirmed choice of an existing directory; any other choice is
		// ignored without a message.
		if((prefKey.equals("memCard1ExportToPath") || prefKey.equals("memCard2ExportToPath")) && selected){
			File folder = new File(path);
			if (folder.exists() && folder.isDirectory()) {
				long timeStamp = System.currentTimeMillis();
				Date date = new Date(timeStamp);
				String day = (String) DateFormat.format("dd", date); // 01-31
				String month = (String) DateFormat.format("MM", date);  // 01-12
				String year = (String) DateFormat.format("yyyy", date);
				String hour = (String) DateFormat.format("kk", date); // 01-24
				String minute = (String) DateFormat.format("mm", date);  // 00-59
				// The default name matches the document export name without ".mcd", which is
				// appended after input.
				cardIndex = (prefKey.equals("memCard1ExportToPath") ? 0 : 1);

				// Display input box with a default name
				StringBuilder fileBuilder = new StringBuilder();
				fileBuilder.append(baseFileName);
				fileBuilder.append("_");
				fileBuilder.append("MemCard");
				fileBuilder.append(cardIndex + 1);
				fileBuilder.append("_");
				fileBuilder.append(year);
				fileBuilder.append("_");
				fileBuilder.append(month);
				fileBuilder.append("_");
				fileBuilder.append(day);
				fileBuilder.append("_");
				fileBuilder.append(hour);
				fileBuilder.append("_");
				fileBuilder.append(minute);
				String input = fileBuilder.toString();

				DialogUtils.showTextInput(this,
						getString(R.string.gameDataExport_title),
						getString(R.string.core_exportMemCard_title,""+(cardIndex+1)) + " [*.mcd]",
						input,
						1,
						true,
						new DialogUtils.TextInputCallback() {
							@Override
							public void onInput(CharSequence input, int buttonId) {
								// Cancelling or leaving the name empty writes nothing; otherwise
								// the card goes to path/name.mcd, replacing any file of that name.
								if (buttonId == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(input))  {
									String outPath = path + "/" + input + ".mcd";
									try {
										FileUtils.copyFile(memCardFiles[cardIndex],
										new File(outPath));
										Messages.showToast(EmuMenuMemCardActivity.this,
										getString(R.string.toast_operationDone));
									} catch (IOException ioex) {
										ioex.printStackTrace();
										Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationFailed));
									}
								}
							}
						}
				);
			}
		}
		else if(prefKey.equals("memCard1ImportFromPath") || prefKey.equals("memCard2ImportFromPath")){
			// An unconfirmed choice or a null path does nothing.
			if (selected && path != null) {
				cardIndex = (prefKey.equals("memCard1ImportFromPath") ? 0 : 1);
				// Stored so onSaveInstanceState keeps the pending import and its slot across
				// recreation.
				importFilePath = path;

				File oldFileRef = new File(importFilePath);
				// Validation happens before confirming, so an invalid file is reported and the
				// card is left untouched.
				if (!isValidMemCard(memCardConfig.type, oldFileRef)) {
					Logger.log("CBLOG_WARNING", "Memory card [" + path + "] format error!");
					Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_fileFormatError));
					return;
				}

				DialogUtils.showConfirmDialog(EmuMenuMemCardActivity.this,
						getString(R.string.confirm_title),
						getString(R.string.confirm_memCardChangeWarning, cardIndex + 1),
						new DialogUtils.ButtonCallback() {
							@Override
							public void onButtonClicked(int buttonId) {
								if (buttonId == Dialog.BUTTON_POSITIVE) {
									try {
										// Same backup-then-copy order as the cross-core import, so
										// revert restores the card as it was before this import.
										if (memCardFiles[cardIndex].exists()) {
											// Make a backup
											FileUtils.copyFile(memCardFiles[cardIndex],
												memCardBackupFiles[cardIndex]);
										}
										FileUtils.copyFile(oldFileRef, memCardFiles[cardIndex]);
										Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationDone));
									} catch (IOException ioex) {
										ioex.printStackTrace();
										Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationFailed));
									}
								} else {
									Messages.showToast(EmuMenuMemCardActivity.this, getString(R.string.toast_operationCancelled));
								}
								// Update revert preference buttons
								updateRevertPreferences();
							}
						}
				);
			}
		}
	}
	
	@Override
	public void configurePreferences(final String prefKey) {

		// Every step needs the screen group; card 1 actions are set up first, then card 2 only if
		// its category is still present.
		screenGroup = (PreferenceGroup) preferenceScreen.findPreference("screenMemCard");
		if (screenGroup != null) {

			category1Group = (PreferenceGroup) preferenceScreen.findPreference("categoryMemCard1");
			if (category1Group != null) {
				category1Group.setTitle(getString(R.string.core_categoryMemCard_title, "1"));

				// Native memory card 1 manipulation
				Preference exportToPreference = (PathPreference) preferenceScreen.findPreference("memCard1ExportToPath");
				Preference exportToSafPreference = preferenceScreen.findPreference("memCard1ExportToSaf");
				// Both path lookups, this one and the export one above, are cast to PathPreference
				// before the API check, so those keys in the layout must be PathPreference
				// entries.
				Preference importFromPreference = (PathPreference) preferenceScreen.findPreference("memCard1ImportFromPath");
				Preference importFromSafPreference = preferenceScreen.findPreference("memCard1ImportFromSaf");
				// On Lollipop and later the path actions are removed and the local variables are
				// pointed at the SAF preferences, so the title, summary and enable code below
				// applies to whichever pair remains. Before Lollipop the SAF actions are removed
				// and the path preferences are attached to this activity, the
				// PathSelectionListener, and to pathHelper.
				if (AppData.isLollipopOrLater) {
					// Use the Storage Access Framework
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ExportToPath");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ImportFromPath");

					if (exportToSafPreference != null) {
						exportToSafPreference.setOnPreferenceClickListener(this);
					}
					if (importFromSafPreference != null) {
						importFromSafPreference.setOnPreferenceClickListener(this);
					}
					exportToPreference = exportToSafPreference;
					importFromPreference = importFromSafPreference;
				} else {
					// Use file paths
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ExportToSaf");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ImportFromSaf");

					((PathPreference) exportToPreference).attach(
							this,
							pathHelper);
					((PathPreference) importFromPreference).attach(
							this,
							pathHelper);
				}
				exportToPreference.setTitle(getString(R.string.core_exportMemCard_title, "1"));
				exportToPreference.setSummary(getString(R.string.core_exportMemCard_summary, "1"));
				// Export is disabled when card 1 has no file yet; import stays enabled, since it
				// can create the card.
				if (!memCardFiles[0].exists())
					exportToPreference.setEnabled(false);
				importFromPreference.setTitle(getString(R.string.core_importMemCardFile_title, "1"));
				importFromPreference.setSummary(getString(R.string.core_importMemCardFile_summary, "1"));

				// Transfer shared memory cards between cores
				if (coreName != null) {
					// Cross-core actions exist only with a found shared core; each is disabled
					// when its source card file is missing.
					Preference importCore1Preference = (Preference) preferenceScreen.findPreference("memCard1ImportFromCore1");
					importCore1Preference.setTitle(getString(R.string.core_importMemCardCore_title, "1", "1", coreName));
					importCore1Preference.setSummary(getString(R.string.core_importMemCardCore_summary, "1"));
					importCore1Preference.setOnPreferenceClickListener(this);
					if (!sharedCoreMemCardFiles[0].exists())
						importCore1Preference.setEnabled(false);

					Preference importCore2Preference = (Preference) preferenceScreen.findPreference("memCard1ImportFromCore2");
					// Format arguments are target card, source card and shared core name; here
					// "1", "2" and coreName for importing shared card 2 into card 1.
					importCore2Preference.setTitle(getString(R.string.core_importMemCardCore_title, "1", "2", coreName));
					importCore2Preference.setSummary(getString(R.string.core_importMemCardCore_summary, "1"));
					importCore2Preference.setOnPreferenceClickListener(this);
					if (!sharedCoreMemCardFiles[1].exists())
						importCore2Preference.setEnabled(false);
				} else {
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ImportFromCore1");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard1",
							"memCard1ImportFromCore2");
				}

				// Restore button for the backed up memory card
				Preference revertMemCardPreference = (Preference) preferenceScreen.findPreference("memCard1ImportRevert");
				revertMemCardPreference.setTitle(getString(R.string.core_importMemCardRevert_title, "1"));
				revertMemCardPreference.setOnPreferenceClickListener(this);
				// Revert starts disabled without a backup; updateRevertPreferences enables it once
				// a later import writes one.
				if (!memCardBackupFiles[0].exists())
					revertMemCardPreference.setEnabled(false);
			}

			// Card 2 actions are offered only when the boolean stored under the card 2 enabled key
			// is true; it defaults to false.
			String memCard2MappedKey = PrefsLoader.prefKey(memCardConfig.card2EnabledKey);
			boolean memCard2Mapped = pathHelper.getBooleanPref(memCard2MappedKey, false);

			if (!memCard2Mapped) {
				DeviceInfoUtils.removeFromGroup(this,
						"screenMemCard",
						"categoryMemCard2");
			}

			// Looked up after the possible removal; card 2's block runs only if the category is
			// still found.
			category2Group = (PreferenceGroup) preferenceScreen.findPreference("categoryMemCard2");
			if (category2Group != null) {
				category2Group.setTitle(getString(R.string.core_categoryMemCard_title, "2"));

				// Native memory card 2 manipulation
				Preference exportToPreference = (PathPreference) preferenceScreen.findPreference("memCard2ExportToPath");
				Preference exportToSafPreference = preferenceScreen.findPreference("memCard2ExportToSaf");
				Preference importFromPreference = (PathPreference) preferenceScreen.findPreference("memCard2ImportFromPath");
				Preference importFromSafPreference = preferenceScreen.findPreference("memCard2ImportFromSaf");
				// Repeats card 1's setup with slot 1 and the "2" keys.
				if (AppData.isLollipopOrLater) {
					// Use the Storage Access Framework
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ExportToPath");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ImportFromPath");

					if (exportToSafPreference != null) {
						exportToSafPreference.setOnPreferenceClickListener(this);
					}
					if (importFromSafPreference != null) {
						importFromSafPreference.setOnPreferenceClickListener(this);
					}
					exportToPreference = exportToSafPreference;
					importFromPreference = importFromSafPreference;
				} else {
					// Use file paths
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ExportToSaf");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ImportFromSaf");

					((PathPreference) exportToPreference).attach(
							this,
							pathHelper);
					((PathPreference) importFromPreference).attach(
							this,
							pathHelper);
				}
				exportToPreference.setTitle(getString(R.string.core_exportMemCard_title, "2"));
				exportToPreference.setSummary(getString(R.string.core_exportMemCard_summary, "2"));
				// Same existence rules as card 1, checked against the slot 1 files.
				if (!memCardFiles[1].exists())
					exportToPreference.setEnabled(false);
				importFromPreference.setTitle(getString(R.string.core_importMemCardFile_title, "2"));
				importFromPreference.setSummary(getString(R.string.core_importMemCardFile_summary, "2"));

				// Transfer shared memory cards between cores
				if (coreName != null) {
					Preference importCore1Preference = (Preference) preferenceScreen.findPreference("memCard2ImportFromCore1");
					importCore1Preference.setTitle(getString(R.string.core_importMemCardCore_title, "2", "1", coreName));
					importCore1Preference.setSummary(getString(R.string.core_importMemCardCore_summary, "2"));
					importCore1Preference.setOnPreferenceClickListener(this);
					if (!sharedCoreMemCardFiles[0].exists())
						importCore1Preference.setEnabled(false);

					Preference importCore2Preference = (Preference) preferenceScreen.findPreference("memCard2ImportFromCore2");
					importCore2Preference.setTitle(getString(R.string.core_importMemCardCore_title, "2", "2", coreName));
					importCore2Preference.setSummary(getString(R.string.core_importMemCardCore_summary, "2"));
					importCore2Preference.setOnPreferenceClickListener(this);
					if (!sharedCoreMemCardFiles[1].exists())
						importCore2Preference.setEnabled(false);
				} else {
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ImportFromCore1");
					DeviceInfoUtils.removeFromGroup(this,
							"categoryMemCard2",
							"memCard2ImportFromCore2");
				}

				// Restore button for the backed up memory card
				Preference revertMemCardPreference = (Preference) preferenceScreen.findPreference("memCard2ImportRevert");
				revertMemCardPreference.setTitle(getString(R.string.core_importMemCardRevert_title, "2"));
				revertMemCardPreference.setOnPreferenceClickListener(this);
				if (!memCardBackupFiles[1].exists())
					revertMemCardPreference.setEnabled(false);
			}
		}
	}
	
	/**
	 * Acts only on gesture 51; other gesture indices are ignored.
	 */
	@Override
	public void onConfirmResult(int gestureIndex, int resultType){
		// 51: confirmation to overwrite a memory card with a picked document
		if (gestureIndex == 51) {
			if (resultType == -1) { /** Dialog.BUTTON_POSITIVE (-1) */
				// Reads the pair that onActivityResult published; null means no document was
				// picked and nothing happens, and the URI is parsed back from its string form.
				Pair<Integer, String> nameAndSource = viewModel.artNameAndSource.getValue();
				if (nameAndSource != null) {
					int index = nameAndSource.first;
					// Content Uri
					Uri uri = Uri.parse(nameAndSource.second);
					try {
						ContentResolver resolver = getContentResolver();
						// ContentResolver.query() can return null
						Cursor cursor = resolver.query(uri, null, null, null, null, null);
						if (cursor != null) {
							// Must be positioned at the first row before reading data
							try {
								// An empty query result leaves the card untouched and shows no
								// message.
								if (cursor.moveToFirst()) {
									int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									cursor.getString(nameIndex);
									// SIZE is the length reported by the provider, used below to
									// check the copy.
									long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));

									// Make a backup of the current card
									if (memCardFiles[index].exists()) {
										// The backup is taken before the copy, so even a failed,
										// deleted import leaves the previous card recoverable
										// through revert.
										FileUtils.copyFile(memCardFiles[index],
											memCardBackupFiles[index]);
									}
									File destinationFile = memCardFiles[index];

									// The descriptor is opened only to check that the document can
									// be read, and is closed before the copy starts.
									ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
									if (pfd != null) {
										pfd.close();
									 	long bytesCopied = FileUtil.copyUriToFile(this,
												destinationFile, uri);
										// A reported size of 0 skips the check; otherwise any
										// mismatch deletes the partly written card, e.g. 131072
										// reported but 65536 copied.
										if (size != 0 && bytesCopied != size) {
											Logger.log("CBLOG_ERROR",
												"Import file failed! imported file = " + destinationFile.getAbsolutePath() +
												", imported size = " + bytesCopied);
											if (destinationFile.exists())
												destinationFile.delete();

											Messages.showToast(this, getString(R.string.toast_fileReadError));
										}
										else {
											Messages.showToast(this, getString(R.string.toast_operationDone));
										}
									}
									else {
										Messages.showToast(this, getString(R.string.toast_fileReadError));
									}
								}
							} finally {
								// Always close the cursor
								cursor.close();
							}
						}
					} catch (Exception ex) {
						// Any exception, such as a failed backup or a URI that cannot be opened,
						// ends in the failure toast, and the revert preferences are still
						// refreshed afterwards.
						ex.printStackTrace();
						Messages.showToast(this, getString(R.string.toast_operationFailed));
					}
					// As after a path import: the backup just made enables revert.
					updateRevertPreferences();
				}
			}
			else {
				Messages.showToast(this, getString(R.string.toast_operationCancelled));
			}
		}
	}
}

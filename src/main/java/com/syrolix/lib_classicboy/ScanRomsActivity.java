/*
 * Lets the user browse device storage, search it, and act on single files (add to the playlist
 * scan, delete, show details, extract archive entries, assign a system) before returning the
 * browsed folder to the caller. Directory listing and search run in AsyncTasks that report back
 * through this activity's ProgressListener methods: onComplete shows the progress bar, and a
 * non-zero onProgress hides it and clears both task fields. Dialog and child-activity results come
 * back through numeric ids: menus 32, 33 and 34, confirmations 16 to 19, multi-select 2, passwords
 * 35 and 36, and request codes 1000 and 1001. The shared state (currentDir, selectedFile,
 * longPressedFile, searchQuery, scanRootPath, libraryChanged) is saved in onSaveInstanceState and
 * read back in onCreate.
 */
package com.syrolix.lib_classicboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;

import app.material.util.MaterialUtils;
import app.ui.EmulatorApp;
import app.ui.DeviceInfoUtils;
import app.ui.ExtraKeys;
import app.ui.ExtractResultObserver;
import app.ui.FileUtil;
import app.ui.RomExtractFragment;
import app.ui.RomScanCancelChecker;
import app.ui.RomScanFragment;
import app.ui.ScanFileLongClickListener;
import app.ui.ScanFolderClickListener;
import app.ui.ScanRomsPlaylistObserver;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.dialog2.ActivityDelegate;
import app.dialog2.MenuDialog;
import app.dialog2.FileItemBinder;
import app.dialog2.InfoDialog;
import app.dialog2.MultiSelectListDialog;
import app.dialog2.PasswordDialog;
import app.files.FileTypes;
import app.files.RomTypes;
import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.art.ArtEntry;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.RomStateViewModel;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.assets.ProgressListener;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;
import app.ui2.CircularReveal;
import app.ui2.Messages;
import app.ui2.PopupMenuWrapper;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the listener interfaces of the dialogs and the extractor so that their results are
 * delivered straight to this activity and dispatched by id.
 */
public class ScanRomsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ProgressListener, ArchiveExtractor2.PathResolver, PasswordDialog.PasswordListener, ActivityDelegate.ConfirmListener,
		MultiSelectListDialog.MultiSelectListener, MenuDialog.MenuListener {
	public static final int NO_RESULT = 0;
	/**
	 * Searches every file and folder under a directory for names containing all typed keywords; a
	 * blank query returns null, which makes onPostExecute fall back to the plain directory
	 * listing. The context is held weakly so a pending task does not keep a destroyed activity
	 * reachable.
	 */
	public static class RomSearchTask extends AsyncTask {
		public WeakReference<Context> contextRef;
		public AppSettings settings;
		public String searchText;
		public boolean sortResults;
		/**
		 * Shared with the activity and keyed by absolute directory path; it is cleared before each
		 * put, so it holds at most one directory's recursive listing.
		 */
		public Map<String, List<File>> romCache;

		/**
		 * The debug flag is accepted but not stored.
		 */
		public RomSearchTask(Context context, AppSettings settings, String searchText, boolean debug,
							 boolean sortRomList, Map<String, List<File>> romCache) {
			this.contextRef = new WeakReference<>(context);
			this.settings = settings;
			this.searchText = searchText;
			this.sortResults = sortRomList;
			this.romCache = romCache;
		}

		/**
		 * Shows the activity's progress bar through onComplete before the background walk starts.
		 */
		@Override
		public void onPreExecute() {
			ProgressListener progressListener = null;
			Object activity = contextRef.get();
			if (activity instanceof ProgressListener) {
				progressListener = (ProgressListener) activity;
			}
			if (progressListener != null) {
				progressListener.onComplete(0);
			}
		}

		@Override
		public Object doInBackground(Object[] objects) {
			String filePath = ((String[]) objects)[0];
			File searchDir = new File(filePath);
			String dirKey = searchDir.getAbsolutePath();
			// A hit reuses the earlier recursive walk; searching a different directory misses,
			// walks again and evicts the old entry.
			List<File> romList = romCache.get(dirKey);
			if (romList == null) {
				// The cancel checker is tied to this task, so cancel(true) can stop the walk part
				// way through.
				romList = FileUtil.collectFilesAndFolders(searchDir, true, false, 0, new RomScanCancelChecker(this));
				// A walk cut short by cancellation is not cached, so the next search walks the
				// whole tree again.
				if (!this.isCancelled()) {
					romCache.clear();
					romCache.put(dirKey, romList);
				}
			}

			// Trimming makes an all-space query count as empty.
			searchText = searchText.trim();
			if (TextUtils.isEmpty(searchText)) {
				return null;
			}

			// Lower-casing both the query and each name with Locale.US makes matching
			// case-insensitive regardless of the device locale.
			String lowerText = searchText.toLowerCase(Locale.US);
			String[] searchKeys = null;
			if (lowerText.length() > 0) {
				// split filter keywords
				searchKeys = lowerText.split(" ");
			}

			final List<String> filterResult = new ArrayList<>();
			for (File file : romList) {
				if (this.isCancelled()) {
					break;
				}
				// A name matches only if it contains every keyword; splitting on single spaces
				// leaves empty keys for runs of spaces, and those are skipped. Example: "mario
				// kart" gives keys "mario", "" and "kart", which "Mario Kart.zip" matches.
				boolean matched = true;
				String name = file.getName().toLowerCase(Locale.US);
				if (searchKeys != null && searchKeys.length > 0) {
					for (String key : searchKeys) {
						if (key.length() > 0) {
							if (!name.contains(key)) {
								matched = false;
								break;
							}
						}
					}
				}

				if (matched)
					filterResult.add(file.getAbsolutePath());
			}

			// Sort order 1 is ascending string order of full paths, 2 is descending, and any other
			// value keeps the walk order.
			if (sortResults) {
				int listOrder = settings.getListSortOrder();
				if (listOrder == 1) {
					Collections.sort(filterResult);
				} else if (listOrder == 2) {
					Collections.sort(filterResult);
					Collections.reverse(filterResult);
				}
			}

			// Move DIR to end
			List<String> files = new ArrayList<>();
			// Files are kept ahead of directories while each group keeps its relative order;
			// isDirectory queries the filesystem once per result.
			List<String> dirs = new ArrayList<>();
			for (String it : filterResult) {
				if (new File(it).isDirectory())
					dirs.add(it);
				else
					files.add(it);
			}
			filterResult.clear();
			filterResult.addAll(files);
			filterResult.addAll(dirs);
			return filterResult;
		}

		@Override
		public void onPostExecute(Object o_) {
			List<String> filterResult = (List<String>) o_;
			ProgressListener progressListener = null;
			Object activity = contextRef.get();
			if (activity instanceof ProgressListener) {
				progressListener = (ProgressListener) activity;
			}

			// Assumes the context passed to the constructor is a ScanRomsActivity.
			final ScanRomsActivity scanRomsActivity = (ScanRomsActivity) contextRef.get();
			if (scanRomsActivity != null) {
				if (filterResult == null) {
					int noResult = ScanRomsActivity.NO_RESULT;
					scanRomsActivity.refreshFileList();
				} else {
					((TextView) scanRomsActivity.findViewById(R.id.pathText)).setVisibility(View.GONE);
					((LinearLayout) scanRomsActivity.findViewById(R.id.buttonsLayout)).setVisibility(View.GONE);

					ListView listView = (ListView) scanRomsActivity.findViewById(R.id.listView);
					listView.setAdapter(DeviceInfoUtils.createItemAdapter(scanRomsActivity, filterResult,
							new FileItemBinder()));
					listView.setOnItemClickListener(new ScanFolderClickListener(this, scanRomsActivity, filterResult));
					listView.setOnItemLongClickListener(new ScanFileLongClickListener(this, scanRomsActivity, filterResult));
				}
			}
			if (progressListener != null) {
				progressListener.onProgress(100);
			}
		}

		@Override
		public void onCancelled(Object o_) {
			List<String> filterResult = (List<String>) o_;
			ProgressListener progressListener = null;
			Object activity = contextRef.get();
			if (activity instanceof ProgressListener) {
				progressListener = (ProgressListener) activity;
			}
			if (progressListener != null) {
				progressListener.onProgress(0);
			}
		}
	}

	/**
	 * Cancelled before a new search is started, so only one search updates the list.
	 */
	public RomSearchTask searchTask = null;
	public SearchView searchView;
	/**
	 * An empty string means no search is active; a non-empty value restored from saved state makes
	 * onCreateOptionsMenu reopen and resubmit the search.
	 */
	public String searchQuery = "";
	public TextView pathTextView;
	public Button resetButton;
	public Button cancelButton;
	public Button okButton;
	/**
	 * Set only by the OK button; finish then adds currentDir to the result.
	 */
	public boolean confirmed;
	/**
	 * Volume roots detected in onCreate; the first two back the action_sd1 and action_sd2 menu
	 * items.
	 */
	public List<String> storageRoots;
	public View rootView;
	public ImageButton favoriteButton;
	public Map<String, List<File>> romCache;

	/**
	 * Computes a file checksum through a native call and merges the file into the playlist store
	 * as a new entry. It is an inner class because it uses the activity's progressDialog,
	 * romLibrary and libraryChanged. The constructor takes entryPath first and romPath second.
	 */
	public class ChecksumTask extends AsyncTask<Void, Void, String> {
		public String romPath;
		public String entryPath;

		public ChecksumTask(String entryPath, String romPath) {
			this.entryPath = entryPath;
			this.romPath = romPath;
		}

		@Override
		public String doInBackground(Void... params) {
			// One-element array used as an output parameter; a return of 0 means the checksum in
			// crc[0] is valid.
			long crc[] = new long[1];
			int result = EmuFunctionJni.CBC976E727F6659AAB91A5E4BBB7753E35(romPath, crc);
			if (result == 0) {
				// Formats as eight upper-case hex digits with zero padding; for example 0x1A2B
				// becomes "00001A2B".
				String checksum = String.format("%08X", crc[0]);
				return checksum;
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(String checksum) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Utility.unlockOrientation(ScanRomsActivity.this);
			if (checksum != null && entryPath != null) {
				ArtEntry entry = new ArtEntry(RomTypes.fromId(entryPath));
				entry.valid = true;
				entry.name = FileUtil.getBaseNameFromPath(romPath);
				entry.crc = checksum;
				entry.size = new File(romPath).length();
				entry.tags.add(romPath);
				GameItem game = new GameItem(entry);
				libraryChanged = romLibrary.mergeEntry(game);
			}
		}

		@Override
		public void onPreExecute() {
			Utility.setOrientationFromRotation(ScanRomsActivity.this);
			progressDialog = ProgressDialog.show(ScanRomsActivity.this, "", getString(R.string.text_wait), true, true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Lists one directory, or the parent of a file, into two parallel lists: bold display names
	 * and full paths at matching indexes.
	 */
	public static class DirectoryListTask extends AsyncTask {
		public ProgressListener progressListener = null;
		public WeakReference<ScanRomsActivity> activityRef;

		@Override
		public void onPreExecute() {
			Activity activity = activityRef.get();
			if (activity != null && progressListener != null) {
				progressListener.onComplete(0);
			}
		}

		@Override
		public Object doInBackground(Object[] params) {
			String curDirName = ((String[]) params)[0];
			File curDir = new File(curDirName);
			List<CharSequence> fileNames = new ArrayList<>();
			List<String> filePaths = new ArrayList<>();

			File file = curDir;
			if (file.isFile()) {
				file = file.getParentFile();
			}
			// A filesystem root has no parent and so gets no ".." row. When a parent exists, ".."
			// is always index 0 and its path is the parent's, which onItemClick relies on.
			final boolean hasParent = file.getParentFile() != null;
			if (hasParent) {
				fileNames.add(StringUtil.fromHtml("<b>" + ".." + "</b>"));
				filePaths.add(file.getParentFile().getPath());
			}

			// listFiles returns null for an unreadable directory, leaving only the ".." row.
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					// Hidden entries are skipped; a cancelled task stops adding entries and
					// returns what it has.
					if (!child.isHidden()) {
						if (this.isCancelled()) {
							break;
						}
						fileNames.add(StringUtil.fromHtml("<b>" + child.getName() + "</b>"));
						filePaths.add(child.getPath());
					}
				}
			}
			return new Pair<>(fileNames, filePaths);
		}

		/**
		 * The activity is held weakly for view access and also directly as the progress listener.
		 */
		public DirectoryListTask(ScanRomsActivity scanRoms) {
			this.activityRef = new WeakReference<>(scanRoms);
			this.progressListener = scanRoms;
		}

		@Override
		public void onPostExecute(Object o_) {
			Pair<List<CharSequence>, List<String>> result = (Pair<List<CharSequence>, List<String>>) o_;
			ScanRomsActivity scanRoms = activityRef.get();
			if (scanRoms != null) {
				if (progressListener != null) {
					progressListener.onProgress(100);
				}
				if (result != null) {
					if (!result.first.isEmpty()) {
						// browseEntries must index the same rows as the new adapter, because the
						// click handlers map positions through it.
						scanRoms.browseEntries = result.second;
						scanRoms.currentDirName = result.first.get(0).toString();
						ListView listView = (ListView) scanRoms.findViewById(R.id.listView);
						listView.setAdapter(DeviceInfoUtils.createFileListAdapter(scanRoms, result.second, result.first));
						listView.setOnItemClickListener(scanRoms);
						listView.setOnItemLongClickListener(scanRoms);
					}
				}
				scanRoms.dirListTask = null;
			}
		}
	}

	/**
	 * Supplies scannedGames, observed in onCreate, scannedPaths, read by confirmation 16 and menu
	 * 34, and the password values posted for tag 35.
	 */
	public RomStateViewModel scanViewModel;
	public PlayListStore romLibrary;
	/**
	 * Returned to the caller as a flag; set by deletions and by the checksum merge, and kept
	 * across recreation.
	 */
	public boolean libraryChanged;
	public ExtractViewModel extractViewModel;

	public CircularReveal cancelHelper;
	public ProgressBar progressBar;
	/**
	 * Paths in row order of the browse list; it is reset to empty while a listing runs, so clicks
	 * made during loading are ignored.
	 */
	public List<String> browseEntries;
	public RomExtractFragment extractFragment = null;
	/**
	 * Target of menu 33, which comes from search results, while selectedFile is the target of menu
	 * 32 from the browse list.
	 */
	public File longPressedFile = null;
	public RomScanFragment scanFragment = null;

	public DirectoryListTask dirListTask;

	public File currentDir = null;
	public String currentDirName;
	/**
	 * Upper bound for browsing: the ".." row does nothing once currentDir equals this path.
	 */
	public String scanRootPath;
	public File selectedFile = null;

	public ProgressDialog progressDialog = null;

	public AppData prefStore;
	public AppSettings settings;
	public AppConfig config;

	@Override
	public void onComplete(int result) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onProgress(int result) {
		if (result != 0) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			searchTask = null;
			dirListTask = null;
		}
	}

	@Override
	public void onMultiSelect(int id, boolean[] flags, int selection) {
		if (id == 2 && selection == DialogInterface.BUTTON_POSITIVE) {
			settings.setAppScanIncludeSubDir(flags[0]);
			settings.setAppScanIgnoreHugeArchive(flags[1]);
			settings.setAppScanClearAdd(flags[2]);
		}
	}

	@Override
	public String resolve(String folderName) {
		return null;
	}

	@Override
	public void onPrepareMenu(int id, PopupMenuWrapper menuWrapper) {
		if (id == 32) {
			Menu menu = menuWrapper.getMenu();
			menu.removeItem(R.id.contextLocation);
			if (!selectedFile.isFile() || !FileTypes.isArchive(selectedFile.getName())) {
				menu.removeItem(R.id.contextExtract);
			}
		} else if (id == 33) {
			// long pressed
			if (!longPressedFile.isFile() || !FileTypes.isArchive(longPressedFile.getName())) {
				Menu menu = menuWrapper.getMenu();
				menu.removeItem(R.id.contextExtract);
			}
		} else if (id == 34) {
			Menu menu = menuWrapper.getMenu();
			GameLibrary library = GameLibrary.getInstance(this);
			List<ItemInfo> systems = library.sortEntries(2);
			int i = 0;
			for (ItemInfo system : systems) {
				system.loadBundle(null);
				MenuItem menuItem = menu.add(0, i++, 0, system.title.text);
				menuItem.setIcon(system.image.loadDrawable(this));
			}
		}
	}

	@Override
	public void attachBaseContext(Context newBase) {
		if (LocaleWrapper.isEnabled()) {
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void finish() {
		Intent resultIntent = new Intent();
		if (confirmed) {
			resultIntent.putExtra(ExtraKeys.scanPathKey, currentDir.getAbsolutePath());
		}
		if (libraryChanged) {
			resultIntent.putExtra(ExtraKeys.scanChangedKey, true);
		}
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}

	@Override
	public void onConfirmResult(int id, int result) {
		if (id == 16 && result == DialogInterface.BUTTON_POSITIVE) {
			// Builds a checklist of every known system for the first scanned path; each row's info
			// lists the summaries of that system's library entries. The choice comes back as
			// request 1001.
			if (config.cfgThemeSelectCoreInCustomListEnabled) {
				List<String> paths = scanViewModel.scannedPaths.getValue();
				if (paths != null && !paths.isEmpty()) {
					String firstPath = paths.get(0);

					File file = new File(paths.get(0));
					if (file.exists() && file.isFile()) {
						List<RomTypes.RomType> romTypes = RomTypes.findTypesByName(file.getName());
						RomTypes.RomType foundType = null;
						// A system is pre-checked only when the file name maps to exactly one
						// type; with two candidate types foundType stays null and nothing is
						// checked.
						if (romTypes != null && romTypes.size() == 1) {
							foundType = romTypes.get(0);
						}

						GameLibrary gameLibrary = GameLibrary.getInstance(this);
						List<RomTypes.RomType> allTypes = gameLibrary.getAllTypes();
						ArrayList<CustomListActivity.CustomListItem> itemList = new ArrayList<>();
						boolean foundAny = false;
						for (RomTypes.RomType romType : allTypes) {
							CustomListActivity.CustomListItem item = new CustomListActivity.CustomListItem();
							item.title = RomTypes.getTypeName(romType);
							// foundAny limits the list to at most one pre-checked row.
							if (!foundAny && romType.equals(foundType)) {
								item.checked = true;
								foundAny = true;
							}
							List<String> paths1 = new ArrayList<>();
							List<ItemInfo> infoList = gameLibrary.getEntriesForType(romType);
							if (!infoList.isEmpty()) {
								for (ItemInfo info : infoList) {
									paths1.add(info.summary.text);
								}
								item.info = TextUtils.join(", ", paths1);
							}
							itemList.add(item);
						}
						String title = file.getAbsolutePath();
						MaterialUtils.startCustomList(this, 1001,
								getString(R.string.dialogSelectRomCategory_title), title, 0L, 0, true, itemList);
					}
				}
			} else {
				// Without the custom list, a menu dialog is shown whose system rows are added in
				// onPrepareMenu for id 34.
				MenuDialog systemsDialog = MenuDialog.newInstance(34,
						getString(R.string.dialogSelectRomCategory_title), R.menu.select_cores);
				systemsDialog.cancelable = true;
				systemsDialog.show(getSupportFragmentManager(), "TAG_MENU_DIALOG_CORES_FRAGMENT");
			}
		} else if (id == 17 && result == DialogInterface.BUTTON_POSITIVE) {
			// Restores the scan defaults and moves both the current folder and the scan root to
			// external storage.
			settings.setAppScanIncludeSubDir(true);
			settings.setAppScanIgnoreHugeArchive(true);
			settings.setAppScanClearAdd(false);
			settings.setAppScanArchiveContents(true);
			settings.setAppScanHiddenFiles(false);
			currentDir = new File(AppSettings.externalStorageDir);
			scanRootPath = currentDir.getAbsolutePath();
			settings.setAppRomsScanRoot(scanRootPath);
			refreshFileList();
		} else if (id == 18 && result == DialogInterface.BUTTON_POSITIVE) {
			File file = selectedFile;
			String path = file.getAbsolutePath();
			boolean deleted = false;
			// A file counts as deleted only when delete() succeeds; a folder is removed
			// recursively and counted as deleted without checking.
			if (selectedFile.isFile()) {
				deleted = selectedFile.delete();
			} else {
				FileUtil.deleteRecursive(selectedFile);
				deleted = true;
			}
			if (deleted) {
				String name = selectedFile.getName();
				selectedFile = null;
				refreshFileList();
				Messages.showToast(this, getString(R.string.toast_fileOperation_remove, name));
				libraryChanged = true;
			}
		} else if (id == 19 && result == DialogInterface.BUTTON_POSITIVE) {
			// A single delete() call: a non-empty folder makes it return false, and then nothing
			// further happens.
			File file = longPressedFile;
			String path = file.getAbsolutePath();
			if (longPressedFile.delete()) {
				String name = longPressedFile.getName();
				longPressedFile = null;
				// The folder's cached listing still holds the deleted file: it is read again.
				romCache.clear();
				searchTask = new RomSearchTask(this, settings, searchQuery, false, false, romCache);
				// The list is showing search results here, so the same query is rerun instead of a
				// directory refresh.
				searchTask.execute(new String[]{currentDir.getAbsolutePath()});
				Messages.showToast(this, getString(R.string.toast_fileOperation_remove, name));
				libraryChanged = true;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The result is a "~"-separated flag string whose flag i selects choice i, so
					// choices must be rebuilt here with the same filter and order used to build
					// the list in handleFileAction.
					String result = extras.getString(ExtraKeys.customListResultKey);
					if (!TextUtils.isEmpty(result)) {
						// selectedFile was set to the archive just before the list was started, so
						// the archive is reopened here to rebuild its entry list.
						String szPath = selectedFile.getAbsolutePath();
						String folderName = selectedFile.getParent();
						ArchiveExtractor2 extractor = new ArchiveExtractor2(this, settings, selectedFile);
						if (extractor.valid) {
							ArchiveInfo archiveInfo = extractor.archiveInfo;
							List<String> choices = new ArrayList<>();
							for (ArchiveInfo.ArchiveItem item : archiveInfo.getItemList()) {
								if (item.flags == 1) {
									choices.add(item.name);
								}
							}
							ArrayList<String> results = new ArrayList<>();
							boolean[] flags = StringUtil.parseFlags(result, "~", choices.size());
							for (int i = 0; i < choices.size(); ++i) {
								if (flags[i]) {
									results.add(choices.get(i));
								}
							}
							String outputDir = null;
							// Without a single top folder, entries go into a new folder named by
							// FileUtil.getBaseName beside the archive; for example, parent "/roms"
							// and outputDir "pack" give targetDir "/roms/pack", otherwise
							// targetDir is "/roms".
							if (!archiveInfo.ifHasTopDir()) {
								outputDir = FileUtil.getBaseName(selectedFile);
							}
							RomExtractFragment fragment = extractFragment;
							fragment.romPath = szPath;
							fragment.mode = 2;
							fragment.progressCount = -1;
							fragment.outputParent = folderName;
							fragment.outputDir = outputDir;
							fragment.fileList = results;
							fragment.password = null;
							fragment.targetDir = folderName;
							if (!TextUtils.isEmpty(outputDir)) {
								fragment.targetDir = fragment.outputParent + "/" + fragment.outputDir;
							}

							// The fragment may not be attached yet because fragment commits run
							// later; pendingStart then defers the extraction.
							if (fragment.getActivity() != null) {
								fragment.startExtraction();
							} else {
								fragment.pendingStart = true;
							}
						}
					}
				}
			}
		} else if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String name = extras.getString(ExtraKeys.customListDescKey);
					// A missing or unparsable result becomes -1 and is ignored; a valid index
					// points into getAllTypes in the same order used to build the list for
					// confirmation 16.
					int coreIndex = FileUtil.parseIntOr(extras.getString(ExtraKeys.customListResultKey), -1);
					if (name != null && coreIndex >= 0) {
						GameLibrary library = GameLibrary.getInstance(this);
						List<RomTypes.RomType> allTypes = library.getAllTypes();
						if (coreIndex < allTypes.size()) {
							RomTypes.RomType romType = allTypes.get(coreIndex);
							String romPath = romType.systemName;
							Messages.makeSnackbar(rootView, getString(R.string.toast_playlist_foundOne, 1), 0);
							// The task's entryPath receives the system name and its romPath
							// receives the description string returned by the list.
							ChecksumTask task = new ChecksumTask(romPath, name);
							task.execute();
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (searchView != null && !searchView.isIconified()) {
			searchView.onActionViewCollapsed();
			searchQuery = "";
		} else {
			super.onBackPressed(); // call onBackPressed
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		config = AppConfig.getInstance();
		// The theme must be set before super.onCreate creates any views.
		if (!config.circleRevealScanActivityActive) {
			setTheme(R.style.AppTheme_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		prefStore = new AppData(this);
		settings = new AppSettings(this, prefStore);
		romLibrary = PlayListStore.getInstance();

		String searchFileKey = null;
		// This local shadows the field; the field changes only when saved state holds a query.
		String searchQuery = null;
		String scanPath = null;
		String scanFileKey = null;
		if (savedInstanceState != null) {
			scanPath = savedInstanceState.getString(ExtraKeys.scanPathKey);

			searchFileKey = savedInstanceState.getString(ExtraKeys.searchSelFileKey);
			if (searchFileKey != null) {
				longPressedFile = new File(searchFileKey);
			}

			scanFileKey = savedInstanceState.getString(ExtraKeys.scanSelFileKey);
			if (scanFileKey != null) {
				selectedFile = new File(scanFileKey);
			}

			searchQuery = savedInstanceState.getString("SearchQuery");
			if (searchQuery != null) {
				this.searchQuery = searchQuery;
			}
			libraryChanged = savedInstanceState.getBoolean(ExtraKeys.scanChangedKey);
			scanRootPath = savedInstanceState.getString(ExtraKeys.scanDirRootKey);
		}
		// Without saved state the last browsed path comes from settings and a file path is reduced
		// to its parent; if the path no longer exists, browsing starts at external storage and the
		// scan root is reset there.
		if (scanPath != null) {
			currentDir = new File(scanPath);
		} else {
			String externDir = AppSettings.externalStorageDir;
			scanPath = settings.getStringSafe("app:appRomsScanPath", externDir);
			scanRootPath = settings.getStringSafe("app:appRomsScanRoot", externDir);
			if (scanPath != null && StringUtils.fileExists(scanPath)) {
				currentDir = new File(scanPath);
				if (currentDir.isFile()) {
					currentDir = currentDir.getParentFile();
				}
			} else {
				currentDir = new File(externDir);
				scanRootPath = currentDir.getAbsolutePath();
				settings.setAppRomsScanRoot(scanRootPath);
			}
		}

		setContentView(R.layout.activity_scan_roms);
		rootView = findViewById(R.id.rootLayout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		progressBar = (ProgressBar) findViewById(R.id.loadItemsProgressBar);

		favoriteButton = (ImageButton) findViewById(R.id.buttonFavorite);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Messages.makeSnackbar(rootView, currentDir.getAbsolutePath(), -1);
			}
		});
		pathTextView = (TextView) findViewById(R.id.pathText);
		resetButton = (Button) findViewById(R.id.buttonReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentDir = new File(AppSettings.externalStorageDir);
				scanRootPath = currentDir.getAbsolutePath();
				settings.setAppRomsScanRoot(scanRootPath);
				refreshFileList();
			}
		});
		cancelButton = (Button) findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, null);
				// With the reveal animation enabled, leaving goes through CircularReveal instead
				// of a direct finish.
				if (config.circleRevealScanActivityActive) {
					cancelHelper.exit();
				} else {
					finish();
				}
			}
		});
		okButton = (Button) findViewById(R.id.buttonOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				ScanRomsActivity.this.finish();
			}
		});

		// getExternalFilesDirs returns an app folder on each volume; cutting at "/Android" gives
		// the volume root, so "/storage/1234-ABCD/Android/data/x/files" yields
		// "/storage/1234-ABCD". The primary volume is skipped by a case-insensitive prefix test;
		// from API 21 the others are kept only if removable, below that only if their state is
		// mounted.
		List<String> storageRoots = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 19) {
			File[] externalStorageVolumes = this.getExternalFilesDirs(null);
			String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			primaryExternalStoragePath = primaryExternalStoragePath.toLowerCase();
			File[] volumes = externalStorageVolumes;
			int volumeCount = externalStorageVolumes.length;

			for (int index = 0; index < volumeCount; ++index) {
				File file = volumes[index];
				if (file != null) {
					String applicationSpecificAbsolutePath = file.getPath();
					String rootPath = applicationSpecificAbsolutePath.split("/Android")[0];
					boolean addPath = false;

					if (rootPath.toLowerCase().startsWith(primaryExternalStoragePath)) {
						addPath = false;
					} else if (Build.VERSION.SDK_INT >= 21) {
						addPath = Environment.isExternalStorageRemovable(file);
					} else {
						String storageState;
						if (Build.VERSION.SDK_INT >= 21) {
							storageState = Environment.getExternalStorageState(file);
						} else if (Build.VERSION.SDK_INT >= 19) {
							storageState = Environment.getStorageState(file);
						} else {
							try {
								if (file.getCanonicalPath().startsWith(
										Environment.getExternalStorageDirectory().getCanonicalPath())) {
									storageState = Environment.getExternalStorageState();
								} else {
									storageState = "unknown";
								}
							} catch (IOException e) {
								String errorMsg = "Failed to resolve canonical path: " + e;
								storageState = "unknown";
							}
						}
						addPath = Environment.MEDIA_MOUNTED.equals(storageState);
					}
					if (addPath) {
						storageRoots.add(rootPath);
					}
				}
			}
		}
		// When no volume was found, the shell mount table is filtered to vold block devices and
		// the third space-separated field of each line is taken as a root.
		if (storageRoots.isEmpty()) {
			String execReadout = "";
			try {
				Process process = new ProcessBuilder().command(new String[]{"sh", "-c", "mount | grep /dev/block/vold"})
						.redirectErrorStream(true).start();
				process.waitFor();
				InputStream is = process.getInputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = is.read(buffer)) != -1) {
					execReadout = execReadout + new String(buffer, 0, read);
				}
				is.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			if (!execReadout.trim().isEmpty()) {
				String[] lines = execReadout.split("\n");
				for (String line : lines) {
					String[] parts = line.split(" ");
					storageRoots.add(parts[2]);
				}
			}
		}
		// From API 23, only roots whose lower-cased path ends in two groups of four hex digits
		// joined by a dash are kept, such as "/storage/1234-abcd"; earlier versions keep paths
		// containing "ext" or "sdcard". The i-- after each removal re-checks the element that
		// moved into slot i.
		if (Build.VERSION.SDK_INT >= 23) {
			for (int i = 0; i < storageRoots.size(); i++) {
				if (!storageRoots.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
					storageRoots.remove(i);
					i--;
				}
			}
		} else {
			for (int i = 0; i < storageRoots.size(); i++) {
				if (!storageRoots.get(i).toLowerCase().contains("ext")
						&& !storageRoots.get(i).toLowerCase().contains("sdcard")) {
					storageRoots.remove(i);
					i--;
				}
			}
		}
		this.storageRoots = storageRoots;

		// The cache starts empty on every creation, so the first search always walks the tree.
		romCache = new HashMap<>();
		refreshFileList();

		Intent intent = getIntent();
		if (config.circleRevealScanActivityActive) {
			cancelHelper = new CircularReveal(rootView, intent, this, 0);
		}

		FragmentManager fm = getSupportFragmentManager();
		// Lookup by tag reuses the instance the FragmentManager restored after recreation, so a
		// second copy is never added.
		scanFragment = (RomScanFragment) fm.findFragmentByTag("STATE_SCAN_ROMS_FRAGMENT_V2");
		if (scanFragment == null) {
			scanFragment = new RomScanFragment();
			fm.beginTransaction().add(scanFragment, "STATE_SCAN_ROMS_FRAGMENT_V2").commit();
		}

		// The view models are scoped to this activity and outlive configuration changes; the
		// observers stop with this activity's lifecycle.
		ViewModel viewModel = new ViewModelProvider(this).get(RomStateViewModel.class);
		scanViewModel = (RomStateViewModel) viewModel;
		scanViewModel.scannedGames.observe(this, new ScanRomsPlaylistObserver(this));

		extractFragment = (RomExtractFragment) fm.findFragmentByTag("STATE_EXTRACT_FILES_FRAGMENT_V2");
		if (extractFragment == null) {
			extractFragment = new RomExtractFragment();
			fm.beginTransaction().add(extractFragment, "STATE_EXTRACT_FILES_FRAGMENT_V2").commit();
		}

		ViewModel extractModel = new ViewModelProvider(this).get(ExtractViewModel.class);
		extractViewModel = (ExtractViewModel) extractModel;
		extractViewModel.max.observe(this, new ExtractResultObserver(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan_rom, menu);

		if (storageRoots.isEmpty()) {
			menu.removeItem(R.id.action_sd1);
			menu.removeItem(R.id.action_sd2);
		} else if (storageRoots.size() == 1) {
			menu.removeItem(R.id.action_sd2);
		}

		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				searchQuery = "";
				refreshFileList();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
		});

		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submit cancels any running search and starts a new one over currentDir that
				// shares romCache, so repeated queries in one folder reuse a single walk.
				if (!searchView.isIconified()) {
					searchQuery = query;
					if (searchTask != null) {
						searchTask.cancel(true);
					}
					searchTask = new RomSearchTask(ScanRomsActivity.this, settings, searchQuery, false,
							false, romCache);
					searchTask.execute(new String[]{currentDir.getAbsolutePath()});
				}
				// Returning false lets the SearchView carry out its default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				return false;
			}
		});

		if (!"".equals(searchQuery)) {
			String newQuery = searchQuery;
			searchMenuItem.expandActionView();
			searchView.setIconified(false);
			// Passing true resubmits the restored query, which reruns the search.
			searchView.setQuery(newQuery, true);
		}

		// Any focus change re-expands the search view.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchView.setIconified(false);
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dirListTask != null) {
			dirListTask.cancel(true);
		}
		if (searchTask != null) {
			searchTask.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= browseEntries.size()) {
			return;
		}
		File curFile = new File(browseEntries.get(position));

		String parentFolder = browseEntries.get(0);
		curFile.isDirectory();
		curFile.isFile();

		// The ".." row is ignored at the scan root, so browsing never goes above scanRootPath.
		if (position == 0 && currentDirName.equals("..")) {
			if (!TextUtils.isEmpty(scanRootPath) && scanRootPath.equals(currentDir.getAbsolutePath())) {
				return;
			}
		}

		// Folders, including the ".." target, are opened; a file only shows a hint that actions
		// are behind a long press.
		selectedFile = curFile;
		if (curFile.isDirectory()) {
			currentDir = curFile;
			refreshFileList();
		} else if (position != 0 || !currentDirName.equals("..")) {
			Messages.showToast(this, getString(R.string.toast_longPressForOperation));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0 && currentDirName.equals("..")) {
			return false;
		}
		if (position >= browseEntries.size()) {
			return false;
		}

		File curFile = new File(browseEntries.get(position));
		selectedFile = curFile;
		if (selectedFile.isFile()) {

			MenuDialog fileDialog = MenuDialog.newInstance(32, selectedFile.getName(),
					R.menu.file_context_scan_roms);
			fileDialog.show(getSupportFragmentManager(), "TAG_MENU_DIALOG_FRAGMENT");
		} else if (config.fileDeleteEnabled) {
			MenuDialog folderDialog = MenuDialog.newInstance(32, selectedFile.getName(),
					R.menu.folder_context_scan_roms);
			folderDialog.cancelable = true;
			folderDialog.show(getSupportFragmentManager(), "TAG_MENU_DIALOG_FRAGMENT");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		int rootIndex = -1;
		if (id == R.id.action_sd1 || id == R.id.action_sd2) {
			rootIndex = (id == R.id.action_sd1) ? 0 : 1;
			File rootDir = new File(storageRoots.get(rootIndex));

			if (rootDir.exists() && rootDir.isDirectory()) {
				currentDir = rootDir;
				scanRootPath = currentDir.getAbsolutePath();
				settings.setAppRomsScanRoot(scanRootPath);
				refreshFileList();
			} else {
				Logger.log("CBLOG_ERROR", "SD card root DIR read failed: " + rootDir.getAbsolutePath());
			}
		} else if (id == R.id.action_settings) {
			String title = getString(R.string.title_scanRomsSettings);
			String[] items = {getString(R.string.scanRoms_includeSubDir), getString(R.string.scanRoms_ignoreHugeArchive),
					getString(R.string.scanRoms_clearAdd)};
			boolean[] flags = {
					settings.getBooleanPref("app:appScanIncludeSubDir", true),
					settings.getBooleanPref("app:appScanIgnoreHugeArchive", true),
					settings.getBooleanPref("app:appScanClearAdd", false),
			};

			MultiSelectListDialog multiSelectDialog = MultiSelectListDialog.newInstance(2,
					title, items, flags);
			multiSelectDialog.show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
			return true;
		} else if (id == R.id.action_reset) {
			ActivityDelegate alertDialog = ActivityDelegate.newInstance(17,
					getString(R.string.confirm_title), getString(R.string.confirm_resetScanRomsOptions));
			alertDialog.show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (currentDir != null) {
			bundle.putString(ExtraKeys.scanPathKey, currentDir.getAbsolutePath());
		}
		if (selectedFile != null) {
			bundle.putString(ExtraKeys.scanSelFileKey, selectedFile.getAbsolutePath());
		}
		if (longPressedFile != null) {
			bundle.putString(ExtraKeys.searchSelFileKey, longPressedFile.getAbsolutePath());
		}
		if (searchView != null) {
			bundle.putString("SearchQuery", searchView.getQuery().toString());
		}
		bundle.putString(ExtraKeys.scanDirRootKey, scanRootPath);
		bundle.putBoolean(ExtraKeys.scanChangedKey, libraryChanged);
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Indexes the same sortEntries(2) order that filled menu 34; an out-of-range index shows
	 * nothing.
	 */
	public void showPlaylistFoundToast(int resultId) {
		GameLibrary gameLibrary = GameLibrary.getInstance(this);
		List<ItemInfo> items = gameLibrary.sortEntries(2);
		if (resultId < items.size()) {
			ItemInfo item = items.get(resultId);
			String name = item.key;
			Messages.makeSnackbar(rootView, getString(R.string.toast_playlist_foundOne, 1), 0);
		}
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Tag 32 works on the browse-list selection and confirms deletion with id 18, tag 33 on a
	 * search result with id 19. Returns true once an action has started; locate and a null file
	 * return false.
	 */
	public boolean handleFileAction(int tag, File theFile, int result) {
		if (theFile != null) {
			if (result == R.id.contextScanAdd) {
				ArrayList<String> resultList = new ArrayList<>();
				resultList.add(theFile.getAbsolutePath());
				scanFragment.scanRoms(null, resultList, settings, true, 2);
				return true;
			} else if (result == R.id.contextScanRemove) {
				ActivityDelegate dialog = ActivityDelegate.newInstance(
						tag == 32 ? 18 : 19,
						getString(R.string.confirm_title),
						getString(R.string.confirm_fileRemovePermanently, theFile.getName()),
						R.drawable.ic_action_warning);
				dialog.show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
				return true;
			} else if (result == R.id.contextScanDetail) {
				Date date = new Date(theFile.lastModified());
				// Formats the modification time with dashes and an underscore in place of spaces
				// and colons, using Locale.US digits.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
				String dateString = dateFormat.format(date);
				String sizeString = StringUtil.formatCount(theFile.length(), null);
				List<String> typeList = new ArrayList<>();
				String fileName = theFile.getName();
				Context appContext = EmulatorApp.appContext;
				if (FileTypes.isArchive(fileName)) {
					typeList.add(appContext.getString(R.string.text_fileArchive));
				}
				List<FileTypes.FileType> fileTypes = FileTypes.categorize(fileName);
				if (fileTypes != null) {
					for (FileTypes.FileType fileType : fileTypes) {
						typeList.add(fileType.label);
					}
				}
				List<RomTypes.RomType> romTypes = RomTypes.findTypesByName(fileName);
				if (romTypes != null) {
					for (RomTypes.RomType romType : romTypes) {
						typeList.add(RomTypes.getTypeName(romType));
					}
				}
				String typeString = TextUtils.join(", ", typeList);
				StringBuilder messageBuffer = new StringBuilder()
						.append(StringUtil.fromHtml("<b>" + getString(R.string.browser_fileSize) + " </b>"
								+ "<small>" + sizeString + "</small><br/>"))
						.append(StringUtil.fromHtml("<b>" + getString(R.string.dialogDetail_fileDate) + ": </b>"
								+ "<small>" + dateString + "</small><br/>"))
						.append(StringUtil.fromHtml("<b>" + getString(R.string.dialogDetail_fileType) + ": </b>"
								+ "<small>" + typeString + "</small><br/>"));
				String title = theFile.getName();
				String message = messageBuffer.toString();
				InfoDialog infoDialog = new InfoDialog();
				Bundle bundle = new Bundle();
				bundle.putInt("STATE_ID", 8);
				bundle.putInt("STATE_ICON", R.drawable.ic_file_txt);
				bundle.putString("STATE_TITLE", title);
				bundle.putString("STATE_MESSAGE", message);
				infoDialog.setArguments(bundle);
				infoDialog.show(getSupportFragmentManager(), "TAG_MESSAGE_FRAGMENT");
				return true;
			} else if (result == R.id.contextExtract) {
				progressBar.setVisibility(View.VISIBLE);
				ArchiveExtractor2 extractor = new ArchiveExtractor2(this, settings, theFile);
				progressBar.setVisibility(View.GONE);
				if (extractor.valid) {

					ArchiveInfo archiveInfo = extractor.archiveInfo;
					String szPath = theFile.getName();
					List<ArchiveInfo.ArchiveItem> itemList = archiveInfo.getItemList();
					boolean checkAll = true;
					ArrayList<CustomListActivity.CustomListItem> resultList = new ArrayList<>();

					// Only entries with flags equal to 1 are offered, all pre-checked; the list
					// order must match the rebuild in onActivityResult for request 1000. An
					// archive with no such entries does nothing.
					for (ArchiveInfo.ArchiveItem item : itemList) {
						if (item.flags == 1) {
							CustomListActivity.CustomListItem customItem = new CustomListActivity.CustomListItem();
							customItem.title = item.name;
							customItem.info = getString(R.string.browser_fileSize)
									+ " " + StringUtil.formatCount(item.size, null);
							customItem.subInfo = null;
							customItem.checked = checkAll;
							customItem.size = item.size;
							resultList.add(customItem);
						}
					}
					if (resultList.isEmpty()) {
						return true;
					}
					String keyword = null;
					// Free space on the archive's volume is passed to the list, and selectedFile
					// is set so the request 1000 result knows which archive to extract.
					long size = theFile.getUsableSpace();
					selectedFile = theFile;
					MaterialUtils.startCustomList(this, 1000, szPath, keyword, size, 2, true, resultList);
				} else {
					Messages.makeSnackbar(rootView, getString(R.string.toast_operationFailed), -1);
				}
				return true;
			} else if (result == R.id.contextLocation) {
				if (searchView != null && !searchView.isIconified()) {
					searchView.onActionViewCollapsed();
					searchQuery = "";
					currentDir = longPressedFile.getParentFile();
					refreshFileList();
				}
			}
		} else {
			Logger.log("CBLOG_WARNING", "Long Selection: null");
		}
		return false;
	}

	@Override
	public void onMenuItemClick(int tag, MenuItem item, int resultId, int variant) {
		if (tag == 32) {
			handleFileAction(tag, selectedFile, item.getItemId());
		} else if (tag == 33) {
			handleFileAction(tag, longPressedFile, item.getItemId());
		} else if (tag == 34) {
			List<String> paths = scanViewModel.scannedPaths.getValue();
			if (paths != null && !paths.isEmpty()) {
				String firstPath = paths.get(0);
				File file = new File(paths.get(0));
				if (file.exists() && file.isFile()) {
					int index = resultId;
					showPlaylistFoundToast(index);

				}
			}
		}
	}

	/**
	 * Rebuilds the browse view for currentDir: hides the keyboard if the search is open, shows the
	 * path and buttons, empties browseEntries until the new listing lands, and remembers the
	 * folder.
	 */
	public final void refreshFileList() {
		if (searchView != null && !searchView.isIconified()) {
			if (searchView != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
			}
		}

		pathTextView.setVisibility(View.VISIBLE);
		pathTextView.setText(currentDir.getPath());
		((LinearLayout) findViewById(R.id.buttonsLayout)).setVisibility(View.VISIBLE);

		browseEntries = new ArrayList<>();
		if (currentDir.isDirectory()) {
			AppSettings appSettings = settings;
			String absolutePath = currentDir.getAbsolutePath();
			// Only folders are saved as the last path; onCreate reads this key when it has no
			// saved state.
			StringUtils.putString(appSettings.prefs, "app:appRomsScanPath", absolutePath);
		}
		// A cancelled AsyncTask never reaches onPostExecute, so an older listing cannot replace
		// the new one.
		if (dirListTask != null) {
			dirListTask.cancel(true);
		}
		dirListTask = new DirectoryListTask(this);
		dirListTask.execute(new String[]{currentDir.getAbsolutePath()});
	}

	@Override
	public void onPasswordEntered(int tag, int variant, String path, String input, boolean override) {
		if (tag == 35) {
			if (variant == DialogInterface.BUTTON_POSITIVE) {
				if (input == null) {
					input = "";
				}
				scanViewModel.passwordRequired.postValue(override);
				scanViewModel.passwordText.postValue(input);
			} else {
				scanViewModel.passwordRequired.postValue(override);
				scanViewModel.passwordText.postValue("");
			}
		} else if (tag == 36) {
			if (variant == DialogInterface.BUTTON_POSITIVE) {
				if (input == null) {
					input = "";
				}
				extractViewModel.done.postValue(override);
				extractViewModel.fileName.postValue(input);
			} else {
				extractViewModel.done.postValue(override);
				extractViewModel.fileName.postValue("");
			}
		}
	}
}

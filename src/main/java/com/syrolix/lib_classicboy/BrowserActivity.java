/*
 * Presents a tabbed file browser with one page per registered emulator core, where each page lists
 * a directory and launches the chosen file. onCreate builds one FileChooserFragment per core and
 * gives each its core index in the "object" argument. A ViewPager adapter serves those fragments
 * and sets the window title to the visible page's directory. Each fragment keeps its own
 * currentDir and a dirStack of visited paths: tapping a folder pushes onto the stack, and the back
 * key pops it until one entry is left, then finishes the activity. Picking a file may first pass
 * through an archive extraction prompt; launchGame then records the core, folder and game in the
 * shared AppSettings and starts EmuMenuActivity, while pagerIndex and pagerDir carry the visible
 * page and its folder through saved state.
 */
package com.syrolix.lib_classicboy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.archive.ArchiveExtractor2;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.Utility;
import app.ui2.FileBrowserAdapter;
import app.ui2.FileEntry;
import app.ui2.Messages;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class BrowserActivity extends AppCompatActivity {

	/**
	 * One pager page bound to one core index; most fields are filled in onCreateView, so
	 * showDirectory and the click handlers rely on that having run first.
	 */
	public static class FileChooserFragment extends Fragment {
		/**
		 * Set by the activity before the view exists when state is restored; otherwise
		 * onCreateView takes the core's game directory.
		 */
		public String startPath;
		public File currentDir;
	    public FileBrowserAdapter fileAdapter;
	    public CoreRegistry config;
		public AppSettings browser;
		/**
		 * Regex matched against the lowercased extension; onCreateView sets it to ".*", so any
		 * extension passes.
		 */
		public String fileFilter;
		public String tempDir;
		/**
		 * Paths of visited directories; the bottom entry is startPath and the top is the last
		 * folder navigated to.
		 */
		public Stack<String> dirStack;
	    public ListView listView;
		public View rootView;
		public int emuIndex;
		/**
		 * The long-press action dialog; ItemLongClickListener sets it and DismissListener clears
		 * it, so onDestroy dismisses only a dialog that is still open.
		 */
		public AlertDialog dialog;

		@Override
		public void onDestroy() {
			if (dialog != null)
				dialog.dismiss();
			super.onDestroy();
		}

		/**
		 * Rebuilds the list for target without touching currentDir or dirStack, which callers
		 * update themselves; it returns silently when detached or when no settings are present.
		 */
		public final void showDirectory(File target) {
			final BrowserActivity activity = (BrowserActivity) getActivity();
			if (activity == null || browser == null)
				return;

			// listFiles gives null for a non-directory or unreadable folder; the loop then throws,
			// the empty catch swallows it, and the list holds only the parent entry.
			File[] dirFiles = target.listFiles();
			List<FileEntry> folderFiles = new ArrayList<FileEntry>();
			List<FileEntry> romFiles = new ArrayList<FileEntry>();

			try {
				for (File item : dirFiles) {
					if (!browser.fileBrowserShowHidden && item.isHidden())
						continue;
					if (item.isDirectory()) {
						// The "Folder" label is what the click handler tests to tell folders from
						// files; the trailing "/" is only for display.
						FileEntry entry = new FileEntry(item.getName() + "/", "Folder", item.getAbsolutePath());
						folderFiles.add(entry);
					} else {
						// The extension is the text after the last dot, e.g. "Game.GBA" gives
						// "gba"; index > 0 skips names with no dot (-1) and names such as
						// ".hidden" whose only dot is first (0).
						int index = item.getName().lastIndexOf('.');

						if (index > 0 && item.getName().substring(index + 1).toLowerCase(Locale.US).matches(fileFilter)) {
							// A file's label is a space plus its byte length, e.g. " 524288", so
							// it never matches the folder labels.
							FileEntry entry = new FileEntry(item.getName(), " " +
									item.length(), item.getAbsolutePath());
							romFiles.add(entry);
						}
					}
				}
			} catch (Exception e) {}

			// Folders and files are sorted separately by FileEntry's own ordering, files are
			// appended after folders, and ".." is put at the top.
			Collections.sort(folderFiles);
			Collections.sort(romFiles);
			folderFiles.addAll(romFiles);
			// getParent() is null at the filesystem root; the click handler returns on a null
			// path, so ".." does nothing there.
			folderFiles.add(0, new FileEntry("..", "Parent Directory", target.getParent()));

			int objectIndex = getArguments().getInt("object");
			fileAdapter = new FileBrowserAdapter(getActivity(), R.layout.browser_view, folderFiles, objectIndex);
			listView.setAdapter(fileAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getPositionForView maps the tapped row back to its adapter position.
                    final FileEntry entry = fileAdapter.getEntry(parent.getPositionForView(view));

                    if (entry.label.equalsIgnoreCase("folder") ||
                            entry.label.equalsIgnoreCase("parent directory")) {
                        if (entry.path == null)
                            return;

                        // The list is rebuilt before the path is pushed; handleBackKey later pops
                        // this entry to return.
                        currentDir = new File(entry.path);
                        showDirectory(currentDir);
                        dirStack.push(entry.path);
                    } else {
                        final String path = entry.path;
                        File file = new File(path);
                        // The extractor inspects the chosen file; its valid, targetCount and size
                        // fields drive the decision below.
                        final ArchiveExtractor2 extractor = new ArchiveExtractor2(getActivity(), browser, file);
                        // A one-target archive with the single-skip setting on bypasses the
                        // prompt; activity.browser is the same object that onCreateView stored in
                        // browser.
                        boolean autoExtracted = (extractor.targetCount == 1
                                && activity.browser.fileExtractorSingleSkipEnabled);
                        boolean confirmEnabled = browser.fileExtractorPromptEnabled;

                        // The prompt appears only if the archive is valid, not single-skipped,
                        // prompting is enabled, and the name does not end in "zip" or the core
                        // library version lookup returns 0; e.g. "set.zip" on a core whose version
                        // is nonzero goes straight to launchGame with the original entry.
                        if (extractor.valid && !autoExtracted && confirmEnabled &&
                                // skip internal extractor prompt for zip
                                (!file.getName().toLowerCase(Locale.US).endsWith("zip") ||
                                        config.getCoreLibVersion(emuIndex, 0) == 0)) {	// internal extractor
                            String title = getActivity().getString(R.string.confirm_title);
                            String message = getActivity().getString(R.string.confirm_gameExtractor,
                                    extractor.fileCount, extractor.getSizeText(),
                                    extractor.getFreeSpaceText());
                            Utility.getAvailableMemory(getActivity());
                            // At most one warning is added: the second one when names are kept and
                            // the total extracted size reaches available memory, otherwise the
                            // first one when the archive is at least the fixed byte threshold.
                            if (extractor.keepName && (extractor.totalSize >= Utility.getAvailableMemory(getActivity()))) {
                                message = message +
                                        getActivity().getString(R.string.confirm_extractorWarning2);
                            } else if (extractor.archiveSize >= 62914560L) {
                                message = message +
                                        getActivity().getString(R.string.confirm_extractorWarning1);
                            }
                            DialogUtils.showConfirmDialog(getActivity(), title, message,
                                    new DialogUtils.ButtonCallback() {
                                        @Override
                                        public void onButtonClicked(int which) {
                                            // On confirm, extraction runs only if ensureSpace
                                            // passes; otherwise a toast is shown and the archive
                                            // itself is launched, which is also what declining
                                            // does.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                if (extractor.ensureSpace(3, null)) {
                                                    extractor.extractWithProgress(new ArchiveExtractor2.ExtractListener() {
                                                        @Override
                                                        public void onExtracted(String extracted,
                                                                                boolean toFolder) {
                                                            // A single extracted file is launched directly; a
                                                            // folder result is opened and pushed exactly like
                                                            // tapping a folder.
                                                            if (!toFolder) {
                                                                Logger.log("ArchiveExtractor: Done, extracted file " + extracted);
                                                                File extractedFile = new File(extracted);
                                                                launchGame(FileChooserFragment.this,
                                                                        new FileEntry(extractedFile.getName(), " " + extractedFile.length(),
                                                                                extractedFile.getAbsolutePath()));
                                                            } else {
                                                                Logger.log("ArchiveExtractor: Done, all files extracted to " + extracted);
                                                                currentDir = new File(extracted);
                                                                showDirectory(currentDir);
                                                                dirStack.push(extracted);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    Messages.showToast(getActivity(),
                                                            getString(R.string.toast_extractorMemoryFail));
                                                    File selected = new File(path);
                                                    launchGame(FileChooserFragment.this,
                                                            new FileEntry(selected.getName(), " " + selected.length(),
                                                                    selected.getAbsolutePath()));
                                                }
                                            } else {	// BUTTON_NEGATIVE
                                                File selected = new File(path);
                                                launchGame(FileChooserFragment.this,
                                                        new FileEntry(selected.getName(), " " + selected.length(),
                                                                selected.getAbsolutePath()));
                                            }
                                        }
                                    });
                        } else {
                            launchGame(FileChooserFragment.this, entry);
                        }
                    }
                }
            });
			// The long-press listener reaches back into this fragment for fileAdapter, browser and
			// dialog.
			listView.setOnItemLongClickListener(new ItemLongClickListener(this));
		}

        /**
         * Static and given the fragment explicitly so dialog callbacks can call it. The core is
         * selected and reloaded before the game's parent folder and path are stored, then the back
         * stack and the activity's saved pager state are cleared, and the core index goes to
         * EmuMenuActivity under ExtraKeys.coreLaunchIndexKey.
         */
        public static void launchGame(final FileChooserFragment fragment,
                               final FileEntry entry) {
            final BrowserActivity activity = (BrowserActivity) fragment.getActivity();
            if (activity == null || fragment.browser == null) {
                return;
            }

            fragment.browser.setEmuCoreSelected(fragment.emuIndex);
            fragment.browser.reloadSelectedCore();
            fragment.browser.setGameDir(new File(entry.path).getParent());
            fragment.browser.setCurrentGame(fragment.getActivity(), entry.path, null);

            fragment.dirStack.clear();
            activity.pagerIndex = -1;
            activity.pagerDir = null;

            Intent intent = new Intent(fragment.getActivity(), EmuMenuActivity.class);
            intent.putExtra(ExtraKeys.coreLaunchIndexKey, fragment.emuIndex);
            fragment.startActivity(intent);
        }

		/**
		 * Returns false for any other key and true for back. With stack [A, A/b], back pops A/b
		 * and shows A; the next back sees one entry, clears the pager state and finishes the
		 * activity.
		 */
		public boolean handleBackKey(int keyCode) {
			BrowserActivity activity = (BrowserActivity) getActivity();
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;

			Logger.log("_dirStack = " + dirStack);
			if (dirStack != null)
				Logger.log("FileChooserFragment.handleBackKey _dirStack.size() = " + dirStack.size());
			if (dirStack != null && dirStack.size() > 1) {
				dirStack.pop();
				Logger.log("FileChooserFragment.handleBackKey _dirStack.peek() = " + dirStack.peek());
				File d = new File(dirStack.peek());
				// If the popped-to folder no longer exists, the pop still stands but the list is
				// not redrawn.
				if (d.exists() && d.isDirectory()) {
					Logger.log(d.toString());
					currentDir = d;
					showDirectory(d);
				}
			} else {
				Logger.log("FileChooserFragment.handleBackKey finish()");
				if (activity != null) {
					activity.pagerIndex = -1;
					activity.pagerDir = null;
				}
				Activity parent = getActivity();
				if (parent != null)
					parent.finish();
			}
			return true;
		}

		/**
		 * Order matters here: browser, config and emuIndex must be read before startPath is worked
		 * out, and fileFilter, dirStack and currentDir must be set before showDirectory runs.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    BrowserActivity activity = (BrowserActivity) getActivity();
		    if (activity != null) {
		        browser = activity.browser;
            }
            config = CoreRegistry.getInstance();
			rootView = inflater.inflate(R.layout.browser_fragment, container, false);
			Bundle args = getArguments();
			emuIndex = args.getInt("object");
			Logger.log("FileChooserFragment object=" + emuIndex);

			listView = rootView.findViewById(R.id.fileChooserView);

			fileFilter = null;
			// A startPath restored by the activity is kept; otherwise the core's stored game
			// directory is used.
			if (startPath == null && browser != null)
                startPath = browser.getCoreGameDir(emuIndex);
			if (startPath == null) {
				Logger.log("CBLOG_ERROR", "emuIndex=" + emuIndex);
				Utility.logCallSite("start folder error!");
			}
			// A trailing slash is stripped, e.g. "X/roms/" becomes "X/roms".
			if (startPath != null && startPath.endsWith("/")) {
				startPath = startPath.substring(0, startPath.length()-1);
			}
			tempDir = config.getCoreTempDirectory(activity, emuIndex);
			if (tempDir == null)
				Utility.logCallSite("temp folder error!");

			File file = startPath != null ? new File(startPath) : null;
			// The fallback also applies when the stored path no longer exists on disk.
			if (startPath == null || !file.exists()) {
				// scoped storage keeps roms in the core's own folder
				startPath = AppData.isAndroid10OrLater && !Environment.isExternalStorageLegacy()
						? config.getCoreSubDirectory(activity, emuIndex, "roms")
						: Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			dirStack = new Stack<String>();
			dirStack.push(startPath);

			if (fileFilter == null)	// accept all by default
				fileFilter = ".*";

			// When the core has no temp directory, the app's game data base is used instead.
			if (tempDir == null)
                tempDir = AppData.getGameDataBase(getActivity());
			currentDir = new File(startPath);
			showDirectory(currentDir);

			Button submit = (Button) rootView.findViewById(R.id.fileChooserSubmit);
			// The submit button is hidden; files are chosen only by tapping rows.
			submit.setVisibility(View.GONE);

			return rootView;
		}
	}

	/**
	 * Inner class reading the activity's config, fragments and pager; currentPage starts at -1 so
	 * the first finishUpdate always sets the title.
	 */
	public class BrowserPagerAdapter extends FragmentStatePagerAdapter {

		public int currentPage = -1;

		public BrowserPagerAdapter(FragmentManager fm) {
			super(fm);
			currentPage = -1;
		}

		@Override
		public int getCount() {
			return config.coreCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment, the same instance that onKeyUp and
			// onSaveInstanceState look up by index.
			return fragments[position];
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			try {
			    int newPage = pager.getCurrentItem();
			    if (newPage != currentPage) {
			        FileChooserFragment page = (FileChooserFragment) fragments[newPage];
			        if (page != null && page.currentDir != null) {
			            setTitle(page.currentDir.getAbsolutePath());
                    }
			        currentPage = newPage;
                }
			} catch (Exception e) {
				Log.e("APP_JAVA", "BrowserActivity exception, exit it!");
				finish();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The core title at this position is localized through AppSettings.
			return browser.getLocalizedStringForCore(config.getCoreTitleAt(position), position);
		}
	}

	public ViewPager pager;
	public Fragment[] fragments;
	public BrowserPagerAdapter pagerAdapter;
	public AppData storage = null;
    public AppConfig settings;
	public Controller controller = null;
	/**
	 * Built in onCreate and shared with every fragment, which copies it in onCreateView.
	 */
	public AppSettings browser = null;
	public CoreRegistry config;

	/**
	 * Visible page and its folder for saved state; -1 and null mean nothing to restore, and
	 * launch, exit and the final back reset them to that.
	 */
	public int pagerIndex = -1;
	public String pagerDir = null;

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

		settings = AppConfig.getInstance();
        config = CoreRegistry.getInstance();
        // The controller exists only when this setting is on; every later use checks it for null.
        if (settings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			new ControllerInputListener(null, controller);
		}
		storage = new AppData(this);
		browser = new AppSettings(this, storage);

        setContentView(R.layout.browser_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);	// add menu action bar
            ActionBar bar = getSupportActionBar(); // refer to menu action bar
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }

		// One fragment per core, so the array length matches the adapter's getCount.
		fragments = new FileChooserFragment[config.coreCount];
		for (int i = 0; i < config.coreCount; ++i) {
			Fragment viewPageFragment = new FileChooserFragment();
			Bundle args = new Bundle();
			args.putInt("object", i);
			viewPageFragment.setArguments(args);
			fragments[i] = viewPageFragment;
		}

		FragmentManager fm = getSupportFragmentManager();
		pagerAdapter = new BrowserPagerAdapter(fm);
		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		// A fresh start opens the core at config.selectedIndex. On restore, an in-range saved page
		// gets the saved folder as its startPath before its view is created, so onCreateView opens
		// there.
		if (savedInstanceState == null) {
			pager.setCurrentItem(config.selectedIndex);
		} else {
            pagerIndex = savedInstanceState.getInt("pagerIndex");
            pagerDir = savedInstanceState.getString("pagerDir");

            pager.setCurrentItem(pagerIndex);
            if (pagerIndex >= 0 && pagerIndex < config.coreCount) {
                FileChooserFragment currentPage = (FileChooserFragment) fragments[pagerIndex];
                if (pagerDir != null) {
                    currentPage.startPath = pagerDir;
                    setTitle(pagerDir);
                }
            }
        }

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_browser, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.log("BrowserActivity onDestroy");

		DialogUtils.dismissAll();

		if (controller != null)
			controller.exit();

		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is routed to the visible page, which either goes up a folder or finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int index = pager.getCurrentItem();
			FileChooserFragment page = (FileChooserFragment) fragments[index];
			return page.handleBackKey(keyCode);
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
		// Exit clears the saved pager state before finishing; home acts like a back press.
		case R.id.menuItem_exit:
			pagerIndex = -1;
			pagerDir = null;
			finish();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		// Any other item is left unhandled.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (controller != null)
			controller.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (controller != null)
			controller.onResume();
	}

	@SuppressLint("MissingSuperCall")
    @Override
	public void onSaveInstanceState(Bundle outState) {
		if (pager != null) {
		    // If the page has no currentDir yet, pagerDir keeps its previous value.
		    pagerIndex = pager.getCurrentItem();
            FileChooserFragment currentFragment = (FileChooserFragment) fragments[pagerIndex];
            if (currentFragment.currentDir != null) {
                pagerDir = currentFragment.currentDir.getAbsolutePath();
            }
		    outState.putInt("pagerIndex", pagerIndex);
		    outState.putString("pagerDir", pagerDir);
        }
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}

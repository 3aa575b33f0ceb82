/*
 * Shows the game library in a FolderListFragment, filtered by a search query and sorted by a
 * stored sort order, and starts an emulator core for a picked game. Search text, sort changes and
 * search collapse each feed PlayListViewModel.startSearch with the current searchQuery. A picked
 * game is matched against PlayListStore, its core is resolved and, where needed, cloud definitions
 * are applied, and then the selection is saved in AppSettings before the emulator menu opens. If
 * no matching entry with sources exists, a detail dialog is shown instead. When MOGA mode is on, a
 * MOGA controller is bound, and it follows the activity's resume, pause and destroy calls.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.FolderListFragment;
import app.assets.ProgressListener;
import app.cloud.CloudDefs;
import app.content.item.GameLibrary;
import app.core.CoreRegistry;
import app.dialog2.RadioSelectListDialog;
import app.dialog2.RomDetailDialog;
import app.files.RomTypes;
import app.input.controller.ControllerInputListener;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.PlayListViewModel;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.material.util.MaterialUtils;
import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.List;

/**
 * Activity listing the game library with search and sort options.
 */
public class LibraryActivity extends AppCompatActivity implements ProgressListener,
        GameItem.GameItemListener, RadioSelectListDialog.RadioSelectListener {

    public AppConfig settings;
    public AppData romHelper;
    public AppSettings prefs;
    public CoreRegistry coreManager;

    public FolderListFragment libraryFragment;
    /**
     * Stays null unless MOGA mode is enabled in onCreate, so every lifecycle use checks it for
     * null first.
     */
    public Controller controller = null;
    public ProgressBar progressBar;
    public SearchView searchView;
    /**
     * The empty string means no filter, and several places compare against "" to decide whether a
     * search must be restored.
     */
    public String searchQuery = "";
    public CloudDefs profileManager = null;

    // ViewModel instance to store playlist view data
    public PlayListViewModel romViewModel;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context before the activity is attached lets string resources follow
        // the app's locale setting instead of the system one.
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get app settings and helpers
        settings = AppConfig.getInstance();
        romHelper = new AppData(this);
        prefs = new AppSettings(this, romHelper);
        coreManager = CoreRegistry.getInstance();

        // Initialize the game library
        GameLibrary.getInstance(this);

        // Set main layout
        setContentView(R.layout.activity_library);

        // Assign custom app action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Find or create the fragment instance.
        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is added here; after recreation the FragmentManager has
        // already restored it, so it is looked up by its container id to avoid adding a duplicate.
        if (savedInstanceState == null) {
            libraryFragment = new FolderListFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setReorderingAllowed(true);
            ft.add(R.id.fragment_container_view, libraryFragment);
            ft.commit();
        }
        else {
            libraryFragment = (FolderListFragment) fm.findFragmentById(R.id.fragment_container_view);
        }

        // Initialize the fragment states
        Bundle arguments = new Bundle();
        // The fragment reads this tag from its arguments to know it was opened from the library
        // rather than from another launch path.
        arguments.putString(ExtraKeys.coreLaunchTagKey, "LIBRARY_LAUNCH");
        libraryFragment.setArguments(arguments);

        // Set activity title
        setTitle(getString(R.string.action_gamingLib));

        progressBar = findViewById(R.id.loadItemsProgressBar);

        profileManager = CloudDefs.getInstance(LibraryActivity.this);

        // Obtain a new or prior instance of ViewModel from the ViewModelProvider.
        romViewModel = new ViewModelProvider(this).get(PlayListViewModel.class);

        // Start with the current search query
        romViewModel.startSearch(this, prefs, searchQuery, null);

        // Initialize MOGA controller input
        if (settings.mogaAModeEnabled) {
            // The controller is bound only in MOGA mode, and the listener is built on this
            // instance so that controller input reaches it.
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, this.controller);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_menu, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // Returning true from both callbacks lets the search item expand and collapse, and
        // collapsing also clears the filter.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Ensure searchView fully expands on menu item tap
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing drops the query and reruns the search, so the full library list
                // returns.
                searchQuery = "";
                romViewModel.startSearch(LibraryActivity.this, prefs, searchQuery, null);
                return true;
            }
        });

        // Get the SearchView
        searchView = (SearchView) searchMenuItem.getActionView();

        // Listen to search view query text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit is applied only while the search view is expanded.
                if (!searchView.isIconified()) {
                    searchQuery = query;
                    romViewModel.startSearch(LibraryActivity.this, prefs, searchQuery, null);
                }
                // Returning false leaves the SearchView's default submit handling in place after
                // the filter has been applied.
                return false;   // not handled
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // filter on query submit only
                return false;   // not handled
            }
        });

        // Restore search states if user returns here from another component
        if (!"".equals(searchQuery)) {
            // onRestoreInstanceState may have set searchQuery before the menu is built; the item
            // is expanded again and the query set with submit true, which goes through
            // onQueryTextSubmit and reruns the search with it.
            String position = searchQuery;
            searchMenuItem.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(position, true);
        }

        // Any focus change, gained or lost, forces the view open, so it does not fall back to the
        // icon while the item is expanded.
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Ensure searchView fully expands on focus
                searchView.setIconified(false);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first and clears the query; only when search is closed does
        // it act on the list.
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            searchQuery = "";
        }
        else {
            // if no top-level list is expanded, finish activity, otherwise collapse all groups
            boolean listCollapsed = (libraryFragment == null) || !libraryFragment.collapseAllGroups();
            // collapseAllGroups returns true when it collapsed something, so the activity finishes
            // only when nothing was left to collapse or no fragment exists.
            if (listCollapsed) {
                super.onBackPressed();
            }
        }

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the MOGA controller obtained in onCreate.
        if (controller != null) {
            controller.exit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The dialog opens with the stored sort index preselected, and the choice comes back
        // through onRadioItemSelected.
        if (itemId == R.id.action_sort) {
            String[] displayOptions = getResources().getStringArray(R.array.romListSortType_entries);
            int listIndex = prefs.getLibSortOrder();
            // Show sort order options dialog, call onRadioItemSelected on dialog OK
            RadioSelectListDialog popup = RadioSelectListDialog.newInstance(1,
                    getString(R.string.action_sortRoms), displayOptions, listIndex);
            // Id 1 passed to newInstance above is what onRadioItemSelected checks to recognise
            // this dialog's result.
            popup.show(getSupportFragmentManager(), "TAG_RADIO_SELECT_LIST_FRAGMENT");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // sort order list selection callback
    @Override
    public void onRadioItemSelected(int dialogId, int listIndex) {
        // A negative index means no entry was picked and is ignored.
        if (dialogId == 1 && listIndex >= 0) {
            // playlist sort order categories list selection
            int lastIndex = prefs.getLibSortOrder();
            // The new index is saved before the comparison, so the old value must be read first;
            // for example, stored 2 and picked 2 saves 2 without a new search, while picked 0
            // saves 0 and reruns the search with the current query.
            StringUtils.putInt(prefs.prefs, "app:libSortOrder", listIndex);
            if (lastIndex != listIndex) {
                romViewModel.startSearch(LibraryActivity.this, prefs, searchQuery, null);
            }
        }
    }

    @Override
    public void onProgress(int max) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onComplete(int max) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onRomLongSelected(GameItem game, String query) {
        // Long presses are never consumed: both paths return false.
        if (game == null)
            return false;

        return false;
    }

    // Library ROM selected
    @Override
    public void onRomSelected(GameItem game, String requestedCoreName) {
        // Flow: find the playlist entry, check it has sources, resolve the core, apply cloud
        // definitions for locked cores, check the ROM file, then save the selection and open the
        // emulator menu; any failure on that path shows a toast and stops.
        if (game == null)
            return;

        final String romName = game.name;
        final RomTypes.RomType romType = game.getSystemKey();

        // Get actual ROM item from PlayListStore to get sources
        PlayListStore romLib = PlayListStore.getInstance();
        List<GameItem> romEntries = romLib.entries;
        GameItem emulatorResult = null;
        if (romEntries != null) {
            // The passed item is matched by both system key and name, and the first equal entry
            // wins, so duplicates later in the list are never used.
            for (GameItem aRom : romEntries) {
                // take first match from playlist
                if (aRom.getSystemKey().equals(romType)
                        && aRom.name.equals(romName)) {
                    emulatorResult = aRom;
                    break;
                }
            }
        }
        if (emulatorResult != null) {
            // Sources are refreshed first so that hasSources reflects the current state of the
            // files.
            emulatorResult.refreshSources();

            if (emulatorResult.hasSources) {
                // Publish the requested core and the matched ROM to the view model
                romViewModel.query.setValue(requestedCoreName);
                // The requested core name and the matched entry are posted to the view model
                // before the core is resolved.
                romViewModel.current.setValue(emulatorResult);

                // Resolve game core
                String requestedSaveName = emulatorResult.resolveSaveName(this, prefs);
                // Without a usable core this shows a toast and then returns below, so the detail
                // dialog is not shown in this case.
                if (requestedSaveName == null) {
                    Logger.error("CBLOG_ERROR", "Error, supported core is not found!");
                    Messages.showToast(this, getString(R.string.actionResume_notSupportedSummary));
                }
                else {
                    int coreIndex = coreManager.indexOfCore(requestedSaveName);
                    // Locked cores need cloud game definitions; a type-4 message after applying
                    // them stops the launch, with its text shown when present.
                    if (coreManager.getCore(coreIndex).locked) {
                        // Core needs cloud definitions: apply them and stop on error
                        profileManager.applyGameDefs(this, romHelper, prefs);
                        CloudDefs.Message2 errorMessage = profileManager.findType4();
                        if (errorMessage != null){
                            // show the error text, if any
                            if (errorMessage.text != null)
                                Messages.showToast(this, errorMessage.text);
                            return;
                        }
                    }

                    // Mount the selected emulator core and play the content
                    Pair<File, String> romThumb = emulatorResult.findExistingFile();
                    File romFile = (romThumb != null) ? romThumb.first : null;
                    // findExistingFile may yield nothing, or a path that no longer exists; both
                    // cases end in the read-error toast.
                    if (romFile == null || !romFile.exists()) {
                        Logger.error("CBLOG_ERROR", "Error, ROM file not found!");
                        Messages.showToast(this, getString(R.string.toast_fileReadError));
                    }
                    else {
                        // Remember the selected core
                        prefs.setEmuCoreSelected(coreIndex);
                        // The stored selection is saved and reloaded before the registry switches
                        // cores, so prefs and the registry agree on the core index.
                        prefs.reloadSelectedCore();
                        coreManager.selectCore(coreIndex);

                        // Remember the ROM folder
                        prefs.setGameDir(romFile.getParent());

                        // The absolute ROM path and display name are stored as the current game
                        // before the emulator menu starts with the same core index.
                        prefs.setCurrentGame(this, romFile.getAbsolutePath(), emulatorResult.name);
                        MaterialUtils.startEmuMenu(LibraryActivity.this, coreIndex, emulatorResult, requestedCoreName);
                    }
                }
                // Any entry that has sources ends here, so the detail dialog below is only for
                // entries that are unmatched or have no sources.
                return;
            }
        }

        // ROM not found in the playlist or without sources: show its details
        RomDetailDialog popup = RomDetailDialog.newInstance(36, getString(R.string.contextMenuDetail), game, true);
        // Dialog id 36 shows the tapped item's details, not the playlist entry.
        popup.show(getSupportFragmentManager(), "TAG_ROM_DETAIL_FRAGMENT");
    }

    @Override
    public boolean onRomMenuItemSelected(GameItem game, int position) {
        // Null items are reported as not handled; any other item is consumed with no action.
        if (game == null)
            return false;

        // Context menu actions on non-null items are consumed without further action.
        return true;
    }

    // callback to receive activity results
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pause and resume are passed on so the MOGA controller follows the activity lifecycle.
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
    public void onSaveInstanceState(Bundle state) {
        // store last search string in case activity resumed
        super.onSaveInstanceState(state);
        // The live text of the search view is saved, which can differ from searchQuery when it was
        // typed but not submitted.
        if (searchView != null) {
            state.putString("SearchQuery", searchView.getQuery().toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        // restore last search string in case activity resumed
        super.onRestoreInstanceState(state);
        // A restored query only sets searchQuery; the search itself is redone when
        // onCreateOptionsMenu expands the search view with it.
        String query = state.getString("SearchQuery");
        if (query != null) {
            searchQuery = query;
        }
    }
}

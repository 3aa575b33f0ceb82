/*
 * Shows the ROM list grouped by platform in an expandable list. onCreate subscribes to the
 * activity-scoped PlayListViewModel.results through FragmentListObserver. loadFolders groups the
 * ROMs with PlayListStore.groupByPlatform, using the library or list sort order from the host's
 * prefs, and gives the resulting map and key list to FolderListAdapter. expandedState records
 * which groups are open and is refreshed from the view in onResume and during each load. Depending
 * on listDialogMenuEnabled, ROM actions come either from a context menu or from a long-click
 * listener. Context menu choices are forwarded to the activity.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.files.RomTypes.RomType;
import app.gl.AbiUtils;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.PlayListViewModel;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.ui2.FolderListAdapter;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.LibraryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderListFragment extends Fragment {
    public ExpandableListView folderListView;

    public AppConfig settings;
    /**
     * True only when the launch-source argument equals "LIBRARY_LAUNCH"; selects the library sort
     * order and is passed to the adapter.
     */
    public boolean libraryLaunch;
    public List<GameItem> roms;
    public String launchSource;
    public FolderListAdapter adapter;
    /**
     * Platform key to that platform's ROMs; context menu lookups index into these lists by the
     * packed child position.
     */
    public Map<RomType, List<GameItem>> romsByFolder;
    /**
     * Keys of romsByFolder in the map's iteration order; list index equals group position, and the
     * adapter gets this same list.
     */
    public List<RomType> folderKeys;
    /**
     * Per-platform expanded flag; stays null until loadFolders runs with an adapter present, which
     * updateExpandedState checks first.
     */
    public HashMap<RomType, Boolean> expandedState;
    public View rootView;

    /**
     * Returns true only if at least one group was open and got collapsed; with no groups, or all
     * closed, it returns false.
     */
    public boolean collapseAllGroups() {
        boolean wasExpanded = false;
        int total = this.folderListView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < total; i++) {
            if (this.folderListView.isGroupExpanded(i)) {
                this.folderListView.collapseGroup(i);
                wasExpanded = true;
            }
        }
        return wasExpanded;
    }

    /**
     * Copies each adapter group's on-screen expanded flag into expandedState; a group whose key is
     * not in folderKeys is stored as false.
     */
    public final void updateExpandedState() {
        if (this.expandedState == null) {
            return;
        }
        int total = this.adapter.getGroupCount();
        for (int i = 0; i < total; i++) {
            RomType folderKey = (RomType) this.adapter.getGroup(i);
            if (this.folderKeys.contains(folderKey)) {
                if (this.folderListView.isGroupExpanded(i)) {
                    this.expandedState.put(folderKey, Boolean.valueOf(true));
                } else {
                    this.expandedState.put(folderKey, Boolean.valueOf(false));
                }
            } else {
                this.expandedState.put(folderKey, Boolean.valueOf(false));
            }
        }
    }

    public void loadFolders(List<GameItem> romsList) {
        // Returns early until onCreateView has created the adapter; onViewCreated calls this once the view exists.
        if (this.adapter == null) {
            return;
        }
        // prefs comes from whichever of the two host types is attached; any other host, or no
        // activity, leaves settings null.
        AppSettings settings = null;
        if (getActivity() instanceof BaseMainActivity) {
            settings = ((BaseMainActivity) getActivity()).prefs;
        } else if (getActivity() instanceof LibraryActivity) {
            settings = ((LibraryActivity) getActivity()).prefs;
        }
        // Stored sort orders are shifted up by one; for example a stored order of 0 gives sortBy
        // 1, the same value used when no prefs exist.
        int sortBy = 1;
        if (settings != null) {
            if (this.libraryLaunch) {
                sortBy = settings.getLibSortOrder() + 1;
            } else {
                sortBy = settings.getListSortOrder() + 1;
            }
        }
        // The resulting map's keys become the list groups, in the map's order.
        this.romsByFolder = PlayListStore.groupByPlatform(
                romsList, sortBy, true, false, false, true
        );
        // folderKeys and romsByFolder must be replaced together, because lookups take an index
        // into one and then a key into the other.
        this.folderKeys = new ArrayList(this.romsByFolder.keySet());
        // Every group starts out collapsed.
        this.expandedState = new HashMap();
        for (RomType folderKey : this.folderKeys) {
            this.expandedState.put(folderKey, Boolean.valueOf(false));
        }
        // Runs while the adapter still holds the previous groups, so keys shared with the old data
        // take their current on-screen state and keys that are no longer present are put as false.
        updateExpandedState();
        // The adapter reads the same map and list objects, so view group positions match
        // folderKeys indices.
        this.adapter.romsByFolder = this.romsByFolder;
        this.adapter.folders = this.folderKeys;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks can reach every fragment in the activity; returning false lets
        // one that is not marked visible to the user pass the event on.
        if (!this.getUserVisibleHint()) {
            return false;
        }
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // Only child rows get this menu, because onCreateContextMenu returns early for group rows,
        // so both indices here refer to a ROM.
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int itemPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        GameItem selectedRom = this.romsByFolder.get(this.folderKeys.get(groupPos)).get(
                itemPos);
        Object activity = getActivity();
        // The choice goes only to a host implementing GameItemListener; the item is reported as
        // handled either way.
        if (activity instanceof GameItem.GameItemListener) {
            ((GameItem.GameItemListener) activity).onRomMenuItemSelected(selectedRom, item.getItemId());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = AppConfig.getInstance();
        // Without arguments, or with an empty launch source, libraryLaunch stays false.
        Bundle args = this.getArguments();
        if (args != null) {
            this.launchSource = args.getString(ExtraKeys.coreLaunchTagKey);
        }
        if (!TextUtils.isEmpty(this.launchSource)) {
            this.libraryLaunch = this.launchSource.equals("LIBRARY_LAUNCH");
        }
        // Empty until results arrive, so the first load from onViewCreated shows nothing.
        this.roms = new ArrayList();
        // Scoped to the activity so the data outlives this fragment's view; the observer is tied
        // to this fragment's lifecycle.
        PlayListViewModel viewModel =
                new ViewModelProvider(getActivity()).get(PlayListViewModel.class);
        viewModel.results.observe(this, new FragmentListObserver(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_folder_main, container, false);
        this.folderListView =
                (ExpandableListView) this.rootView.findViewById(R.id.folderListView);
        // GL support and libraryLaunch are fixed when the adapter is built; changing either needs
        // a new adapter.
        this.adapter = new FolderListAdapter(getActivity(), false, AbiUtils.isGlSupported(), this
                .libraryLaunch);
        this.folderListView.setAdapter(this.adapter);
        // The context menu and the long-click listener in onViewCreated are exclusive, both chosen by
        // listDialogMenuEnabled.
        if (!this.settings.listDialogMenuEnabled) {
            this.folderListView.setOnCreateContextMenuListener(this);
        }
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Undoes what onResume installs; the two must stay paired.
        this.folderListView.setOnScrollListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reads the current on-screen expansion back into expandedState each time the fragment
        // resumes.
        updateExpandedState();
        this.folderListView.setOnScrollListener(new FolderScrollListener(this));
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // roms starts as the empty list from onCreate, so this first load may show no groups.
        loadFolders(this.roms);
        this.folderListView.setOnChildClickListener(new GroupChildClickListener(this));
        if (this.settings.listDialogMenuEnabled) {
            this.folderListView.setOnItemLongClickListener(new GroupItemLongClickListener(this));
        }
        this.folderListView.setOnGroupExpandListener(new GroupExpandListener(this));
        this.folderListView.setOnGroupCollapseListener(new FolderCollapseListener(this));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity adds its own items first; this fragment then adds a header and the ROM
        // menu, but only for child rows.
        requireActivity().onCreateContextMenu(menu, view, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // Type 0 is ExpandableListView.PACKED_POSITION_TYPE_GROUP, so long-pressing a platform
        // header adds no ROM menu.
        if (ExpandableListView.getPackedPositionType(info.packedPosition)
                == 0) {
            return;
        }
        int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int itemPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
        GameItem selectedRom = this.romsByFolder.get(this.folderKeys.get(groupPos)).get(
                itemPos);
        menu.setHeaderTitle(selectedRom.name);
        getActivity().getMenuInflater().inflate(R.menu.context_base_main, menu);
    }
}

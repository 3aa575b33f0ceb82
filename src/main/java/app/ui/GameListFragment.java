/*
 * Fragment that shows the game list in a ListView backed by a RomThumbnailAdapter. onCreate
 * subscribes to the activity-scoped PlayListViewModel results through GameListObserver, which
 * stores each new list in games and calls refreshList. refreshList reorders that list in place
 * according to the activity's sort preference and copies it into the adapter. Click, long-click,
 * context-menu and scroll handlers look up games by list position, so games and the adapter
 * contents must stay in the same order.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.settings.AppConfig;
import app.files.RomTypes.RomType;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.PlayListViewModel;
import app.gl.AbiUtils;
import app.ui2.RomThumbnailAdapter;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class GameListFragment extends Fragment {
    public AppConfig settings;
    public RomThumbnailAdapter adapter;
    public ListView listView;
    public View rootView;
    /**
     * Set from the host activity in both onAttach and onViewCreated; the cast requires the host to
     * be a BaseMainActivity.
     */
    public GameItem.GameItemListener mainActivity;
    /**
     * Read from the arguments under ExtraKeys.coreLaunchTagKey, null when there are no arguments,
     * and passed along on long click.
     */
    public String libraryFilter;
    /**
     * The same list object that refreshList reorders, so ListView positions index it directly.
     */
    public List<GameItem> games;

    public void refreshList(final List<GameItem> list) {
        final BaseMainActivity activity = (BaseMainActivity)this.getActivity();
        // The stored order is shifted up by one, and a missing activity or prefs gives 1, which
        // goes to the regrouping branch. E.g. a stored 1 becomes 2 and sorts ascending, and a
        // stored 2 becomes 3 and sorts descending.
        final int sortOrder = ((activity != null && activity.prefs != null) ? activity.prefs.getListSortOrder() + 1 : 1);
        if (sortOrder == 2) {
            Collections.sort(list);
        }
        else if (sortOrder == 3) {
            Collections.sort(list);
            // Order 3 is the ascending natural order reversed, so it is descending.
            Collections.reverse(list);
        }
        else {
            // Other orders: regroup the list by platform, keeping the group order
            final LinkedHashMap groups = (LinkedHashMap) PlayListStore.groupByPlatform(list, sortOrder, true, false, false, false);
            final ArrayList<RomType> ar = new ArrayList<RomType>(groups.keySet());
            // Cleared and refilled in place rather than replaced, so games, which refers to this
            // same object, sees the grouped order.
            list.clear();
            for (final RomType rt : ar) {
                list.addAll((List) groups.get(rt));
            }
        }
        // The adapter keeps its own roms list; it gets the contents, then notifyDataSetChanged
        // redraws the rows.
        adapter.roms.clear();
        adapter.roms.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(final Context context) {
        mainActivity = (BaseMainActivity)this.getActivity();
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Returns false without touching the item while getUserVisibleHint() is false.
        if (this.getUserVisibleHint()) {
            // The position from the context-menu info indexes games, which refreshList keeps
            // aligned with the adapter.
            final GameItem game = games.get(((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
            mainActivity.onRomMenuItemSelected(game, menuItem.getItemId());
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppConfig.getInstance();
        final Bundle bundle = this.getArguments();
        if (bundle != null) {
            libraryFilter = bundle.getString(ExtraKeys.coreLaunchTagKey);
        }
        // Starts empty so onViewCreated can call refreshList before the observer delivers
        // anything.
        games = new ArrayList<>();
        // The view model is scoped to the activity, and observing with this fragment as owner
        // stops delivery once the fragment's lifecycle is destroyed.
        final PlayListViewModel rlvm = new ViewModelProvider(this.getActivity()).get(PlayListViewModel.class);
        rlvm.results.observe(this, new GameListObserver(this));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_main, container, false);
        adapter = new RomThumbnailAdapter(this.getActivity(), false, AbiUtils.isGlSupported());
        listView = (ListView) rootView.findViewById(R.id.detailListView);
        listView.setAdapter(adapter);
        // The context menu is registered only when the dialog menu is off, and onViewCreated adds
        // the long-click listener only when it is on, so exactly one of them handles long presses.
        if (!settings.listDialogMenuEnabled) {
            listView.setOnCreateContextMenuListener(this);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Removes the scroll listener here, and onResume installs a fresh one.
        listView.setOnScrollListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new listener is installed on each resume, and it reaches the activity through
        // getActivity only when the scroll state changes.
        listView.setOnScrollListener(new LibraryScrollListener(this));
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mainActivity = (BaseMainActivity)this.getActivity();
        // refreshList uses the adapter created in onCreateView, so onCreateView must have run first.
        refreshList(games);
        listView.setOnItemClickListener(new GameItemClickListener(this));
        if (settings.listDialogMenuEnabled) {
            listView.setOnItemLongClickListener(new LibraryItemLongClickListener(this));
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // The activity's handler runs first, then the header is set from games at the pressed
        // position and the menu resource is inflated into the same menu.
        this.requireActivity().onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
        menu.setHeaderTitle(games.get(acmi.position).name);
        this.getActivity().getMenuInflater().inflate(R.menu.context_base_main, menu);
    }
}

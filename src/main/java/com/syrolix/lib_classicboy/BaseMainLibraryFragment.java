/*
 * Fragment that shows games in a grid of GalleryEntry rows, where header rows fill a whole row and
 * game rows take one cell each. onCreate reads the category filter from the arguments and observes
 * the activity-wide PlayListViewModel. onCreateView builds the adapter and grid, and onViewCreated
 * fills the grid from galleryItems. populateItems rebuilds the adapter's whole list each time it
 * is called. That list is either a flat history list or an optional recent section followed by one
 * section per platform. The scroll listener exists only between onResume and onPause. A
 * context-menu choice is sent to the main activity for the game at the adapter's selected
 * position.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.ui.ExtraKeys;
import app.ui.LibraryFragment;
import app.ui.GalleryScrollListener;
import app.ui.LibraryListObserver;
import app.ui.LibraryRefreshObserver;
import app.files.RomTypes;
import app.gl.AbiUtils;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.PlayListViewModel;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.ui2.GalleryAdapter;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.view.GalleryLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BaseMainLibraryFragment extends Fragment  {

    public GameItem.GameItemListener mainActivity;

    /** Recyclerview associated to the fragment */
    public RecyclerView galleryList;
    public GalleryAdapter galleryAdapter;
    public List<GameItem> galleryItems;
    public View rootView;
    public String categoryFilter;

    /**
     * The caller must pass a non-null list. If the fragment is no longer attached to an activity,
     * the adapter is left unchanged.
     */
    public void populateItems(List<GameItem> items) {

        final BaseMainActivity mainActivity = (BaseMainActivity) getActivity();
        if (null == mainActivity)
            return;

        final AppSettings settings = mainActivity.prefs;
        final GalleryAdapter adapter = galleryAdapter;

        final int orderType = (settings.getListSortOrder());
        final int sortOrder = orderType + 1; // the sort enum value (stored ordinal + 1)
        // Sections follow the key order of the returned LinkedHashMap, which is copied into
        // supportedPlatforms.
        LinkedHashMap<RomTypes.RomType, List<GameItem>> groupedItems = (LinkedHashMap<RomTypes.RomType, List<GameItem>>)
                PlayListStore.groupByPlatform(items, sortOrder, true, false, adapter.loadCached, false);
        List<RomTypes.RomType> supportedPlatforms = new ArrayList<>(groupedItems.keySet());
        // Clearing the list first means each call replaces all rows instead of adding to them.
        adapter.items.clear();
        Context context = adapter.getContext();

        if (adapter.loadCached) {
            // Flat list without section headers
            for (GameItem item : PlayListStore.getRecent(items, adapter.mConfig.listHistoryItemsNumber)) {
                adapter.items.add(adapter.new GalleryEntry(item, item.title, false, true));
            }
        } else {
            if (adapter.showTitles) {
                List<GameItem> recentItems = PlayListStore.getRecent(items, adapter.mConfig.listRecentItemsNumber);
                // The recent section and its header appear only when titles are shown and at least
                // one recent game exists.
                if (recentItems != null && recentItems.size() > 0) {
                    adapter.items.add(adapter.new GalleryEntry(null,
                            context.getResources().getString(R.string.recentlyPlayedFull), true, true));
                    for (GameItem item : recentItems) {
                        adapter.items.add(adapter.new GalleryEntry(item, item.title, false, true));
                    }
                }
            }
            // One header per platform, followed by its games
            for (RomTypes.RomType platform : supportedPlatforms) {
                adapter.items.add(adapter.new GalleryEntry(null, RomTypes.getTypeName(platform), true, false));
                for (GameItem item : groupedItems.get(platform)) {
                    adapter.items.add(adapter.new GalleryEntry(item, item.title, false, false));
                }
            }
        }
        // The whole list may have changed, so the adapter is told to redraw everything.
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host activity is not a BaseMainActivity.
        mainActivity = (BaseMainActivity) getActivity();
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false for a hidden fragment lets another fragment of the same activity handle
        // the menu event.
        if (!getUserVisibleHint())
            return false;

        GameItem pickedInfo = null;
        boolean outsideRange = galleryAdapter.selectedPosition < 0 ||
                galleryAdapter.selectedPosition >= galleryAdapter.items.size();

        // Header rows carry a selected flag of true and no game, so choosing a menu item on a
        // header or at an out-of-range position returns false.
        if (!outsideRange && !galleryAdapter.items.get(galleryAdapter.selectedPosition).selected) {
            pickedInfo = galleryAdapter.items.get(galleryAdapter.selectedPosition).info;
        }

        if (pickedInfo != null) {
            mainActivity.onRomMenuItemSelected(pickedInfo, item.getItemId());
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryFilter = bundle.getString(ExtraKeys.coreLaunchTagKey);
        }

        galleryItems = new ArrayList<>();

        // The ViewModel is scoped to the activity, so every library fragment of the activity
        // observes the same results.
        PlayListViewModel viewModel = new ViewModelProvider(getActivity()).get(PlayListViewModel.class);
        viewModel.results.observe(this, new LibraryListObserver(this));

        // The refresh observer is registered only for LibraryFragment instances or when GL is
        // supported.
        if (this instanceof LibraryFragment || AbiUtils.isGlSupported()) {
            viewModel.selected.observe(this, new LibraryRefreshObserver(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AppSettings settings = ((BaseMainActivity) getActivity()).prefs;
        rootView = inflater.inflate(R.layout.fragment_gallery_main, container, false);

        galleryAdapter = new GalleryAdapter(getActivity(), settings, this instanceof LibraryFragment, AbiUtils.isGlSupported(), categoryFilter);
        galleryList = rootView.findViewById(R.id.galleryListView);
        galleryList.setAdapter(galleryAdapter);
        final int columns = galleryAdapter.columns;
        GridLayoutManager gridLayoutManager = new GalleryLayoutManager(getActivity(), columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows fill the whole row and game rows take one cell. With 3 columns, a
                // header takes all 3 spans and each game takes 1.
                return galleryAdapter.items.get(position).selected ? columns : 1;
            }
        });
        galleryList.setLayoutManager(gridLayoutManager);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // This removes every scroll listener. onResume adds a new one, so pause and resume cycles
        // do not stack listeners.
        galleryList.clearOnScrollListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        galleryList.addOnScrollListener(new GalleryScrollListener(this));

        super.onResume();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        mainActivity = (BaseMainActivity) getActivity();
        // The grid shows whatever galleryItems holds when the view is created.
        populateItems(galleryItems);
    }

}

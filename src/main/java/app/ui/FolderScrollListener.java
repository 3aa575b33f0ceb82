/*
 * Forwards scroll state changes of the folder list to the host activity. FolderListFragment
 * installs it in onResume and removes it in onPause. onScroll ignores position updates, so only
 * changes between idle, touch scroll and fling are reported.
 */
package app.ui;

import android.widget.AbsListView;

import com.syrolix.lib_classicboy.BaseMainActivity;


public class FolderScrollListener implements AbsListView.OnScrollListener {
    public final FolderListFragment folderFragment;

    public FolderScrollListener(FolderListFragment outerClass) {
        this.folderFragment = outerClass;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        Object context = this.folderFragment.getActivity();

        // Only a BaseMainActivity is passed the scroll state through animateFloatingButton; other hosts
        // and null are ignored.
        if (context instanceof BaseMainActivity) {
            ((BaseMainActivity) context).animateFloatingButton(state);
        }
    }
}

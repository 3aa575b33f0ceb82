/*
 * Forwards each scroll-state change of the game list to the host BaseMainActivity's
 * animateFloatingButton; onScroll does nothing. GameListFragment installs it in onResume and
 * removes it in onPause.
 */
package app.ui;

import android.widget.AbsListView;


import com.syrolix.lib_classicboy.BaseMainActivity;

public class LibraryScrollListener implements AbsListView.OnScrollListener {
    public final GameListFragment fragment;

    public LibraryScrollListener(final GameListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        ((BaseMainActivity)fragment.getActivity()).animateFloatingButton(scrollState);
    }
}

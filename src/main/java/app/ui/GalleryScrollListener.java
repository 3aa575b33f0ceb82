/*
 * Forwards each RecyclerView scroll-state change, unchanged, to the floating-button animation of
 * the fragment's current activity.
 */
package app.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

public class GalleryScrollListener extends RecyclerView.OnScrollListener {

	public final BaseMainLibraryFragment fragment;

	public GalleryScrollListener(BaseMainLibraryFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		final Context context = fragment.getActivity();
		// getActivity returns null while the fragment is detached; once attached, the cast expects
		// a BaseMainActivity and fails with ClassCastException otherwise.
		if (context != null) {
			((BaseMainActivity)context).animateFloatingButton(newState);
		}
	}
}

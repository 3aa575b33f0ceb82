/*
 * Stores each emitted list in the fragment's galleryItems and then calls populateItems with it, so
 * galleryItems holds the latest list for later redraws such as those triggered by
 * LibraryRefreshObserver.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

import java.util.List;

public final class LibraryListObserver implements Observer {
    public final BaseMainLibraryFragment fragment;

    public LibraryListObserver(final BaseMainLibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object value) {
        final List list = (List) value;
        this.fragment.galleryItems = list;
        this.fragment.populateItems(list);
    }
}

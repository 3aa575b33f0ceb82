/*
 * Redraws the library when the observed LiveData signals. The emitted value is ignored, and
 * populateItems runs again with the stored galleryItems, but only if that list is non-empty.
 */
package app.ui;


import androidx.lifecycle.Observer;

import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

public final class LibraryRefreshObserver implements Observer {
    public final BaseMainLibraryFragment fragment;

    public LibraryRefreshObserver(final BaseMainLibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(final Object value) {
        if (!this.fragment.galleryItems.isEmpty()) {
            this.fragment.populateItems(this.fragment.galleryItems);
        }
    }
}

package app.ui;


import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Stores each delivered list on the owner, then redraws it.
 */
public final class FragmentListObserver implements Observer {
     public final FolderListFragment owner;

     public FragmentListObserver(final FolderListFragment owner) {
          this.owner = owner;
     }

     @Override
     public final void onChanged(final Object value) {
          final List list = (List) value;
          // The list is stored before loadFolders so that roms matches what is shown.
          this.owner.roms = list;
          this.owner.loadFolders(list);
     }
}

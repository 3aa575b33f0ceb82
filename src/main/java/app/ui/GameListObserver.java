/*
 * Passes each emitted list to GameListFragment: it stores the list as games and then calls
 * refreshList, which reorders that same list in place.
 */
package app.ui;


import androidx.lifecycle.Observer;

import java.util.List;

public final class GameListObserver implements Observer {
     public final GameListFragment fragment;

     public GameListObserver(final GameListFragment fragment) {
          this.fragment = fragment;
     }

     @Override
     public final void onChanged(final Object value) {
          final List list = (List) value;
          this.fragment.games = list;
          this.fragment.refreshList(list);
     }
}

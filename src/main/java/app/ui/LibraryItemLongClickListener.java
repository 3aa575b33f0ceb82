/*
 * Handles long presses on the game list. It takes the GameItem at the pressed position from the
 * fragment's games and passes it, with libraryFilter, to the activity's onRomLongSelected, whose
 * result tells the ListView whether the press was consumed.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.playlist.art.GameItem;

public class LibraryItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final GameListFragment fragment;

    public LibraryItemLongClickListener(final GameListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final GameItem game = fragment.games.get(position);
        return fragment.mainActivity.onRomLongSelected(game, fragment.libraryFilter);
    }
}

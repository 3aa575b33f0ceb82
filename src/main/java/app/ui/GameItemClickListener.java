/*
 * Turns a tap on a list row into a ROM selection: the game at that row position and the host's
 * library filter are passed to the main activity.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.playlist.art.GameItem;

public class GameItemClickListener implements AdapterView.OnItemClickListener {

	public final GameListFragment host;

	public GameItemClickListener(GameListFragment fragment) {
		host = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		final GameItem gameItem = host.games.get(pos);
		host.mainActivity.onRomSelected(gameItem, host.libraryFilter);
	}
}

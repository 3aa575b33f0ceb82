/*
 * When an ArtSource is emitted, opens an ImportStateDialog for the game currently selected in the
 * activity's romListViewModel. It passes the state-import title, the game's resolved save name,
 * the game and the source, and shows the dialog under the tag TAG_IMPORT_STATE_FRAGMENT.
 */
package app.ui;

import app.art.ArtSource;
import app.playlist.art.GameItem;
import app.dialog2.ImportStateDialog;

import androidx.lifecycle.Observer;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

public final class StateImportListener implements Observer {
    public final BaseMainActivity activity;

    public StateImportListener(final BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        final ArtSource source = (ArtSource) value;
        // The current game is not null-checked, so an emission with no current game would throw at
        // resolveSaveName.
        final GameItem game = this.activity.romListViewModel.getCurrent();
        ImportStateDialog.newInstance(50, this.activity.getString(R.string.contextMenuStateImport), game.resolveSaveName(activity, activity.prefs), game, source).show(this.activity.getSupportFragmentManager(), "TAG_IMPORT_STATE_FRAGMENT");
    }
}

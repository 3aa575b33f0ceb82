/*
 * When a new ArtSource is observed, opens the import-state dialog for the current ROM and the
 * selected emulator config name, passing the source along.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

import app.art.ArtSource;
import app.dialog2.ImportStateDialog;
import app.playlist.art.GameItem;

public final class StateImportObserver implements Observer
{
    public final EmuMenuGameSettingsActivity activity;

    public StateImportObserver(EmuMenuGameSettingsActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public final void onChanged(Object o)
    {
        final ArtSource artSrc = (ArtSource) o;
        final EmuMenuGameSettingsActivity context = activity;
        GameItem current = context.currentRom;
        // Without a current ROM, a GameItem is built from only the current game id, with null
        // fields and 0L, so the dialog still gets an item.
        if(current == null){
            current = new GameItem(null, null, context.pathConfig.currentGameId, null, null, 0L);
        }
        ImportStateDialog.newInstance(50, context.getString(R.string.contextMenuStateImport), context.emuConfig.getSelectedName(), current, artSrc)
                .show(context.getSupportFragmentManager(), "TAG_IMPORT_STATE_FRAGMENT");
    }
}

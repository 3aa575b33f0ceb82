/*
 * Shows a snackbar about playlists found by a search. For a non-null list it chooses the singular
 * or plural string by size and adds a long-press hint; for null it shows the none-found string.
 */
package app.ui;

import app.ui2.Messages;

import androidx.lifecycle.Observer;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

import java.util.List;

public final class PlaylistFoundObserver implements Observer {
    public final BaseMainActivity activity;

    public PlaylistFoundObserver(final BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(final Object value) {
        final List list = (List) value;
        if (list != null) {
            // An empty non-null list uses the plural string with a count of 0, not the none-found
            // message.
            String message = activity.getString(list.size() == 1 ? R.string.toast_playlist_foundOne : R.string.toast_playlist_found,
                    list.size()) + "\n" + activity.getString(R.string.toast_longPressForOperation);
            Messages.makeSnackbar(activity.rootView, message, 0);
        } else {
            Messages.makeSnackbar(activity.rootView, activity.getString(R.string.toast_playlist_found_none), 0);
        }
    }
}

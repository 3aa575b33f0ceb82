/*
 * Holds four SingleEventLiveData holders on an androidx ViewModel, which outlives configuration
 * changes: an art source, an art name, an integer-and-string pair, and a list of art paths.
 */
package app.playlist.art;

import android.util.Pair;

import app.art.ArtSource;
import app.util.SingleEventLiveData;

import androidx.lifecycle.ViewModel;

import java.util.List;

public class ArtViewModel extends ViewModel {

    public final SingleEventLiveData<ArtSource> artSources = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> artName = new SingleEventLiveData<>();
    public final SingleEventLiveData<Pair<Integer, String>> artNameAndSource = new SingleEventLiveData<>();
    public final SingleEventLiveData<List<String>> artPaths = new SingleEventLiveData<>();
}

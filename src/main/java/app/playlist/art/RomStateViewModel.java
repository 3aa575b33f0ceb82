package app.playlist.art;

import androidx.lifecycle.ViewModel;

import app.util.SingleEventLiveData;

import java.util.List;

/**
 * Results of a ROM scan for the screens that started it, and the archive password the user
 * entered for the scan thread.
 */
public class RomStateViewModel extends ViewModel {
    /**
     * The folders and files that were scanned.
     */
    public final SingleEventLiveData<List<String>> scannedPaths = new SingleEventLiveData<>();
    /**
     * The games found, or null when none was.
     */
    public final SingleEventLiveData<List<GameItem>> scannedGames = new SingleEventLiveData<>();
    /**
     * Files no system was found for.
     */
    public final SingleEventLiveData<List<String>> unknownFiles = new SingleEventLiveData<>();
    /**
     * Set before passwordText: whether the password is to be kept for the other archives.
     */
    public final SingleEventLiveData<Boolean> passwordRequired = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> passwordText = new SingleEventLiveData<>();
}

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
     * The folders and files that were scanned (the file a scan found nothing in is offered for a
     * system).
     */
    public final SingleEventLiveData<List<String>> scannedPaths = new SingleEventLiveData<>();
    /**
     * The games found, or null when none was.
     */
    public final SingleEventLiveData<List<GameItem>> scannedGames = new SingleEventLiveData<>();
    /**
     * Large solid archives with cue sheets that the scan put off, for the user to scan on their own.
     */
    public final SingleEventLiveData<List<String>> skippedArchives = new SingleEventLiveData<>();
    /**
     * Set before passwordText: whether the password is to be kept for the other archives.
     */
    public final SingleEventLiveData<Boolean> passwordRequired = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> passwordText = new SingleEventLiveData<>();
}

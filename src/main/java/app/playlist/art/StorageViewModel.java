package app.playlist.art;

import androidx.lifecycle.ViewModel;

import app.util.SingleEventLiveData;

import java.io.File;

/**
 * State of a ROM import for the screen that started it: the space request to show when storage
 * ran short, and the launch request to run once the import is done.
 */
public class StorageViewModel extends ViewModel {
    /**
     * The folder whose volume needs space, and how many bytes.
     */
    public static class StorageRequest {
        public final File path;
        public final long requestedBytes;

        public StorageRequest(File path, long requestedBytes) {
            this.path = path;
            this.requestedBytes = requestedBytes;
        }
    }

    public final SingleEventLiveData<StorageRequest> storageRequest = new SingleEventLiveData<>();
    public final SingleEventLiveData<CoreInfo> pendingImport = new SingleEventLiveData<>();
}

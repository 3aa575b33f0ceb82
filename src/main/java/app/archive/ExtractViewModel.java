/*
 * Holds extraction state for a screen as single-event LiveData fields: message, detail and
 * file-name text, a done flag, progress and maximum values, the output path and a CoreInfo result.
 * Some fields have getters that expose them as read-only LiveData. The two setters box ints and
 * call setValue, which LiveData permits only on the main thread.
 */
package app.archive;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.ViewModel;

import app.playlist.art.CoreInfo;
import app.util.SingleEventLiveData;

public class ExtractViewModel extends ViewModel {
    /**
     * The fields are public, so producers can set any of them directly, including those without a
     * getter.
     */
    public final SingleEventLiveData<String> message = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> detail = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> fileName = new SingleEventLiveData<>();
    public final SingleEventLiveData<Boolean> done = new SingleEventLiveData<>();
    public final SingleEventLiveData<Integer> progress = new SingleEventLiveData<>();
    public final SingleEventLiveData<Integer> max = new SingleEventLiveData<>();
    public final SingleEventLiveData<String> outputPath = new SingleEventLiveData<>();
    public final SingleEventLiveData<CoreInfo> result = new SingleEventLiveData<>();

    public LiveData<String> getMessage() {
        return this.message;
    }

    public LiveData<Integer> getMax() {
        return this.max;
    }

    public LiveData<String> getOutputPath() {
        return this.outputPath;
    }

    public LiveData<CoreInfo> getResult() {
        return this.result;
    }

    public void setProgress(int progress) {
        this.progress.setValue(Integer.valueOf(progress));
    }

    public void setMax(int max) {
        this.max.setValue(Integer.valueOf(max));
    }
}

/*
 * Callback pair reporting an integer progress value and, on completion, an error count.
 */
package app.assets;

public interface ProgressListener {
    void onProgress(int progress);

    void onComplete(int errorCount);
}

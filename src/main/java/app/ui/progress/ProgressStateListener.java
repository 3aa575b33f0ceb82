/*
 * Callback told of each animation state change by the handler.
 */
package app.ui.progress;

public interface ProgressStateListener {
    void onStateChanged(ProgressState state);
}

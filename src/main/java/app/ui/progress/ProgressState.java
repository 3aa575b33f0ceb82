/*
 * Animation states the handler moves between and reports to listeners.
 */
package app.ui.progress;

public enum ProgressState {
    IDLE, SPINNING, END_SPINNING, END_SPINNING_START_ANIMATING, START_ANIMATING_AFTER_SPINNING, ANIMATING;
}

/*
 * Four edge choices: none, the start, the end, or both.
 */
package app.ui.progress;

public enum EdgeMode {
    NONE, START, END, BOTH;
}

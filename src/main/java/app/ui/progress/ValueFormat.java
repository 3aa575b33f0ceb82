/*
 * Three ways to show the value: text, percent, or value.
 */
package app.ui.progress;

public enum ValueFormat {
    TEXT, PERCENT, VALUE;
}

/*
 * Six label placements: top, bottom, and the four corners.
 */
package app.ui.progress;

public enum LabelPosition {
    TOP, BOTTOM, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM;
}

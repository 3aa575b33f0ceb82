/*
 * Maps each selectable line-end style to its matching Android Paint cap, kept in paintCap.
 */
package app.ui.progress;

import android.graphics.Paint;

public enum StrokeCap {
    BUTT(Paint.Cap.BUTT), ROUND(Paint.Cap.ROUND), SQUARE(Paint.Cap.SQUARE);

    public final Paint.Cap paintCap;

    StrokeCap(Paint.Cap paintCap) {
        this.paintCap = paintCap;
    }
}

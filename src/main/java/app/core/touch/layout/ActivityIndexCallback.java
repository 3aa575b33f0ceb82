package app.core.touch.layout;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.controllers.mapping.GestureMapActivity;

/**
 * Holds only the activity and index for a dialog index callback.
 */
public class ActivityIndexCallback implements DialogUtils.IndexCallback {
    public final GestureMapActivity activity;
    public final int index;

    public ActivityIndexCallback(GestureMapActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }
}

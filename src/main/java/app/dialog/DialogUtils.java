package app.dialog;

import android.app.Dialog;

import b.o.b.m;

public final class DialogUtils {
    /**
     * All arguments are ignored, so calling this never changes the dialog or manager.
     */
    public static void bindDialog(BaseActivity.DialogBindable bindable, Dialog dialog, m manager) {
        // Intentionally does nothing.
    }

}

/*
 * Dialog click handler that finishes the main menu activity whichever button was pressed, because
 * which is not checked.
 */
package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.MainMenuActivity;

public class MainMenuExitListener implements DialogInterface.OnClickListener {
    public final MainMenuActivity activity;

    public MainMenuExitListener(final MainMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

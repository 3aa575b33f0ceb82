/*
 * Opens the system storage management screen (action android.os.storage.action.MANAGE_STORAGE)
 * when the storage warning view is clicked, starting it from the main menu activity given at
 * construction.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.syrolix.lib_classicboy.MainMenuActivity;

public final class StorageWarningClickListener implements View.OnClickListener {

    public final MainMenuActivity activity;

    public StorageWarningClickListener(MainMenuActivity mainMenuActivity) {
        this.activity = mainMenuActivity;
    }

    @Override
    public final void onClick(View view) {
        // The intent carries only this action string, with no data or extras.
        this.activity.startActivity(new Intent(
                "android.os.storage.action.MANAGE_STORAGE"));
    }
}

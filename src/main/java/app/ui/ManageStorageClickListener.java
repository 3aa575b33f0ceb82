package app.ui;

import android.content.Intent;
import android.view.View;

import com.syrolix.lib_classicboy.BaseMainActivity;

/**
 * Opens the system screen registered for Android's storage management action.
 */
public final class ManageStorageClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public ManageStorageClickListener(final BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // The Intent carries no extras. Without a handler for this action, startActivity throws
        // ActivityNotFoundException.
        this.activity.startActivity(new Intent().setAction("android.os.storage.action.MANAGE_STORAGE"));
    }
}

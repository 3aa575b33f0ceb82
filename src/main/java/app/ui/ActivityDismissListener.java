/*
 * When a dialog this listener is attached to is dismissed, it sets the main activity's
 * progressDialog field back to null.
 */
package app.ui;

import android.content.DialogInterface;


import com.syrolix.lib_classicboy.BaseMainActivity;

public class ActivityDismissListener implements DialogInterface.OnDismissListener {

    public final BaseMainActivity activity;

    public ActivityDismissListener(BaseMainActivity mainActivity)
    {
        this.activity = mainActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        activity.progressDialog = null;
    }
}

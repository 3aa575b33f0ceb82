/*
 * On confirmation, calls removeKeys with no exclusion set. Only when it returns true does it
 * restart the screen by finishing it and relaunching its own intent.
 */
package app.ui;

import app.dialog2.DialogUtils;
import app.settings.AppSettings;

import com.syrolix.lib_classicboy.EmuMenuMemCardActivity;

public class MemCardRestartCallback implements DialogUtils.ActionCallback {

    public final EmuMenuMemCardActivity activity;
    public MemCardRestartCallback(EmuMenuMemCardActivity activity){
        this.activity = activity;
    }
    @Override
    public void onConfirm() {
        AppSettings pathHelper = activity.pathHelper;
        if (pathHelper.removeKeys(null)) {
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
    }
}

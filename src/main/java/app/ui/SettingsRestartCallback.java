/*
 * On confirmation, removes the game's setting keys except the apply-cheats key. Only when
 * removeKeys returns true does it restart the settings screen by finishing it and starting its own
 * intent again.
 */
package app.ui;

import app.dialog2.DialogUtils;
import app.settings.AppSettings;

import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

import java.util.HashSet;

public class SettingsRestartCallback implements DialogUtils.ActionCallback {
    public final EmuMenuGameSettingsActivity activity;
    public SettingsRestartCallback(EmuMenuGameSettingsActivity activity){
        this.activity = activity;
    }
    @Override
    public void onConfirm() {
        AppSettings pathHelper = activity.pathConfig;
        HashSet<String> excludeKeys = new HashSet<>();
        // The cheats setting is kept through the reset.
        excludeKeys.add(activity.pathConfig.getApplyCheatsKey());
        if (pathHelper.removeKeys(excludeKeys)) {
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
    }
}

package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.util.AssetCopier;

import com.syrolix.lib_classicboy.BaseMainActivity;

/**
 * Handles the buttons of a ROM dialog. Neutral asks for confirmation of a ROM action and positive
 * shows the change log of all versions. Other buttons do nothing.
 */
public class DialogActionListener implements DialogInterface.OnClickListener {

    public final BaseMainActivity activity;
    public final String romPath;
    public final String romName;

    public DialogActionListener(BaseMainActivity activity, String romPath, String romName){
        this.activity = activity;
        this.romPath = romPath;
        this.romName = romName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_NEUTRAL){
            // The callback's onAction is empty, so this listener runs nothing further after the
            // confirmation.
            DialogUtils.showMessage(activity, romPath, romName, true, new DialogUtils.ActionCallback() {
                @Override
                public void onConfirm() {
                }
            });
        }
        else if(which == DialogInterface.BUTTON_POSITIVE) {
            // Change log
            AssetCopier assetCopier = new AssetCopier(activity.getAssets());
            assetCopier.copy(activity, 0, activity.appPaths.versionCode);
        }
    }
}

/*
 * No-op confirmation callback: the constructor discards its argument and onConfirm does nothing.
 */
package app.ui;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.EmuCloudActivity;

public class EmptyConfirmCallback implements DialogUtils.ActionCallback {
    public EmptyConfirmCallback(EmuCloudActivity.PluginListTask entry) {
    }

    @Override
    public void onConfirm() {
    }
}

/*
 * Handles the button press on a confirmation dialog for reverting data from a file. Button value
 * -1 starts SettingsActivity's DataTransferTask in revert mode with the file's absolute path.
 * Every other value shows the operation-cancelled toast instead.
 */
package app.ui;

import app.dialog2.DialogUtils;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SettingsActivity;

import java.io.File;

public class SettingsConfirmCallback implements DialogUtils.ButtonCallback {
    public final SettingsActivity activity;
    public final File file;

    public SettingsConfirmCallback(SettingsActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onButtonClicked(int button) {
        if (button == -1) {
            this.activity.new DataTransferTask(SettingsActivity.DataTransferTask.TASK_REVERT, this.file.getAbsolutePath(), null).execute(new Void[0]);
        } else {
            Messages.showToast(this.activity, this.activity.getString(R.string
                    .toast_operationCancelled));
        }
    }
}

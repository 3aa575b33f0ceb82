/*
 * Saves the activity's input profile to a file whose name comes from a dialog, inside the profile
 * manager's internal storage directory. On the positive button it saves at once when no such file
 * exists and asks for overwrite confirmation otherwise. Other buttons do nothing.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.InputMenuActivity;

import java.io.File;

public class InputFileNameListener implements DialogUtils.TextInputCallback {
    public final InputMenuActivity activity;

    public InputFileNameListener(final InputMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(final CharSequence input, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The text is used as given, with no default for an empty entry.
            String fileName = input.toString();
            final File file = new File(activity.profileManager.internalStorageDir + "/" + fileName);
            if (file.exists()) {
                DialogUtils.showConfirmDialog(activity, activity.getString(R.string.confirm_title), activity.getString(R.string.confirmOverwriteFile_message, fileName),
                        new DialogUtils.ActionCallback() {
                            @Override
                            public void onConfirm() {
                                // The final file is captured, so confirming writes to the path
                                // checked above.
                                InputMenuActivity.saveProfile(activity, file);
                            }
                        });
            }
            else {
                InputMenuActivity.saveProfile(activity, file);
            }
        }
    }
}

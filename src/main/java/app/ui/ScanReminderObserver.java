/*
 * Shows a reminder dialog about scanning large archives when the observed list is non-empty and
 * the app:appScanIgnoreReminder preference is true. A null or empty list does nothing.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.dialog2.ReminderDialog;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

import java.util.List;

public final class ScanReminderObserver implements Observer {
    public final BaseMainActivity activity;

    public ScanReminderObserver(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        BaseMainActivity activity = this.activity;
        List list = (List) o;
        // Defaults to true, so the reminder keeps showing until the preference is stored as false.
        boolean showReminder = activity.prefs.getBooleanPref("app:appScanIgnoreReminder", true);
        if (list != null && !list.isEmpty() && showReminder) {
            String title = activity.getString(R.string.confirm_title);
            String message = activity.getString(R.string.confirm_scanLargeArchives);
            String checkboxText = activity.getString(R.string.confirm_ignoreReminderCheckbox);
            // The last argument is the inverse of the preference; the dialog only opens when the
            // preference is true, so that argument is always false here.
            ReminderDialog dialog = ReminderDialog.newInstance(33, title,
                    activity.getString(R.string.text_select), message, checkboxText, !showReminder);
            if (activity.appSettings.romIgnoresRemindDisabled) {
                // The checkbox is hidden only when the config disables ignoring the reminder.
                dialog.hideCheckbox = true;
            }
            dialog.show(activity.getSupportFragmentManager(), "TAG_REMINDER_FRAGMENT");
        }
    }
}

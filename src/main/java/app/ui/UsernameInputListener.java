/*
 * Handles the result of a user-name text dialog. On action -1, with a trimmed name that differs
 * from the original, it asks for confirmation and then stores the name under actionUserName and
 * shows it as the preference summary.
 */
package app.ui;

import android.text.TextUtils;

import androidx.preference.Preference;

import app.dialog2.DialogUtils;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SettingsActivity;

public class UsernameInputListener implements DialogUtils.TextInputCallback {

    public final SettingsActivity activity;
    public final CharSequence originalName;
    public final Preference preference;
    public final String key;

    public UsernameInputListener(
            SettingsActivity activity,
            CharSequence originalName, Preference preference, String key) {
        this.activity = activity;
        this.originalName = originalName;
        this.preference = preference;
        this.key = key;
    }

    @Override
    public void onInput(CharSequence text, int action) {
        // Null input becomes "", and surrounding whitespace is dropped, so "  abc " compares as
        // "abc".
        final String username = text == null ? "" : text.toString().trim();
        // A name equal to the original after trimming, or any action other than -1, skips the
        // dialog and changes nothing.
        if (action == -1 && !originalName.toString().equals(username)) {
            DialogUtils.showConfirmDialog(activity,
                    activity.getString(R.string.confirm_title),
                    activity.getString(R.string.confirmChangeUsername, username),
                    new DialogUtils.ActionCallback() {
                        @Override
                        public void onConfirm() {
                            // An empty name stores "" and sets the summary to the key string
                            // itself instead of a name.
                            if (TextUtils.isEmpty(username)) {
                                StringUtils.putString(activity.settingsHelper.prefs, "actionUserName", "");
                                preference.setSummary(key);
                            } else {
                                StringUtils.putString(activity.settingsHelper.prefs, "actionUserName", username);
                                preference.setSummary(username);
                            }
                        }
                    });
        }
    }
}

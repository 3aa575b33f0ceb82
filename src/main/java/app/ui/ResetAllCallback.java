/*
 * After confirmation, resets every app preference to its defaults while carrying over a few
 * values: the locale data when the full-version check passes and the user name does not match,
 * gameDataLocation, and, when targetAtApi30Enabled is set, the first-run and legacy-storage flags.
 * The activity is unregistered as a change listener before the clear and the default writes.
 * Afterwards, saved state and the ROM directory are reloaded, core caches are cleared, each core's
 * URI config file is deleted along with its BIOS and cheats, and the app restarts through the
 * splash or entry screen.
 */
package app.ui;

import androidx.preference.PreferenceManager;

import app.dialog2.DialogUtils;
import app.material.util.MaterialUtils;
import app.settings.AppData;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.SettingsActivity;

import java.io.File;

public class ResetAllCallback implements DialogUtils.ActionCallback {

    public final SettingsActivity activity;

    public ResetAllCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.prefs.unregisterOnSharedPreferenceChangeListener(activity);
        boolean restoreLocale = false;
        int[] localeData = null;

        if (Extractor.checkFullVersionState() && !activity.settingsHelper.isUserNameMatched()) {
            localeData = activity.settingsHelper.getLocaleData();
            if (localeData[0] == 0 && localeData[1] == 0 && localeData[2] == 0 &&
                localeData[3] == 0 && localeData[4] == 0) {
                EmuFunctionJni.CBFAA3864E8FDAA2AA39EE3F1012D468CD(localeData);
            }
            restoreLocale = true;
        }

        boolean isAppRunFirstTime = false;
        boolean isLegacyStorage = false;

        if (activity.appConfig.targetAtApi30Enabled) {
            isAppRunFirstTime = activity.appEnvironment.appPreferences
                    .getBoolean("isAppRunFirstTime", false);
            isLegacyStorage = activity.appEnvironment.isLegacyStorage();
        }

        // Read before activity.prefs is cleared and written back once the defaults are in place.
        final String gameDataLocation =
                activity.settingsHelper.prefs.getString("gameDataLocation", "external");
        activity.prefs.edit().clear().apply();
        // With readAgain true, the defaults from all three XML files are applied again into the
        // just-cleared preferences.
        PreferenceManager.setDefaultValues(activity, R.xml.preferences_settings, true);
        PreferenceManager.setDefaultValues(activity, R.xml.preferences_settings_input, true);
        PreferenceManager.setDefaultValues(activity, R.xml.preferences_settings_input_tp, true);

        // localeData is non-null here, because restoreLocale is set only after localeData has been
        // read.
        if (restoreLocale) {
            activity.settingsHelper.setLocaleData(localeData);
            activity.settingsHelper.saveUserInfo();
        }

        StringUtils.putString(activity.settingsHelper.prefs, "gameDataLocation", gameDataLocation);

        if (activity.appConfig.targetAtApi30Enabled) {
            activity.appEnvironment.setAppRunFirstTime(isAppRunFirstTime);
            activity.appEnvironment.setLegacyStorage(isLegacyStorage);
        }

        AppData.loadSavedState(activity);
        AppData.loadRomsDir(activity);
        activity.coreManager.clearCoreTempDirs(activity);
        activity.coreManager.clearUriCaches(activity);
        activity.coreManager.clearRomCaches(activity);

        for (int index = 0; index < activity.coreManager.coreCount; ++index) {
            final String coreUriConfigPath =
                    activity.coreManager.getCoreUriConfigPath(activity, index);
            final File coreUriConfigFile = new File(coreUriConfigPath);
            if (coreUriConfigFile.exists()) {
                coreUriConfigFile.delete();
            }

            activity.coreManager.clearCoreBiosAndCheats(activity, index);
        }

        activity.finishAffinity();
        MaterialUtils.startSplashOrEntry(activity);
    }
}

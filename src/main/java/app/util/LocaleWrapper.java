package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Holds the locale chosen in the app settings and wraps activity contexts with it. With no
 * chosen locale (empty code, the system default) nothing is wrapped.
 */
public final class LocaleWrapper {

    public static Locale locale;

    private LocaleWrapper() {
    }

    /** Takes a code such as "en", "pt_BR" or "" (system default). */
    public static void setLocale(String localeCode) {
        locale = TextUtils.isEmpty(localeCode) ? null : Utility.parseLocale(localeCode);
    }

    public static boolean isEnabled() {
        return locale != null;
    }

    /** A context whose resources use the chosen locale. */
    public static Context wrap(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}

package app.util;

import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;

import java.io.File;

/**
 * Small string, path and preference helpers shared by the whole app (app.util.StringUtil is a
 * different class). concat and appendAndBuild build plain text: concat("a", 1, "/b") gives "a1/b".
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The parts one after the other; a null part is written as "null", as with "+". */
    public static String concat(Object... parts) {
        return newBuilder(parts).toString();
    }

    /** A new builder holding the parts, ready for more append calls. */
    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder;
    }

    /**
     * Appends the parts to head and returns the whole text. A StringBuilder head is appended to
     * in place, so the caller's builder holds the result too; any other head starts a new builder.
     */
    public static String appendAndBuild(Object head, Object... parts) {
        StringBuilder builder = head instanceof StringBuilder ? (StringBuilder) head : newBuilder(head);
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /** Appends the HTML text prefix + value + suffix to out as styled text. */
    public static void appendWrapped(StringBuilder prefix, String value, String suffix, SpannableStringBuilder out) {
        out.append(StringUtil.fromHtml(concat(prefix, value, suffix)));
    }

    /** "/a/b/" and "/a/b" both give "/a/b"; "/" gives "". */
    public static String stripTrailingSlash(String path) {
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}

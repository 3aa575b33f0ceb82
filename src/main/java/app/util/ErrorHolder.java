package app.util;

import app.files.ConfigFile;

/**
 * Error state shared across screens. message is the last error text, shown and cleared by the
 * screen that checks it; toastMessage waits for the next main screen to show it as a toast.
 * errorFile is the error log (AppData.errorLogPath), set once the app data is known.
 */
public final class ErrorHolder {

    public static String message;
    public static String toastMessage;
    public static ConfigFile errorFile;

    private ErrorHolder() {
    }

    public static boolean hasError() {
        return message != null;
    }

    public static boolean hasToast() {
        return toastMessage != null;
    }

    /** Keeps text for the next main screen to show as a toast. */
    public static void report(String text) {
        toastMessage = text;
    }

    public static boolean isEnabled() {
        return errorFile != null;
    }

    /** Records the error key under its section in the error log, with the last error text. */
    public static void report(String section, String key) {
        errorFile.put(section, key, message == null ? "" : message);
        errorFile.save();
    }
}

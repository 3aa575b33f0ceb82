package app.util;

import android.util.Log;

import com.syrolix.lib_classicboy.BuildConfig;

/**
 * Static log helper. The tag names the kind of message ("CBLOG_ERROR", "CBLOG_WARNING",
 * "CBLOG_INFO", ...); one-argument calls log under TAG.
 */
public final class Logger {

    public static final String TAG = "CBLOG";

    /** Debug-only logging (vv, i behind "if (Logger.debug)", debug(), writeDebug) is on in debug builds. */
    public static final boolean debug = BuildConfig.DEBUG;

    private Logger() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void vv(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void writeDebug(String msg) {
        if (debug) Log.d(TAG, msg);
    }

    /** Logs the calling method, as a trace point. */
    public static void debug() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) Log.d(TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
    }

    public static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException();
    }

    public static void check(boolean condition) {
        if (!condition) throw new IllegalStateException();
    }
}

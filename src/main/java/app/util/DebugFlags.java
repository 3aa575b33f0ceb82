/*
 * A switch that can be changed at run time, starting at the build's DEBUG value.
 */
package app.util;

import com.syrolix.lib_classicboy.BuildConfig;

public final class DebugFlags {
    public static boolean enabled = BuildConfig.DEBUG;

    private DebugFlags() {
    }
}

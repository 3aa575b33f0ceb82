package com.syrolix.lib_classicboy;

/**
 * Build constants of this library module, as a build would generate them. This tree builds the
 * release variant.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}

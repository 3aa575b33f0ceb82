package com.syrolix.lib_classicboy;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native emulator core (the libraries that EmuFunctionJni loads), which can't be
 * had here. Robolectric instruments EmuFunctionJni because this shadow is listed in
 * robolectric.properties; natives that are not implemented here return 0, false or null.
 */
@Implements(EmuFunctionJni.class)
public class ShadowEmuFunctionJni {
}

package com.syrolix.lib_classicboy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native emulator core (the libraries that EmuFunctionJni loads), which can't be
 * had here. Robolectric instruments EmuFunctionJni because this shadow is listed in
 * robolectric.properties; natives that are not implemented here return 0, false or null.
 */
@Implements(EmuFunctionJni.class)
public class ShadowEmuFunctionJni {

    /** The full-version check (Extractor.checkFullVersionState): unpaid. */
    @Implementation
    protected static int CB3C9A223CA17A63F0D3E00612FDA159A7() {
        return 0;
    }

    /** The app signature check: the signature doesn't match. */
    @Implementation
    protected static int CB8AD2F2CD5CDBA9455EA3AD2EB09DCBBC(String signature) {
        return 0;
    }

    /** Length of a hidden string slot (read before its fill call): empty, no hidden text. */
    @Implementation
    protected static int CB819A7E85291748CB208EF036148CC522(int slot) {
        return 0;
    }

    /** Length of a hidden SKU slot (read before its fill call): empty, no hidden text. */
    @Implementation
    protected static int CB71AD1E542DA6390C234BB05A30CCE0B7(int slot) {
        return 0;
    }
}

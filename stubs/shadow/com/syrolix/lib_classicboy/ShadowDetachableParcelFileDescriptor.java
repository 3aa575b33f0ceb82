package com.syrolix.lib_classicboy;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Robolectric's own ParcelFileDescriptor shadow, plus detachFd, which it lacks (the platform's
 * version reaches libcore internals a JVM doesn't have): the descriptor number is handed over as
 * the platform does. The app detaches the descriptors it opens for a game-data export or import.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        return getFd();
    }
}

package com.syrolix.lib_classicboy.view.circleprogress;

/**
 * Message codes of ProgressAnimationHandler, by ordinal: 0 starts spinning, 1 ends spinning,
 * 2 sets a value at once, 3 animates to a value, 4 is the frame tick.
 */
public enum AnimationMsg {
    START_SPINNING, STOP_SPINNING, SET_VALUE, SET_VALUE_ANIMATED, TICK;
}

package app.core.touch.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;

import app.util.SampleFilter;
import app.util.Utility;

import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.util.ArrayList;

/**
 * Turns touch movement into direction codes: 1 for x>0, 2 for x<0, 3 for y>=0, 4 for y<0, and 5 to
 * 8 for diagonals.
 */
public class GestureState extends BindingTable {
    public int deadZoneX;
    public int deadZoneY;

    public float thresholdX;
    public float thresholdY;

    public boolean invertAxes;

    public boolean fourWay;

    // between 0 and 1
    public float sensitivity;

    public int presetIndex;

    public SampleFilter[] pads;
    public boolean vibrate;

    public final Rect leftBounds;
    public final Rect rightBounds;
    public int lastButton;
    public int lastPixels;
    public float lastScale;
    public float lastMagnitude;
    public PointF lastPoint;
    public int lastDirection;
    public int lastDistance;

    /**
     * The direction cutoffs are built from these angles in resetCutoffs.
     */
    private static final double RAD_EIGHTH = 0.39269908169872414;         // PI / 8
    private static final double RAD_FOURTH = 0.7853981633974483;          // PI / 4
    private static final double RAD_THREE_EIGHTHS = 1.1780972450961724;   // 3 * PI / 8

    private static final int KEY_UNBOUND = -1;
    public final float diagonalCos = (float) Math.cos(RAD_FOURTH);
    public float tan22;
    public float tan67;
    public float tan45;
    public float tan135;

    /**
     * Per-index press state. The constructor and reset() set every entry to -1, 0 or false.
     */
    public final int[] pressedKeys = new int[256];
    public final int[] pressedCodes = new int[256];
    public final long[] pressTimes = new long[256];
    public final boolean[] pressedFlags = new boolean[256];
    public final int[] pressedAxes = new int[256];
    public boolean enabled;
    public boolean vibrateAllowed;

    public GestureState(Context context, Rect leftBounds, Rect rightBounds, String gestureBinds, boolean enabled, boolean invertAxis, boolean fourway) {
        // When no binding string is given, default "slot:code" bindings are used.
        parseBindings(gestureBinds == null ? "0:4,1:3,2:2,3:1,6:9,7:10,8:11,9:12,10:13,11:14,12:15,13:16,16:6,17:7,18:5,19:8" : gestureBinds);

        // Defaults are set first and replaced by the arguments after resetCutoffs has run with
        // sensitivity 0.8.
        this.enabled = false;
        this.invertAxes = false;
        fourWay = true;
        sensitivity = 0.8f;
        presetIndex = 4;
        vibrate = false;

        lastPixels = -1;

        for (int idx = 0; idx < 256; idx++) {
            pressedKeys[idx] = KEY_UNBOUND;
            pressedCodes[idx] = -1;
            pressTimes[idx] = 0;
            pressedFlags[idx] = false;
            pressedAxes[idx] = -1;
        }
        lastDirection = -1;
        lastDistance = 0;
        lastButton = 0;

        this.leftBounds = new Rect();
        this.rightBounds = new Rect();
        this.context = context;

        // Bounds are copied field by field, so later changes to the caller's Rect have no effect
        // here. A null argument leaves the rect empty.
        if (leftBounds != null) {
            this.leftBounds.left = leftBounds.left;
            this.leftBounds.top = leftBounds.top;
            this.leftBounds.right = leftBounds.right;
            this.leftBounds.bottom = leftBounds.bottom;
        }

        if (rightBounds != null) {
            this.rightBounds.left = rightBounds.left;
            this.rightBounds.top = rightBounds.top;
            this.rightBounds.right = rightBounds.right;
            this.rightBounds.bottom = rightBounds.bottom;
        }

        lastPoint = new PointF();

        // set direction blending
        resetCutoffs();

        // configure enabled state and invert & 4-way modes
        this.enabled = enabled;
        this.invertAxes = invertAxis;
        this.fourWay = fourway;

        // configure dead zone size
        deadZoneX = Utility.dpToPx(context, 1);
        deadZoneY = Utility.dpToPx(context, 4);

        thresholdX = Utility.dpToPx(context, 4);
        thresholdY = Utility.dpToPx(context, 10);

        // configure gesture pads
        this.pads = new SampleFilter[2];
        this.pads[0] = new SampleFilter(presetIndex);
        this.pads[1] = new SampleFilter(presetIndex);

        vibrateAllowed = true;
    }

    public final Context context;

    // returns the direction code for a movement, or -1 if none applies
    public final int directionFor(float x, float y, boolean isAllowingDiagonals) {
        // movement along a single axis (the other one within the dead zone)
        if (Math.abs(x) <= deadZoneX) {
            if (y < 0) {
                return 4;
            } else {
                return 3;
            }
        } else if (Math.abs(y) <= deadZoneX) {
            if (x < 0) {
                return 2;
            } else {
                return 1;
            }
        } else {

            try {
                // t is the slope |y|/|x|, and |x| is past the dead zone here.
                float t = Math.abs(y) / Math.abs(x);
                lastMagnitude = Math.abs(y);

                // With sensitivity 0.8, tan135 is tan(72°) ≈ 3.08, so |y| under about 3 px gives
                // no direction.
                if (lastMagnitude < (tan135)) {
                    return -1;
                }

                if (x > 0 && y < 0) {
                    // A slope below tan22 means horizontal. A diagonal needs a slope between tan67
                    // and tan45, and the vertical test also requires t below |y|. Slopes in the
                    // gaps fall through to -1.
                    if (t >= 0f && t < tan22) {
                        return 1;
                    }
                    if (isAllowingDiagonals && t >= tan67 && t < tan45) {
                        return 6;
                    }
                    if (t >= tan135 && t < lastMagnitude) {
                        return 4;
                    }
                } else if (x < 0 && y < 0) {
                    if (t >= 0f && t < tan22) {
                        return 2;
                    }
                    if (isAllowingDiagonals && t >= tan67 && t < tan45) {
                        return 8;
                    }
                    if (t >= tan135 && t < lastMagnitude) {
                        return 4;
                    }
                } else if (x < 0 && y > 0) {
                    if (t >= 0f && t < tan22) {
                        return 2;
                    }
                    if (isAllowingDiagonals && t >= tan67 && t < tan45) {
                        return 5;
                    }
                    if (t >= tan135 && t < lastMagnitude) {
                        return 3;
                    }
                } else {
                    if (t >= 0f && t < tan22) {
                        return 1;
                    }
                    if (isAllowingDiagonals && t >= tan67 && t < tan45) {
                        return 7;
                    }
                    if (t >= tan135 && t < lastMagnitude) {
                        return 3;
                    }
                }
            } catch (Exception ex) {
            }
        }

        return -1;
    }


    private void resetCutoffs() {
        // direction cutoffs derived from the sensitivity
        double sens = sensitivity;
        // With sensitivity 0.8, the cutoffs are tan 18° ≈ 0.325, tan 27° ≈ 0.51, tan 63° ≈ 1.96
        // and tan 72° ≈ 3.08.
        double invSens = 1f - sensitivity;
        tan22 = (float) Math.tan(sens * RAD_EIGHTH);
        tan67 = (float) Math.tan(invSens * RAD_EIGHTH + RAD_EIGHTH);
        tan45 = (float) Math.tan(sens * RAD_EIGHTH + RAD_FOURTH);
        tan135 = (float) Math.tan(invSens * RAD_EIGHTH + RAD_THREE_EIGHTHS);
    }

    /**
     * Only deadZoneY changes. The old value is returned in rounded dp, for example 12 px at
     * density 3 gives 4.
     */
    public int setScale(int deadZoneDp) {
        // convert the current pixel value to dp, then configure new value
        Resources r = context.getResources();
        boolean cancelled = Utility.cancelled;
        int prevDp = Math.round(deadZoneY / r.getDisplayMetrics().density);
        deadZoneY = Utility.dpToPx(context, deadZoneDp);
        reset();
        return prevDp;
    }

    /**
     * Slot values come out in ascending code order, and duplicates are kept.
     */
    public ArrayList<Integer> mappedKeys() {
        ArrayList<Integer> keys = new ArrayList<Integer>();
        for (int idx = 0; idx < bindings.size(); idx++) {
            int keyCode = bindings.keyAt(idx);
            keys.add(bindings.get(keyCode));
        }
        return keys;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Recomputing the cutoffs here is what makes a sensitivity change take effect. The pads are
     * reset as well.
     */
    public final void reset() {
        lastPixels = -1;

        for (int idx = 0; idx < 256; idx++) {
            pressedKeys[idx] = KEY_UNBOUND;
            pressedCodes[idx] = -1;
            pressTimes[idx] = 0;
            pressedFlags[idx] = false;
            pressedAxes[idx] = -1;
        }

        resetCutoffs();

        for (int idx = 0; idx < pads.length; idx++) {
            pads[idx].reset();
        }
    }

    /**
     * A null rect empties the bounds.
     */
    public void setRightBounds(Rect usr) {
        if (usr != null) {
            rightBounds.left = usr.left;
            rightBounds.top = usr.top;
            rightBounds.right = usr.right;
            rightBounds.bottom = usr.bottom;
        } else {
            rightBounds.setEmpty();
        }
        reset();
    }

    public void setThresholds(int thresholdDp, int deltaDp) {
        // deltaDp sets the y threshold and thresholdDp sets the x threshold.
        thresholdY = Utility.dpToPx(context, deltaDp);
        thresholdX = Utility.dpToPx(context, thresholdDp);
        reset();
    }


    public void setLeftBounds(Rect usr) {
        if (usr != null) {
            leftBounds.left = usr.left;
            leftBounds.top = usr.top;
            leftBounds.right = usr.right;
            leftBounds.bottom = usr.bottom;
        } else {
            leftBounds.setEmpty();
        }
        reset();
    }


    // returns the previous setting value
    public int setPreset(int padControlScheme) {
        // Both pads are replaced with new ones, not reset. The previous preset index is returned.
        int prevIndex = this.presetIndex;
        presetIndex = padControlScheme;

        pads[0] = new SampleFilter(padControlScheme);
        pads[1] = new SampleFilter(presetIndex);

        reset();

        return prevIndex;
    }


    public void setVibrate(boolean enable) {
        // Vibration is allowed only when the native check returns nonzero. Otherwise it is forced
        // off.
        if (EmuFunctionJni.CB22CC01A4A74B0E64C8A6259B2219665F() != 0) {
            vibrateAllowed = enable;
        } else {
            vibrateAllowed = false;
        }

        reset();
    }

    /**
     * Returns the previous value. reset() then rebuilds the cutoffs from the new one.
     */
    public float setSensitivity(float dvh) {
        float prev = sensitivity;

        if (dvh >= 0f && dvh <= 1f) {
            sensitivity = dvh;
            reset();
        }
        return prev;
    }

}

package app.input.controller;

import android.app.Instrumentation;
import android.os.Handler;
import android.view.View;

import app.settings.AppConfig;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Bridges controller callbacks into InputDispatcher. Each event is tagged with 1000 plus the
 * controller id.
 */
public class ControllerInputListener extends InputDispatcher implements ControllerListener {

    public final Controller controller;
    public final View view;

    public final int[] axisCodes;

    //--- constructor
    public ControllerInputListener(View view, Controller controller) {
        this.controller = controller;
        if (controller != null) {
            // new Handler() binds to the constructing thread's looper, so build this on a looper
            // thread. Callbacks are delivered there.
            controller.setListener(this, new Handler());
        }
        this.view = view;

        // axis directions read from the controller (axis, positive direction)
        axisCodes = new int[10];
        // Array order fixes the order of values passed to dispatchAxes. Axes 17 and 18 have only a
        // positive slot.
        axisCodes[0] = encodeSlot(0, true);
        axisCodes[1] = encodeSlot(0, false);
        axisCodes[2] = encodeSlot(1, true);
        axisCodes[3] = encodeSlot(1, false);
        axisCodes[4] = encodeSlot(11, true);
        axisCodes[5] = encodeSlot(11, false);
        axisCodes[6] = encodeSlot(14, true);
        axisCodes[7] = encodeSlot(14, false);
        axisCodes[8] = encodeSlot(17, true);
        axisCodes[9] = encodeSlot(18, true);
    }

    @Override
    public void onKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();

        // Keys are reported as analog strength: 1 while pressed, 0 for any other action.
        float normalized = action == KeyEvent.ACTION_DOWN ? 1f : 0f;

        AppConfig config = AppConfig.getInstance();

        if (view != null && view.hasWindowFocus()) {
            int tag = 1000 + event.getControllerId();
            dispatchKey(keyCode, normalized, tag);
        } else if (config.mogaAModeEnabled) {
            // without window focus, the key is injected as a system key event
            final Instrumentation instrumentation = new Instrumentation();
            // sendKeySync cannot run on the main thread, so each injected key gets its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A and B become Back, X and Y become DPAD center, and other keys pass through
                    // unchanged.
                    int mappedKeyCode = keyCode;
                    switch (keyCode) {
                        case android.view.KeyEvent.KEYCODE_BUTTON_A:
                        case android.view.KeyEvent.KEYCODE_BUTTON_B:
                            mappedKeyCode = android.view.KeyEvent.KEYCODE_BACK;
                            break;
                        case android.view.KeyEvent.KEYCODE_BUTTON_X:
                        case android.view.KeyEvent.KEYCODE_BUTTON_Y:
                            mappedKeyCode = android.view.KeyEvent.KEYCODE_DPAD_CENTER;
                            break;
                        default:
                            break;
                    }
                    instrumentation.sendKeySync(new android.view.KeyEvent(action, mappedKeyCode));
                }
            }).start();
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float[] normalized = new float[axisCodes.length];
        for (int i = 0; i < axisCodes.length; i++) {
            int axisCode = axisCodes[i];
            int axisIndex = toAxisIndex(axisCode);
            float axisValue = event.getAxisValue(axisIndex);
            // A slot takes the value only when the axis points its way. For example, -0.6 on axis
            // 0 gives 0 to the positive slot and 0.6 to the negative one.
            boolean accepted = (isNegativeSlot(axisCode) == (axisValue > 0f));
            normalized[i] = accepted ? Math.abs(axisValue) : 0f;
        }
        int tag = 1000 + event.getControllerId();
        dispatchAxes(axisCodes, normalized, tag);
    }


    @Override
    public void onStateEvent(StateEvent event) {
    }


}

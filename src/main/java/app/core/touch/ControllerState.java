/*
 * Holds input state shared by all controllers and pushes changed pad state to native code. The
 * static block creates four PadState slots, one pointer and one hotkey array once. Each controller
 * instance writes one slot through current and keeps its own last copy. sendPadState compares
 * current against last and calls native code only when something differs, choosing the entry point
 * by isSelectedN64.
 */
package app.core.touch;

import com.syrolix.lib_classicboy.EmuFunctionJni;

import app.core.CoreRegistry;
import app.util.Logger;

import java.util.ArrayList;

public abstract class ControllerState {
    public static class PadState
    {
        /**
         * 24 flags. Bound buttons set indices below 16, and GamepadControllerState hotkeys also
         * drive 22 and 23.
         */
        public boolean buttons[] = new boolean[24];

        // stick values
        public float leftX = 0f;
        public float leftY = 0f;
        public float rightX = 0f;
        public float rightY = 0f;

        // triggers
        public float leftTrigger = 0f;
        public float rightTrigger = 0f;
    }

    public static class HotkeyState
    {
        /**
         * One flag for each hotkey code from 26 to 40, stored at the code minus 26; used to detect
         * press and release edges.
         */
        public boolean [] buttons = new boolean[15];
    }

    public static class PointerState
    {
        public int id; // Pointer ID
        public float pressure;
        public int x;
        public int y;
        public int index;
    }

    public static final ArrayList<PadState> states = new ArrayList<PadState>();
    public static PointerState pointer;
    public static HotkeyState hotkeys;

    /**
     * Zeroes all four pads, the hotkeys and the pointer, and relies on the static block having
     * created pointer and hotkeys. Per-instance last copies are left alone, so the next
     * sendPadState sees the difference and sends the zeros.
     */
    public static void resetStates()
    {
        for (PadState p : states) {
            for (int i = 0; i < p.buttons.length; i++) {
                p.buttons[i] = false;
            }
            p.leftX = 0;
            p.leftY = 0;
            p.rightX = 0;
            p.rightY = 0;
            p.leftTrigger = 0;
            p.rightTrigger = 0;
        }
        for (int i = 0; i < hotkeys.buttons.length; i++) {
            hotkeys.buttons[i] = false;
        }
        pointer.id = 0;
        pointer.index = 0;
        pointer.x = 0;
        pointer.y = 0;
        pointer.pressure = 0;
    }

    static {
        states.add(new PadState());
        states.add(new PadState());
        states.add(new PadState());
        states.add(new PadState());
        pointer = new PointerState();
        hotkeys = new HotkeyState();
    }

    public int flags;
    public int playerIndex = 1;
    /**
     * Defaults to slot 0, and subclasses repoint it to their player's slot. Slots are shared, so
     * two controllers on the same slot write the same pad.
     */
    public PadState current = states.get(0);
    /**
     * Belongs to the instance, so change detection is per controller even though current is
     * shared.
     */
    public PadState last = new PadState();
    public CoreRegistry emulator;

    public ControllerState() {
        emulator = CoreRegistry.getInstance();
        int coreFlags = emulator.getSelectedCore().touchInput;
    }


    public void sendAccelerometer(boolean enableX, boolean enableY, boolean enableZ)
    {
        // Bit 0x20 of flags blocks sensor input entirely.
        if ((flags & 0x20) != 0) {
            Logger.log("CBLOG_WARNING", "Block sensor input!");
            return;
        }

        // Stick values are multiplied by this value and rounded; for example, 0.5 times 80 gives
        // 40.
        float scale = emulator.getSelectedMemoryLimit();
        int intLeftX = Math.round(current.leftX * scale);
        int intLeftY = Math.round(current.leftY * scale);

        if(!emulator.isSelectedN64())
            EmuFunctionJni.CB43E020A1A77C8CED0D3E03E96FDBD503(current.buttons, intLeftX, intLeftY, enableX, enableY, enableZ);
        else
            EmuFunctionJni.setAccelerometerState(current.buttons, intLeftX, intLeftY, enableX, enableY, enableZ);

    }

    public void sendPadState()
    {
        // Each differing field is copied into last during the scan, so after this method last
        // matches current.
        boolean changed = false;
        for (int i = 0; i < current.buttons.length; i++) {
            if (current.buttons[i] != last.buttons[i]) {
                last.buttons[i] = current.buttons[i];
                changed = true;
            }
        }
        if (current.leftX != last.leftX) {
            last.leftX = current.leftX;
            changed = true;
        }
        if (current.leftY != last.leftY) {
            last.leftY = current.leftY;
            changed = true;
        }
        if (current.rightX != last.rightX) {
            last.rightX = current.rightX;
            changed = true;
        }
        if (current.rightY != last.rightY) {
            last.rightY = current.rightY;
            changed = true;
        }
        if (current.leftTrigger != last.leftTrigger) {
            last.leftTrigger = current.leftTrigger;
            changed = true;
        }
        if (current.rightTrigger != last.rightTrigger) {
            last.rightTrigger = current.rightTrigger;
            changed = true;
        }
        // The comparison is exact, so any float change triggers a send, while an unchanged state
        // makes no native call.
        if (!changed) {
            return;
        }

        float scale = emulator.getSelectedMemoryLimit();
        int intLeftX = Math.round(current.leftX * scale);
        int intLeftY = Math.round(current.leftY * scale);
        int intRightX = Math.round(current.rightX * scale);
        int intRightY = Math.round(current.rightY * scale);
        int intLeftTrigger = Math.round(current.leftTrigger * scale);
        int intRightTrigger = Math.round(current.rightTrigger * scale);

        // Native player numbers start at zero, hence playerIndex - 1. The isSelectedN64 path
        // receives only the buttons and the left stick.
        if(!emulator.isSelectedN64())
            EmuFunctionJni.CB1C8F9430B9EDCF0A48DAED2769B410ED(playerIndex - 1, current.buttons, 0, intLeftX, intLeftY,
                    intRightX, intRightY, intLeftTrigger, intRightTrigger);
        else
            EmuFunctionJni.inputSetState(playerIndex - 1, current.buttons, intLeftX, intLeftY);
    }
}

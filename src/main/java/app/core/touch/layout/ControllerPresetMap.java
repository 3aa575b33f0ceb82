package app.core.touch.layout;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.input.controller.InputDispatcher;
import app.settings.AppData;

import com.syrolix.classicboypro.R;

import java.util.HashMap;

/**
 * Presets use "slot:code". Positive codes are keys and negative codes are axis directions. A slot
 * may list several codes, as in "0:19,0:-34".
 */
public class ControllerPresetMap extends BindingTable {
    public static final HashMap<String, String> presets = new HashMap<String, String>();
    public static final SparseIntArray shortcutAxes;
    static {
        presets.put("DEFAULT", "0:19,0:-34,1:20,1:-33,2:21,2:-32,3:22,3:-31,4:108,5:109,6:97,7:96,8:-30,9:100,9:-29,10:99,10:-24,11:-23,12:102,13:103,14:104,14:-35,15:105,16:-4,17:-3,18:-2,19:-1");
        presets.put("OUYA", "0:19,1:20,2:21,3:22,4:100,5:99,6:97,7:96,8:-30,9:-29,10:-24,11:-23,12:102,13:103,14:104,15:105,16:-4,17:-3,18:-2,19:-1");
        presets.put("N64", "0:19,1:20,2:21,3:22,4:197,5:196,6:190,7:189,8:-24,9:-23,10:-29,11:-30,12:194,13:195,16:-4,17:-3,18:-2,19:-1");
        presets.put("PS3", "0:19,1:20,2:21,3:22,4:108,5:109,6:97,7:96,8:-30,9:100,9:-29,10:99,10:-24,11:-23,12:102,13:103,14:104,15:105,16:-4,17:-3,18:-2,19:-1");
        presets.put("XBOX360", "0:19,0:-34,1:20,1:-33,2:21,2:-32,3:22,3:-31,4:108,5:110,6:97,7:96,8:-28,9:100,9:-27,10:99,10:-26,11:-25,12:102,13:103,14:104,14:106,15:105,15:107,16:-4,17:-3,18:-2,19:-1");
        presets.put("XPERIA", "0:19,1:20,2:21,3:22,4:108,5:109,6:97,6:4,7:96,7:23,9:100,10:99,12:102,13:103");

        shortcutAxes = new SparseIntArray();
        // Slots 20 to 32 each move up by 6, so 20 becomes 26 and 32 becomes 38.
        shortcutAxes.put(20, 26);
        shortcutAxes.put(21, 27);
        shortcutAxes.put(22, 28);
        shortcutAxes.put(23, 29);
        shortcutAxes.put(24, 30);
        shortcutAxes.put(25, 31);
        shortcutAxes.put(26, 32);
        shortcutAxes.put(27, 33);
        shortcutAxes.put(28, 34);
        shortcutAxes.put(29, 35);
        shortcutAxes.put(30, 36);
        shortcutAxes.put(31, 37);
        shortcutAxes.put(32, 38);
    }

    /**
     * Null input returns null. Malformed entries are skipped, and a code listed twice keeps its
     * last slot. The output is in ascending code order with a trailing comma.
     */
    public static String parsePresetString(String bindings) {
        SparseIntArray men = new SparseIntArray();

        if(bindings != null) {
            String[] parts = bindings.split(",");
            int slot;
            int cpk;
            for(String part : parts) {
                String[] subparts = part.split(":");
                if(subparts.length == 2) {
                    try {
                        slot = Integer.parseInt(subparts[0]);
                        cpk = Integer.parseInt(subparts[1]);

                        // slots 20 to 32 are moved to their new positions
                        if(slot >= 20 && slot <= 32) {
                            shortcutAxes.get(slot);
                            slot = shortcutAxes.get(slot);
                        }

                        men.put(cpk, slot);

                    }
                    catch(NumberFormatException ex) { }
                }
            }

            String serialized = "";
            for(int idx=0; idx < men.size(); idx++) {
                serialized = serialized + men.valueAt(idx) + ":" + men.keyAt(idx) + ",";
            }
            return serialized;
        }

        return null;
    }


    // returns joined string of all keycodes for the slot specified
    public String describeKeys(int slot) {
        int n;
        String keys = "";

        for(int idx=0; idx < bindings.size(); idx++) {
            n = bindings.valueAt(idx);
            if(n == slot) {
                int code = bindings.keyAt(idx);
                String name;
                if(code > 0) {
                    // Without code-name support, the raw number is used.
                    name = AppData.isHoneycombMr1OrLater ? KeyEvent.keyCodeToString(code) : "KEYCODE_" + code;
                }
                else if(code < 0) {
                    // negative codes are axis directions
                    int axis = InputDispatcher.toAxisIndex(code);
                    String sign;
                    // isNegativeSlot is true for odd magnitudes, the side encodeSlot names negative and the presets use as (+).
                    if(InputDispatcher.isNegativeSlot(code)) {
                        sign = " (+)";
                    }
                    else {
                        sign = " (-)";
                    }
                    name = AppData.isHoneycombMr1OrLater ? MotionEvent.axisToString(axis) + sign : "AXIS_" + axis + sign;
                }
                else {
                    name = "NULL";
                }
                keys = keys + name + "\n";
            }
        }

        return keys.trim();
    }

    public String describeGestures(Context context, int slot) {
        String[] gestureNames = context.getResources().getStringArray(R.array.gestureNames);
        int slotIndex;
        int gestureIndex;
        String gestures = "";

        for(int idx=0; idx < bindings.size(); idx++) {
            gestureIndex = bindings.valueAt(idx);
            if(gestureIndex == slot) {
                slotIndex = bindings.keyAt(idx);

                // Codes above zero cycle through eight gesture names, so codes 1 and 9 both map to
                // index 0. The string array needs at least eight entries.
                if(slotIndex > 0) {
                    slotIndex--;
                    slotIndex = slotIndex % 8;

                    gestures = gestures + gestureNames[slotIndex] + "\n";
                }
            }
        }

        return gestures.trim();
    }

    public ControllerPresetMap(String bindings) {
        parseBindings(bindings);
    }

    public ControllerPresetMap() {

    }

    public void bind(int keyCode, int circlePadPos) {
        // Only positions 0 to 40 and nonzero codes are accepted. Rebinding a code replaces its old
        // slot.
        if(circlePadPos < 0 || circlePadPos >= 41) return;
        if(keyCode == 0) return;

        bindings.put(keyCode, circlePadPos);
    }

    public void unbind(int circlePadPos) {
        // Iterating backward keeps removeAt from skipping the next entry.
        for(int idx = bindings.size()-1; idx >= 0; idx--) {
            if(bindings.valueAt(idx) == circlePadPos) {
                bindings.removeAt(idx);
            }
        }
    }
}

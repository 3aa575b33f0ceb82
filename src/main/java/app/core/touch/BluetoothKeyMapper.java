/*
 * Detects controllers whose device name carries one of the markers tested by isICadeName, and
 * rewrites their key events into other key events. hasICadeConnected scans the bonded Bluetooth
 * devices and records the result in iCadeDetected. remapKeyEvent checks only the name of the
 * event's own input device, so it does not depend on that flag. Events are translated through
 * keyCodeMap for letter keys and through scanCodeMap for events that carry no key code.
 */
package app.core.touch;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import app.ui.DeviceInfoUtils;
import app.settings.AppData;

import java.util.Set;

public class BluetoothKeyMapper {

    public static boolean iCadeDetected = false;

    // Indexed by keyCode - KEYCODE_A. High byte is the new action, low byte the new key code. 0 means ignored
    public static final int keyCodeMap[] =
            {
                    21, 0, 278, 22, 275, 364, 352, 102, 99, 103, 100, 97, 355, 359, 96, 356, 277, 358, 0,
                    365, 108, 353, 19, 20, 109, 276
            };

    // Indexed by scanCode - 16, same layout as keyCodeMap
    public static final int scanCodeMap[] =
            {
                    277, 19, 275, 358, 365, 109, 108, 100, 99, 353, 0, 0, 0, 0, 21, 0, 22, 364, 355, 102,
                    103, 97, 96, 0, 0, 0, 0, 0, 276, 20, 278, 352, 0, 359, 356
            };

    // Test if there is an iCade BT device currently
    public static boolean hasICadeConnected(Context ctx)
    {
        // Cleared first, so a missing permission, a missing adapter or no matching device all
        // leave it false.
        iCadeDetected = false;
        if (!AppData.hasPermission(ctx, Manifest.permission.BLUETOOTH)) {
            return false;
        }

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = (bta != null) ? bta.getBondedDevices() : null;
        if (bondedDevices != null) {
            for (BluetoothDevice btDevice : bondedDevices) {
                String btName = btDevice.getName();
                // One matching bonded device is enough; later devices in the loop cannot unset the
                // flag.
                if (isICadeName(btName)) {
                    iCadeDetected = true;
                }
            }
        }
        return iCadeDetected;
    }

    // Return a rewritten KeyEvent or if it should be ignored, return null
    public static KeyEvent remapKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();
        String deviceName = (device != null) ? device.getName() : null;
        boolean isICade = deviceName != null && isICadeName(deviceName);
        if (!isICade) {
            // not an iCade name
            return event;
        }
        int keyCode = event.getKeyCode();

        // With no key code the scan code is used instead. The table covers scan codes 16 to 50,
        // which are indices 0 to 34, and any other scan code passes through unchanged.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            int scanCode = event.getScanCode();
            if (scanCode >= 16 && scanCode <= 50) {
                keyCode = scanCodeMap[scanCode - 16];
                // A zero entry returns the original event. For a non-zero entry the key-down is
                // swallowed by returning null, and every other action is rebuilt from the entry.
                if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                    return event;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // on ACTION_DOWN -> returns null, otherwise -> returns KeyEvent
                    return null;
                }
                DeviceInfoUtils.motionActionName(keyCode >>> 8, false);
                // The unsigned shift takes the high byte as the action, and the mask keeps the low
                // byte as the key code.
                return new KeyEvent(keyCode >>> 8, keyCode & 0xff);
            }
            return event;
        } else if (keyCode >= KeyEvent.KEYCODE_A &&
                   keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters index from KEYCODE_A, so A is entry 0 and Z is entry 25. Zero entries and
            // key-downs are handled as in the scan-code path.
            keyCode = keyCodeMap[keyCode - KeyEvent.KEYCODE_A];
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                return event;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // on ACTION_DOWN -> returns null, otherwise -> returns KeyEvent
                return null;
            }
            DeviceInfoUtils.motionActionName(keyCode >>> 8, false);
            return new KeyEvent(keyCode >>> 8, keyCode & 0xff);
        }
        return event;
    }

    public static boolean isICadeName(String deviceName) {
        if(deviceName == null) {
            return false;
        }
        // The spaces on both sides mean the marker must stand as a separate word inside the name,
        // not at its very start or end.
        return deviceName.contains(" 8-bitty ") || deviceName.contains(" iCade ");
    }
}

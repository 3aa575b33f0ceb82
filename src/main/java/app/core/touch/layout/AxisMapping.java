package app.core.touch.layout;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.input.controller.InputDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * How the joystick axes of one input device are read. Each axis gets a mode: 0 unknown (read as
 * is), 1 ignored, 2 stick (min..max scaled to -1..1), 3 trigger (min..max scaled to 0..1). The
 * slots are the encoded pointer slots (both sides of every axis not ignored), and the signature
 * names the device's joystick axes in order, so devices with the same axes share it.
 */
@TargetApi(12)
public class AxisMapping {
	public final String type;
	public final String signature;
	public final SparseIntArray axisModes = new SparseIntArray();
	public final int[] slots;

	public AxisMapping(InputDevice device) {
		List<String> names = new ArrayList<>();
		List<Integer> axes = new ArrayList<>();
		if (device != null) {
			for (InputDevice.MotionRange range : device.getMotionRanges()) {
				if (range.getSource() != InputDevice.SOURCE_JOYSTICK) continue;
				int axis = range.getAxis();
				if (axes.contains(axis)) continue;
				axes.add(axis);
				names.add(MotionEvent.axisToString(axis));
				axisModes.put(axis, modeOf(axis));
			}
		}
		type = device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				? "gamepad" : "joystick";
		signature = TextUtils.join(",", names);
		List<Integer> slotList = new ArrayList<>();
		for (int axis : axes) {
			if (axisModes.get(axis) == 1) continue;
			slotList.add(InputDispatcher.encodeSlot(axis, true));
			slotList.add(InputDispatcher.encodeSlot(axis, false));
		}
		slots = new int[slotList.size()];
		for (int i = 0; i < slots.length; i++) slots[i] = slotList.get(i);
	}

	/**
	 * The mapping of a device, or null for none.
	 */
	public static AxisMapping forDevice(InputDevice device) {
		return device == null ? null : new AxisMapping(device);
	}

	private static int modeOf(int axis) {
		switch (axis) {
			case MotionEvent.AXIS_X:
			case MotionEvent.AXIS_Y:
			case MotionEvent.AXIS_Z:
			case MotionEvent.AXIS_RX:
			case MotionEvent.AXIS_RY:
			case MotionEvent.AXIS_RZ:
			case MotionEvent.AXIS_HAT_X:
			case MotionEvent.AXIS_HAT_Y:
				return 2;
			case MotionEvent.AXIS_LTRIGGER:
			case MotionEvent.AXIS_RTRIGGER:
			case MotionEvent.AXIS_BRAKE:
			case MotionEvent.AXIS_GAS:
				return 3;
			default:
				return 0;
		}
	}
}

/*
 * No-op hooks on a TouchCallback: both notify methods do nothing and consumeGesture always returns
 * false, so no gesture is reported as consumed.
 */
package app.core.touch;

public final class InputEventStubs {
	public static void notifyVisibility(GamepadTouchHandler.TouchCallback callback, int type,
			boolean visible) {
	}

	public static boolean consumeGesture(GamepadTouchHandler.TouchCallback callback, int slot,
			int relX, int relY) {
		return false;
	}

	public static void notifyGesture(GamepadTouchHandler.TouchCallback callback, int slot,
			int relX, int relY) {
	}
}

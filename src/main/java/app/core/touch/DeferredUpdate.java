/*
 * Runnable that releases one button slot on a GamepadTouchHandler, then has the handler refresh.
 */
package app.core.touch;

public class DeferredUpdate implements Runnable {
	public final int slot;
	public final GamepadTouchHandler host;

	public DeferredUpdate(GamepadTouchHandler host, int slot) {
		this.host = host;
		this.slot = slot;
	}

	@Override
	public void run() {
		host.setButtonPressed(slot, false);
		host.refresh();
	}
}

package app.emulator.core.dialog;

import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Hands D-pad left and right presses on a preference list to the screen, with the position of the
 * focused row, so a screen can switch the toggle on that row without opening it.
 */
public class PreferenceKeyNavigator
{
	/**
	 * position is the adapter position of the focused row: category rows count too, so the first
	 * item under a leading category is 1.
	 */
	public interface Listener
	{
		void onControllerKey(int position, int keyCode, KeyEvent event);
	}

	/** Passes a D-pad left or right press to the listener; never consumes the event. */
	public static void dispatch(PreferenceFragmentCompat fragment, Listener listener, KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		if (fragment == null || event.getAction() != KeyEvent.ACTION_DOWN
				|| (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT))
			return;
		RecyclerView list = fragment.getListView();
		View focused = list == null ? null : list.findFocus();
		View row = focused == null ? null : list.findContainingItemView(focused);
		if (row != null)
			listener.onControllerKey(list.getChildAdapterPosition(row), keyCode, event);
	}
}

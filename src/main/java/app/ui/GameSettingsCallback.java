/*
 * This observer casts each emitted value to a String and shows it as a toast on the game settings
 * activity. A value of any other type throws ClassCastException.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;

import com.syrolix.lib_classicboy.EmuMenuGameSettingsActivity;

public final class GameSettingsCallback implements Observer {

	public final EmuMenuGameSettingsActivity activity;

	public GameSettingsCallback(EmuMenuGameSettingsActivity settingsActivity) {
		this.activity = settingsActivity;
	}

	@Override
	public final void onChanged(Object o)
	{
		String saveLoadMessage = (String) o;
		Messages.showToast(activity, saveLoadMessage);
	}

}

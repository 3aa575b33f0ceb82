package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;
import app.util.Logger;

import com.syrolix.lib_classicboy.EmuMenuAdvancedActivity;

public final class AdvancedMenuObserver implements Observer
{
	public final EmuMenuAdvancedActivity activity;

	public AdvancedMenuObserver(EmuMenuAdvancedActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onChanged(Object o)
	{
		Object logger = Logger.INSTANCE;
		Messages.showToast(activity , (String)o);
	}
}

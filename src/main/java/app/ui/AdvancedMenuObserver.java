/*
 * Shows each value this observer receives as a toast on the advanced menu activity; the value is
 * cast to String, so other types throw.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;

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
		Messages.showToast(activity , (String)o);
	}
}

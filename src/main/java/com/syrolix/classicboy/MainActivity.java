/*
 * Main screen whose look depends on one config flag. When the circular reveal is active, onCreate
 * keeps the current theme and builds a reveal transition, and back runs that transition's exit;
 * otherwise it sets a no-action-bar theme and back just finishes the activity.
 */
package com.syrolix.classicboy;

import android.content.Intent;
import android.os.Bundle;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.settings.AppConfig;
import app.ui2.CircularReveal;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;

public class MainActivity extends BaseMainActivity
{
	public CircularReveal transition;

	/** Called when the activity is first created. */
	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate(), or views created there would not use
		// it.
		if (!AppConfig.getInstance().circleRevealMainActivityActive)
			setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);

		Intent activityThatCalled = getIntent();

		CoordinatorLayout rootLayout = (CoordinatorLayout)findViewById(R.id.rootLayout);
		if (AppConfig.getInstance().circleRevealMainActivityActive)
		{
			// Built only when the flag is on, so transition stays null otherwise.
			transition = new CircularReveal(rootLayout, activityThatCalled, this, 400);
		}
	}

	@Override
	public boolean isSearchBackHandled()
	{
		if (AppConfig.getInstance().circleRevealMainActivityActive)
		{
			// Passing (0,0) turns off the window animation, so only the reveal exit is seen.
			overridePendingTransition(0,0);
			transition.exit();
		}
		else
		{
			finish();
		}
		//return done=true
		return true;
	}
}

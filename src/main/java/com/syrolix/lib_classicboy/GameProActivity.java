/*
 * Runs the game screen through GameActivity, setting isFirstLaunch before the parent's onCreate
 * and logging each lifecycle callback when debug logging is on before passing it to the parent.
 */
package com.syrolix.lib_classicboy;

import android.os.Bundle;

import app.util.Logger;

/**
 * ExtractRomsService opens this class from its notification in mode 10 when the selected core is
 * locked.
 */
public class GameProActivity extends GameActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Logger.debug) Logger.i(TAG,"GameProActivity.onCreate()");
        // Set before super.onCreate so the flag is already true while the parent's onCreate runs.
        isFirstLaunch = true;

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        if (Logger.debug) Logger.i(TAG,"GameProActivity.onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (Logger.debug) Logger.i(TAG,"GameProActivity.onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        if (Logger.debug) Logger.i(TAG,"GameProActivity.onResume()");
        super.onResume();
    }

    @Override
    public void onStop() {
        if (Logger.debug) Logger.i(TAG,"GameProActivity.onStop()");
        super.onStop();
    }

}

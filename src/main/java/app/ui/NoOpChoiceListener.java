/*
 * Click listener that ignores every click; the constructor takes an activity but keeps nothing.
 */
package app.ui;

import android.content.DialogInterface;

import com.syrolix.lib_classicboy.EmuMenuActivity;

public class NoOpChoiceListener implements DialogInterface.OnClickListener
{
    public NoOpChoiceListener(EmuMenuActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}

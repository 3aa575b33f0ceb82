/*
 * When the observed pair changes, reads a zero-based memory card id from its first element and
 * shows a confirmation dialog warning about the card change.
 */
package app.ui;

import androidx.lifecycle.Observer;

import android.util.Pair;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuMenuMemCardActivity;

import app.dialog2.ActivityDelegate;

public final class MemCardChangeObserver implements Observer
{
    public final EmuMenuMemCardActivity activity;
    public MemCardChangeObserver(EmuMenuMemCardActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public final void onChanged(Object pair)
    {
        final int memCardId = ((Integer) ((Pair) pair).first).intValue();
        // The id is shown one-based in the message, so card 0 appears as 1.
        ActivityDelegate.newInstance(51, activity.getString(R.string.warning_title),
                activity.getString(R.string.confirm_memCardChangeWarning, Integer.valueOf(memCardId + 1)),
                R.drawable.ic_action_warning).show(activity.getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
    }
}

/*
 * Animator listener that takes the reveal helper but ignores it; every callback is empty, so
 * attaching it changes nothing.
 */
package app.ui2;

import android.animation.Animator;

public class RevealListener implements Animator.AnimatorListener {
    public RevealListener(CircularReveal cir) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}

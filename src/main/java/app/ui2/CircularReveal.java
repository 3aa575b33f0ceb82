/*
 * Plays a circular reveal when an activity's root view opens, and the reverse when it closes. The
 * constructor reads the reveal centre from two intent extras and removes them. It keeps the view
 * invisible until the first layout, then grows a circle from that point; without the extras, or
 * before Lollipop, the view is simply shown. exit shrinks the circle back to the same point and
 * then finishes the activity, or finishes at once when no centre was recorded.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import app.ui.ExtraKeys;
import app.settings.AppData;

import com.syrolix.classicboypro.R;

/**
 *
 * helper for creating circular reveal anim
 *
 *
 */
public class CircularReveal {

    public final View view;
    public Activity activity;
    public int duration;
    public int revealX;
    public int revealY;

    public CircularReveal(View view, Intent intent, Activity activity, int duration) {
        this.view = view;
        this.activity = activity;

        // Durations of zero or less fall back to 300 ms.
        if(duration > 0) this.duration = duration;
        else this.duration = 300;
        // -1 marks that no reveal centre was given; exit checks for it.
        revealX = -1;
        revealY = -1;

        if(AppData.isLollipopOrLater) {
            if(AppData.isMarshmallowOrLater)
                view.setBackgroundColor(activity.getColor(R.color.bg_grey_850));
            else view.setBackgroundColor(activity.getResources().getColor(R.color.bg_grey_850));
        }


        if(AppData.isLollipopOrLater && intent.hasExtra(ExtraKeys.circularRevealXKey) && intent.hasExtra(ExtraKeys.circularRevealYKey)) {
            view.setVisibility(View.INVISIBLE);

            revealX = intent.getIntExtra(ExtraKeys.circularRevealXKey, 0);
            revealY = intent.getIntExtra(ExtraKeys.circularRevealYKey, 0);

            // The extras are consumed, so a later read of this intent finds no reveal centre.
            intent.removeExtra(ExtraKeys.circularRevealXKey);
            intent.removeExtra(ExtraKeys.circularRevealYKey);

            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal waits for layout because the radius needs the view's measured size.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        int cx = revealX;
                        int cy = revealY;
                        if(AppData.isLollipopOrLater) {

                            // 1.1 times the longer side; a 1080 by 1920 view gives a radius of
                            // 2112.
                            double radius = Math.max(view.getWidth(), view.getHeight()) * 1.1;

                            Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, (float) radius);
                            reveal.setDuration(CircularReveal.this.duration);
                            reveal.setInterpolator(new AccelerateInterpolator());
                            reveal.addListener(new RevealListener(CircularReveal.this));

                            view.setVisibility(View.VISIBLE);
                            reveal.start();
                        }else{
                            activity.finish();
                        }
                        // Removed after the first call so the reveal runs only once.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } else view.setVisibility(View.VISIBLE);
    }

    public void exit() {
        if(AppData.isLollipopOrLater
                && revealX >= 0 && revealY >= 0) {
            double radius = Math.max(view.getWidth(), view.getHeight()) * 1.1;
            Animator anim = ViewAnimationUtils.createCircularReveal(view, revealX, revealY, (float) radius, 0f);
            anim.setDuration(duration);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                    activity.finish();
                    // Zero animation ids suppress the system transition after the shrink.
                    activity.overridePendingTransition(0, 0);
                }
            });
            anim.start();
        }else {
            activity.finish();
        }
    }
}

/*
 * After each layout pass, decides whether the navigation view draws its top and bottom inset
 * foregrounds: top when it sits at screen y 0, bottom when it matches the activity content height
 * and the navigation bar color is not fully transparent.
 */
package c.b.a.b.u;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.google.android.material.navigation.NavigationView;

public class h implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NavigationView b;

    public h(NavigationView navigationView) {
        b = navigationView;
    }

    @Override
    public void onGlobalLayout() {
        b.getLocationOnScreen(b.m);
        boolean drawTopInset = b.m[1] == 0;
        // The flag is written and o() called only on a change, so unchanged layouts skip that
        // call.
        if (b.j_2.q != drawTopInset) {
            b.j_2.q = drawTopInset;
            b.j_2.o();
        }
        b.setDrawTopInsetForeground(drawTopInset);

        Context context = b.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                // Hosting activity found
                Activity activity = (Activity) context;
                if (Build.VERSION.SDK_INT >= 21) {
                    final int w1 = activity
                            .findViewById(android.R.id.content).getHeight();
                    final int w2 = b.getHeight();
                    // Example: content 1920 px and view 1920 px give true unless the bar color's
                    // alpha is 0.
                    boolean drawBottomInset = (w1 == w2);

                    drawBottomInset &=
                            (Color.alpha(activity.getWindow().getNavigationBarColor()) != 0);
                    b.setDrawBottomInsetForeground(drawBottomInset);
                }
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
    }
}

/*
 * Adds window inset values onto a stored padding object and applies the sum to the view as
 * relative padding, returning the insets unchanged.
 */
package c.b.a.b.u;

import android.view.View;

import b.h.j.y;

import c.b.a.b.t.s;
import c.b.a.b.t.t;

import java.util.concurrent.atomic.AtomicInteger;

public class f_2 implements s {

    public f_2(e_2 owner) {
    }

    @Override
    public y a(View view, y insets, t initialPadding) {
        // The padding object is changed in place, so each call adds the insets again to whatever
        // it already holds.
        initialPadding.d += insets.b();

        AtomicInteger nextViewId = b.h.j.s.a;
        boolean isRtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int leftInset = insets.c();
        int rightInset = insets.d();
        initialPadding.a += isRtl ? rightInset : leftInset;
        initialPadding.c += isRtl ? leftInset : rightInset;

        view.setPaddingRelative(initialPadding.a,
                initialPadding.b, initialPadding.c, initialPadding.d);
        return insets;
    }
}

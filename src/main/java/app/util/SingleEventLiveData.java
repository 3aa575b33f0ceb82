package app.util;

import b.r.k;
import b.r.q;
import b.r.r;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleEventLiveData<T> extends q<T> {

    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public void f(k owner, r<? super T> observer) {

        if (e()) {
            Logger.log("CBLOG_WARNING","Multiple observers registered " +
                    "but only one will be notified of changes.");
        }

        // Each observer is wrapped. Only the first wrapper to clear changed receives the value, so
        // a value set once reaches a single observer once.
        super.f(owner, new r<T>() {
            @Override
            public void c(T t) {
                if (changed.compareAndSet(true, false)) {
                    observer.c(t);
                }
            }
        });
    }

    @Override
    public void l(T t) {
        // This is set before t is passed on, so the wrappers find it true.
        changed.set(true);
        super.l(t);
    }
}

package app.util;

import b.r.k;
import b.r.r;

import java.util.concurrent.atomic.AtomicBoolean;

//This class allows you to to create a variable that emits a changed value once and only once.
public class EventLiveData<T> extends b.r.o<T> {

    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public void f(k lifecycleOwner, r<? super T> observer) {
        // SingleEventObserver is given this instance, which gives it access to the shared changed
        // flag.
        super.f(lifecycleOwner, new SingleEventObserver(this, observer));
    }

    @Override
    public void l(T t) {
        changed.set(true);
        super.l(t);
    }

}

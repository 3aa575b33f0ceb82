/*
 * Delivers each value set through setValue at most once: setValue raises a shared flag, and every
 * wrapped observer passes the value on only if it can clear that flag first.
 */
package app.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleEventLiveData<T> extends MutableLiveData<T> {

    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {

        if (hasActiveObservers()) {
            Logger.log("CBLOG_WARNING","Multiple observers registered " +
                    "but only one will be notified of changes.");
        }

        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // The flag is shared by all wrappers, so only the first observer dispatched gets
                // the value, and a redelivery of the same value finds the flag already cleared and
                // drops it.
                if (changed.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {
        changed.set(true);
        super.setValue(t);
    }
}

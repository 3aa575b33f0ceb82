package app.util;

import androidx.lifecycle.Observer;

/**
 * Passes a value of an EventLiveData on only while its changed flag is set, and clears the flag,
 * so each value set reaches one observer once.
 */
public class SingleEventObserver<T> implements Observer<T> {
    public final EventLiveData<T> liveData;
    public final Observer<? super T> observer;

    public SingleEventObserver(EventLiveData<T> liveData, Observer<? super T> observer) {
        this.liveData = liveData;
        this.observer = observer;
    }

    @Override
    public void onChanged(T t) {
        if (liveData.changed.compareAndSet(true, false)) {
            observer.onChanged(t);
        }
    }
}

package app.util;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

//This class allows you to to create a variable that emits a changed value once and only once.
public class EventLiveData<T> extends MediatorLiveData<T> {

    public final AtomicBoolean changed = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner lifecycleOwner, Observer<? super T> observer) {
        // SingleEventObserver is given this instance, which gives it access to the shared changed
        // flag.
        super.observe(lifecycleOwner, new SingleEventObserver(this, observer));
    }

    @Override
    public void setValue(T t) {
        changed.set(true);
        super.setValue(t);
    }

}

/*
 * Passes each value given to setValue to observers at most once. setValue raises a pending flag,
 * and an internal MediatorLiveData copies the value and then clears the flag. Observers are
 * attached to the mediator and are called only while the flag is raised.
 */
package belnolor.belnolor;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean mPending = new AtomicBoolean(false);
    private LiveData<T> liveDataToObserve;

    public SingleLiveEvent() {
        MediatorLiveData<T> result = new MediatorLiveData<>();
        result.addSource(this, v -> {
            result.setValue(v);
            mPending.set(false);
        });
        liveDataToObserve = result;
    }

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        // An observer that subscribes again and is handed the stored value finds the flag cleared,
        // so the old value is skipped.
        liveDataToObserve.observe(owner, t -> {
            if (mPending.get()) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        mPending.set(true);
        super.setValue(t);
    }
}

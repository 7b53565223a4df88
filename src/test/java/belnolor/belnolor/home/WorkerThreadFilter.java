package belnolor.belnolor.home;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Filter as Android runs it: performFiltering on a worker thread, publishResults on the main thread.
 * (Robolectric's own shadow filters on the calling thread, where the search's blocking Places query
 * is refused.)
 */
@Implements(Filter.class)
public class WorkerThreadFilter {
    private static final Class<?> RESULTS = ReflectionHelpers.loadClass(Filter.class.getClassLoader(), "android.widget.Filter$FilterResults");
    @RealObject private Filter real;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Object results = ReflectionHelpers.callInstanceMethod(Filter.class, real, "performFiltering",
                    ClassParameter.from(CharSequence.class, constraint));
            main.post(() -> {
                ReflectionHelpers.callInstanceMethod(Filter.class, real, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint),
                        ClassParameter.from(RESULTS, results));
                if (listener != null)
                    listener.onFilterComplete(results == null ? -1 : (Integer) ReflectionHelpers.getField(results, "count"));
            });
        }, "Filter").start();
    }
}

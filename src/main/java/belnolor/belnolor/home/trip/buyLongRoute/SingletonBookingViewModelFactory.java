/*
 * Hands out one BookingViewModel instance, supplied at construction, to any ViewModelProvider
 * built with this factory. Every owner that asks for a BookingViewModel type gets that same shared
 * object instead of one created per owner. Other ViewModel classes are built by the base factory.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SingletonBookingViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private final Map<Class<? extends ViewModel>, ViewModel> mFactory = new HashMap<>();
    private BookingViewModel bookingViewModel;

    public SingletonBookingViewModelFactory(BookingViewModel bookingViewModel) {
        this.bookingViewModel = bookingViewModel;

    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull final Class<T> modelClass) {
        // The requested class is mapped to the supplied instance before any check, so for
        // BookingViewModel types the lookup just below finds that instance and returns it cast to
        // T.
        mFactory.put(modelClass, bookingViewModel);
        if (BookingViewModel.class.isAssignableFrom(modelClass)) {
            if (mFactory.containsKey(modelClass)) {
                return (T) mFactory.get(modelClass);
            } else {
                T model;
                try {
                    model = modelClass.getConstructor(Runnable.class).newInstance(new Runnable() {
                        @Override
                        public void run() {
                            mFactory.remove(modelClass);
                        }
                    });
                } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
                mFactory.put(modelClass, model);
                return model;
            }
        } else {
            // Classes that are not BookingViewModel types fall back to the base factory, which
            // builds them through their public no-argument constructor.
            return super.create(modelClass);
        }
    }
}

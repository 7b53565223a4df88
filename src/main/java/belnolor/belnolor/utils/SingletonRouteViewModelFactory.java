/*
 * Makes a ViewModelProvider hand out one RouteViewModel supplied at construction. create records
 * that instance under the requested class before checking the type. Every class assignable to
 * RouteViewModel therefore gets it back, while other classes fall through to NewInstanceFactory.
 */
package belnolor.belnolor.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SingletonRouteViewModelFactory extends ViewModelProvider.NewInstanceFactory{

    private final Map<Class<? extends ViewModel>, ViewModel> mFactory = new HashMap<>();
    private RouteViewModel routeViewModel;

    public SingletonRouteViewModelFactory(RouteViewModel rideViewModel){
        this.routeViewModel = rideViewModel;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Executed for whatever class is requested, ahead of the assignability check.
        mFactory.put(modelClass, routeViewModel);
        if (RouteViewModel.class.isAssignableFrom(modelClass)){
            if (mFactory.containsKey(modelClass)) {
                return (T) mFactory.get(modelClass);
            }
            RouteViewModel tripViewModel;
            try {
                // Looks up a public constructor with a single Runnable parameter; the callback
                // given drops the class from mFactory. Any reflective failure is rethrown as a
                // RuntimeException that names the class.
                Constructor<? extends ViewModel> constructor = modelClass.getConstructor(Runnable.class);
                tripViewModel = (RouteViewModel) constructor.newInstance(new Runnable() {
                    @Override
                    public void run() {
                        mFactory.remove(modelClass);
                    }
                });
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            mFactory.put(modelClass, tripViewModel);
            return (T) tripViewModel;
        }
        return super.create(modelClass);
    }
}

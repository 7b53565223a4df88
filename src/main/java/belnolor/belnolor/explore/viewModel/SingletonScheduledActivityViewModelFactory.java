/*
 * ViewModelProvider factory that returns the ScheduledActivityViewModel given to its constructor
 * for any request of that class or a subclass. Every provider built with this factory therefore
 * receives the same object. All other ViewModel classes are created by the parent
 * NewInstanceFactory.
 */
package belnolor.belnolor.explore.viewModel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class SingletonScheduledActivityViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    /**
     * Maps each requested class to the model returned for it.
     */
    private final Map<Class<? extends ViewModel>, ViewModel> mFactory = new HashMap<>();
    private ScheduledActivityViewModel activityViewModel;

    public SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel activityViewModel) {
        this.activityViewModel = activityViewModel;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Storing the injected model under the requested class before the type check means the
        // lookup below finds it immediately. For example, asking for
        // ScheduledActivityViewModel.class yields the constructor's object rather than a newly
        // built one.
        this.mFactory.put(modelClass, activityViewModel);

        if (ScheduledActivityViewModel.class.isAssignableFrom(modelClass)) {
            if (mFactory.containsKey(modelClass)) {
                return (T) mFactory.get(modelClass);
            }

            //noinspection TryWithIdenticalCatches
            ScheduledActivityViewModel newVM;
            try {
                newVM = (ScheduledActivityViewModel) modelClass.getConstructor(Runnable.class).newInstance(
                        new Runnable() {
                            @Override
                            public void run() {
                                mFactory.remove(modelClass);
                            }
                        }
                );
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            } catch (InstantiationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }

            this.mFactory.put(modelClass, newVM);

            return (T) newVM;
        }

        // Classes that are not ScheduledActivityViewModel types go to the parent factory, which
        // instantiates them via their public no-argument constructor.
        return super.create(modelClass);
    }
}

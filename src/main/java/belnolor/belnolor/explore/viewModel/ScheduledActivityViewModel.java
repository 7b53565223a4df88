/*
 * Holds one ScheduledActivity_DTO in a lazily created instance kept in a static field, so every
 * caller of getInstance shares the same scheduled activity.
 */
package belnolor.belnolor.explore.viewModel;

import androidx.lifecycle.ViewModel;

import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;

public class ScheduledActivityViewModel extends ViewModel {
    private static ScheduledActivityViewModel instance;
    private ScheduledActivity_DTO activity;

    /**
     * Synchronized so simultaneous first calls still produce only one instance.
     */
    public static synchronized ScheduledActivityViewModel getInstance() {
        if (instance == null) {
            instance = new ScheduledActivityViewModel();
        }
        return instance;
    }

    public ScheduledActivity_DTO getActivity() {
        return activity;
    }

    public void setActivity(ScheduledActivity_DTO activity) {
        this.activity = activity;
    }
}

/*
 * Holds one Activity_DTO in a lazily created instance kept in a static field, so every caller of
 * getInstance reads and writes the same activity.
 */
package belnolor.belnolor.explore.viewModel;

import androidx.lifecycle.ViewModel;

import belnolor.belnolor.explore.dtos.Activity_DTO;

public class ActivityViewModel extends ViewModel {
    private static ActivityViewModel instance;
    private Activity_DTO activity;

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ActivityViewModel getInstance() {
        if (instance == null) {
            instance = new ActivityViewModel();
        }
        return instance;
    }

    public Activity_DTO getActivity() {
        return activity;
    }

    public void setActivity(Activity_DTO activity) {
        this.activity = activity;
    }
}

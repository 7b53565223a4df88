/*
 * Job service whose job only logs and returns false from onStartJob, meaning the work is already
 * finished; onStopJob's false asks for no reschedule.
 */
package belnolor.belnolor.firebase;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class PickJobService extends JobService {
    private static final String TAG = "PickJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

package belnolor.belnolor.travels;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Job scheduled by NotificationsUtils.scheduleNotificationJob for a trip reminder. When it runs it
 * shows the reminder through TravelReminderReceiver, passing on the "TIME" extra of the job (the
 * departure time); no "TYPE" is passed, so the reminder is a trip reminder.
 */
public class StartNotificationJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent();
        intent.putExtra("TIME", params.getExtras().getLong("TIME", System.currentTimeMillis()));
        new TravelReminderReceiver().onReceive(this, intent);
        // The work is done synchronously, so the job is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}

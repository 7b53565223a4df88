/*
 * Schedules and cancels the app's periodic WorkManager jobs and holds the wait helper that the
 * fetching workers share. Each start method enqueues a 15-minute periodic request that needs a
 * network connection and registers it under a unique name that doubles as its tag. Because of
 * REPLACE, calling a start method twice leaves a single job. stopJobs cancels jobs by unique name,
 * while pruneWorks cancels by tag and then clears finished work records.
 */
package belnolor.belnolor.background;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundUtils {

    /**
     * Each constant is both a unique work name and a tag; stopJobs and pruneWorks find jobs only
     * through these strings, so renaming one leaves work enqueued under the old value in place.
     */
    public static final String SCHEDULED_JOB = "scheduledJOB";
    public static final String NOTIFICATIONS_JOB = "notificationsJOB";
    public static final String INVITATIONS_JOB = "invitationsJOB";
    public static final String PARKINGS_JOB = "parkingsJOB";
    public static final String HISTORY_JOB = "historyJOB";
    public static final String MICROMOBILITY_JOB = "micromobilityJOB";


    /**
     * Waits (at most 30 s: a callback that never comes, such as after a failed token refresh, is
     * given up) for a job's callback to count the latch down, and tells whether the job fetched and
     * stored its data. A job that did not asks WorkManager for a retry.
     */
    static boolean awaitOutcome(CountDownLatch latch, AtomicBoolean succeeded) {
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status rather than swallowing it; the flag is still read
            // afterwards, so a callback that finished before the interrupt counts as success.
            Thread.currentThread().interrupt();
        }
        // After a timeout this is false unless the success callback has already set the flag.
        return succeeded.get();
    }

    //work manager scheduled job
    public static void startScheduleJob(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        // 15 minutes is WorkManager's minimum periodic interval; the CONNECTED constraint holds
        // each run until a network is available.
        PeriodicWorkRequest periodicSyncDataWork = new PeriodicWorkRequest.Builder(ScheduledTripsWorker.class, 15, TimeUnit.MINUTES)
                .addTag(SCHEDULED_JOB)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // REPLACE cancels any pending or running request with this name and enqueues the new one,
        // so repeated calls restart the schedule instead of stacking jobs.
        mWorkManager.enqueueUniquePeriodicWork(SCHEDULED_JOB, ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);

    }

    //work manager notifications job
    public static void startNotificationsJob(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        PeriodicWorkRequest periodicSyncDataWork = new PeriodicWorkRequest.Builder(NotificationsWorker.class, 15, TimeUnit.MINUTES)
                .addTag(NOTIFICATIONS_JOB)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        mWorkManager.enqueueUniquePeriodicWork(NOTIFICATIONS_JOB, ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);
    }

    //work manager invitations job
    public static void startInvitationsJob(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        PeriodicWorkRequest periodicSyncDataWork = new PeriodicWorkRequest.Builder(InvitationsWorker.class, 15, TimeUnit.MINUTES)
                .addTag(INVITATIONS_JOB)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        mWorkManager.enqueueUniquePeriodicWork(INVITATIONS_JOB, ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);
    }

    //work manager parkings job
    public static void startParkingsJob(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        PeriodicWorkRequest periodicSyncDataWork = new PeriodicWorkRequest.Builder(ActiveParkingsWorker.class, 15, TimeUnit.MINUTES)
                .addTag(PARKINGS_JOB)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        mWorkManager.enqueueUniquePeriodicWork(PARKINGS_JOB, ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);
    }

    //work manager micromobility
    public static void startMicromobilityJob(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        PeriodicWorkRequest periodicSyncDataWork = new PeriodicWorkRequest.Builder(ActiveMicromobilityWorker.class, 15, TimeUnit.MINUTES)
                .addTag(MICROMOBILITY_JOB)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        mWorkManager.enqueueUniquePeriodicWork(MICROMOBILITY_JOB, ExistingPeriodicWorkPolicy.REPLACE, periodicSyncDataWork);
    }

    /**
     * Cancels jobs by unique name, matching the names used when they were enqueued.
     */
    public static void stopJobs(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        mWorkManager.cancelUniqueWork(SCHEDULED_JOB);
        mWorkManager.cancelUniqueWork(NOTIFICATIONS_JOB);
        mWorkManager.cancelUniqueWork(INVITATIONS_JOB);
        mWorkManager.cancelUniqueWork(PARKINGS_JOB);
        mWorkManager.cancelUniqueWork(MICROMOBILITY_JOB);
    }

    /**
     * Cancelling by tag reaches any request carrying these tags; pruneWork then removes finished
     * work from WorkManager's database.
     */
    public static void pruneWorks(Context context) {
        WorkManager mWorkManager = WorkManager.getInstance(context);
        mWorkManager.cancelAllWorkByTag(NOTIFICATIONS_JOB);
        mWorkManager.cancelAllWorkByTag(SCHEDULED_JOB);
        mWorkManager.cancelAllWorkByTag(INVITATIONS_JOB);
        mWorkManager.cancelAllWorkByTag(PARKINGS_JOB);
        mWorkManager.pruneWork();
    }
}

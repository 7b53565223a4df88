package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import belnolor.belnolor.background.ActiveMicromobilityWorker;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.background.InvitationsWorker;
import belnolor.belnolor.background.NotificationsWorker;
import belnolor.belnolor.background.ScheduledTripsWorker;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;

/** The five periodic jobs, scheduled through WorkManager as the app does, run against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicWorkersJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void signIn() {
        // A device starts each run in a fresh process with its own WorkManager; Robolectric keeps
        // androidx.startup's and WorkManager's singletons from the previous test's Application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Without clearing the stale instance and delegate, initialize would find the earlier
        // WorkManager and reject a second initialisation.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // The jobs call the back end as this user, and the trip test later sends its uid as the
        // access token. The 300 ms settle gives sign-in time to complete.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("worker@example.com", "secret123");
        StandIns.settle(Duration.ofMillis(300));
    }

    /**
     * Schedules a job as the app does and waits (at most 10 s) until it broadcasts its outcome.
     * Robolectric's JobScheduler never fires a job, so the scheduled work is started the way
     * WorkManager's SystemJobService starts it when its job fires.
     */
    private String run(Consumer<Context> schedule, String uniqueName, String ok, String failed) {
        schedule.accept(app);
        // Lets the enqueue be recorded before the unique work is looked up by name.
        StandIns.settle(Duration.ofMillis(300));
        try {
            // Takes the first WorkInfo for the unique name. With a fresh WorkManager this is the
            // first enqueue, hence generation 0 below. If nothing was enqueued, get(0) throws.
            String id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().get(0).getId().toString();
            WorkManagerImpl.getInstance(app).startWork(new StartStopToken(new WorkGenerationalId(id, 0)));
        } catch (ExecutionException | InterruptedException e) {
            throw new AssertionError(e);
        }
        // Polls for up to 10 s in 200 ms settles and rescans every broadcast sent so far on each
        // pass. It returns the first OK or failed action found. On timeout it returns null, which
        // the callers' assertEquals then reports.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            StandIns.settle(Duration.ofMillis(200));
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (ok.equals(i.getAction()) || failed.equals(i.getAction())) return i.getAction();
            }
        }
        return null;
    }

    @Test
    public void notificationsJobStoresTheAlertsOfThePlatform() {
        assertEquals(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK, run(BackgroundUtils::startNotificationsJob, BackgroundUtils.NOTIFICATIONS_JOB,
                NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK, NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_FAILED));
        // The stored notifications list must hold two entries after a successful run.
        assertEquals(2, NotificationsPersistence_DAL.getNotifications(app.getSharedPreferences(
                NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE)).size());
    }

    @Test
    public void scheduledTripsJobRefreshesTheTrips() {
        assertEquals(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK, run(BackgroundUtils::startScheduleJob, BackgroundUtils.SCHEDULED_JOB,
                ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK, ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_FAILED));
    }

    @Test
    public void invitationsJobClearsStoredInvitations() {
        assertEquals(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK, run(BackgroundUtils::startInvitationsJob, BackgroundUtils.INVITATIONS_JOB,
                InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK, InvitationsWorker.ACTION_INVITATIONS_UPDATE_FAILED));
        // A successful run leaves the stored invitations list empty.
        assertTrue(InvitationsPersistence_DAL.getInvitations(app.getSharedPreferences(
                InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE)).isEmpty());
    }

    @Test
    public void activeParkingsJobRefreshesTheParkings() {
        assertEquals(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK, run(BackgroundUtils::startParkingsJob, BackgroundUtils.PARKINGS_JOB,
                ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK, ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_FAILED));
    }

    @Test
    public void activeRidesJobRefreshesTheRides() {
        assertEquals(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_OK, run(BackgroundUtils::startMicromobilityJob, BackgroundUtils.MICROMOBILITY_JOB,
                ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_OK, ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_FAILED));
    }

    @Test
    public void notificationsJobReportsFailureWhenThePlatformIsDown() {
        // With the back end stopped, the request fails, and the job must broadcast its FAILED
        // action within the wait rather than time out.
        standIns.backend.stop();
        assertEquals(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_FAILED, run(BackgroundUtils::startNotificationsJob, BackgroundUtils.NOTIFICATIONS_JOB,
                NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK, NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_FAILED));
    }

    @Test
    public void scheduledTripsJobTakesAWalkOnlyTrip() throws Exception {
        // Start time in epoch seconds, one hour ahead, so the trip lies in the future. The arrival
        // is start + 600, matching the leg's duration of 600.
        long start = System.currentTimeMillis() / 1000 + 3600;
        String leg = "{\"from\":\"38.7100,-9.1400\",\"to\":\"38.7130,-9.1380\",\"travelMode\":\"WALKING\",\"duration\":600,\"distance\":450,"
                + "\"instructions\":\"Walk\",\"departureTime\":{\"time\":" + start + ",\"timezone\":\"Europe/Lisbon\"},"
                + "\"arrivalTime\":{\"time\":" + (start + 600) + ",\"timezone\":\"Europe/Lisbon\"}}";
        HttpURLConnection c = (HttpURLConnection) new URL(WSConstants.getInstance().getBelnolorUrl(app) + "/trips/register/new").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("x-access-token", "uid:" + FirebaseAuth.getInstance().getUid());
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"from\":\"Rossio\",\"to\":\"Chiado\",\"legs\":[" + leg + "]}").getBytes(StandardCharsets.UTF_8));
        }
        // A 200 confirms the trip exists before the job runs.
        assertEquals(200, c.getResponseCode());

        assertEquals(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK, run(BackgroundUtils::startScheduleJob, BackgroundUtils.SCHEDULED_JOB,
                ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK, ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_FAILED));
        // Exactly one scheduled trip must be stored, so a trip made only of a walking leg is kept.
        assertEquals(1, TripPersistence_DAL.getScheduledTrips(app.getSharedPreferences(
                TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE)).size());
    }
}

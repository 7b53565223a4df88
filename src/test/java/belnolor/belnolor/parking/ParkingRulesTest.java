/*
 * Checks the rules street parking rests on, using a driver account and the Baixa red-zone booking
 * screen built from StreetParkingJobTest.bookingFor. When no vehicle is saved, booking diverts to
 * the no-car screen, and the test passes the vehicle form's result and that screen's result back
 * by hand, innermost first. The duration bar is checked for its range, its 15-minute snapping and
 * the price it shows. The reminder tests schedule alarms with ParkUtils.updateParkNotifications
 * and deliver an alarm's intent straight to ParksReminderReceiver. The last test then follows the
 * notification to the extend offer on the home screen.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.ScheduleNotificationActivity;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AddEditVehicleActivity;
import belnolor.belnolor.home.park.NewParkingActivity;
import belnolor.belnolor.home.park.NewParkingNoCarActivity;
import belnolor.belnolor.home.park.ParkUtils;
import belnolor.belnolor.home.park.ParksReminderReceiver;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.testing.StandIns;

/** The rules street parking rests on: a car before booking, the price estimate, the expiry reminders. */
@RunWith(RobolectricTestRunner.class)
public class ParkingRulesTest {
    @Rule
    public StandIns standIns = new StandIns();

    private final Application app = ApplicationProvider.getApplicationContext();

    private String signUp() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret123");
        StandIns.settle();
        // Returns the uid of the account just created, which owns the stored vehicles.
        return FirebaseAuth.getInstance().getUid();
    }

    /** The booking screen of the Baixa red zone (3 EUR an hour, 15-minute steps), as the zone map opens it. */
    private NewParkingActivity booking() {
        NewParkingActivity booking = StandIns.launch(NewParkingActivity.class, StreetParkingJobTest.bookingFor(app)).get();
        StandIns.settle();
        return booking;
    }

    @Test
    public void driverWithoutCarAddsOneBeforeBooking() {
        String uid = signUp();
        NewParkingActivity booking = booking();
        // With no vehicle on the account, opening booking starts the no-car screen straight away.
        Intent noCar = StandIns.nextStarted(booking);
        assertEquals(NewParkingNoCarActivity.class.getName(), noCar.getComponent().getClassName());

        NewParkingNoCarActivity ask = StandIns.launch(NewParkingNoCarActivity.class, noCar).get();
        ask.findViewById(R.id.addVehicleBtn).performClick();
        Intent add = StandIns.nextStarted(ask);
        AddEditVehicleActivity form = StandIns.launch(AddEditVehicleActivity.class, add).get();
        BikeRides.firstEditText(form.findViewById(R.id.containerLicense)).setText("CC-11-DD");
        shadowOf(form).clickMenuItem(R.id.action_save);
        StandIns.settle();
        // The activities were launched separately, so results are fed back by hand: the form's
        // result goes to the no-car screen, then that screen's own result goes to booking.
        shadowOf(ask).receiveResult(add, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        shadowOf(booking).receiveResult(noCar, shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        StandIns.settle();

        // The new plate must show on booking and be stored as the account's only vehicle.
        assertEquals("CC-11-DD", ((TextView) booking.findViewById(R.id.licensePlateTV)).getText().toString());
        List<Vehicle> stored = new ArrayList<>();
        // Reads the account's vehicles back from Firestore; the callback fills stored once the
        // work has settled.
        Firebase_DAL.getInstance().getAllVehicles(uid, task -> task.getResult().forEach(d -> stored.add(d.toObject(Vehicle.class))));
        StandIns.settle();
        assertEquals(1, stored.size());
        assertEquals("CC-11-DD", stored.get(0).getLicensePlate());
    }

    @Test
    public void draggedDurationSnapsToWholeStepsAndIsPricedLocally() {
        // A vehicle is saved first so that booking does not divert to the no-car screen.
        Firebase_DAL.getInstance().addVehicle(signUp(), "car-1", new Vehicle("AA-00-BB", "Carro", 0, 0, true), v -> { });
        StandIns.settle();
        NewParkingActivity booking = booking();
        SeekBar time = booking.findViewById(R.id.timeSeek);
        assertEquals(120 - 15, time.getMax()); // from the zone's 15-minute minimum to its 2-hour maximum
        // Progress counts minutes above the 15-minute minimum. 47 is not a whole step and is read
        // back as 45, so the duration is 15 + 45 = 60 minutes.
        time.setProgress(47); // 15 + 47 minutes: the bar keeps whole 15-minute steps
        assertEquals(45, time.getProgress());
        String estimate = ((TextView) booking.findViewById(R.id.spinnerValueTV)).getText().toString();
        // 60 minutes at 3 EUR an hour shows as 3,00 or 3.00 depending on the locale; if the check
        // fails, the message is the text that was found.
        assertTrue(estimate, estimate.contains("3,00") || estimate.contains("3.00"));
    }

    @Test
    public void expiryReminderAlarmShowsTheParkingNotification() {
        // Allows exact alarms in the shadow alarm manager before any reminder is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The parking ends 20 minutes from now, so the reminders 15 and 5 minutes before the end
        // still lie in the future, together with the end itself.
        ParkUtils.updateParkNotifications(parkingEndingIn20Minutes("park-1009"), app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size()); // at the end, 15 and 5 minutes before

        // The saved intent of the next alarm the shadow reports is delivered to the receiver
        // directly instead of waiting for the alarm time.
        Intent first = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new ParksReminderReceiver().onReceive(app, first);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Once one reminder has fired, the test expects two of the three to remain listed.
        assertEquals(2, ParkUtils.getParksNotifications(app).size());
    }

    @Test
    public void tappedExpiryReminderOffersToExtendTheParking() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        signUp();
        ParkUtils.updateParkNotifications(parkingEndingIn20Minutes("park-1010"), app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled reminder by hand, as in the test above, so that a notification
        // exists to tap.
        new ParksReminderReceiver().onReceive(app, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is what a tap on it would start.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        ScheduleNotificationActivity relay = StandIns.launch(ScheduleNotificationActivity.class, tapped).get();
        // Home is launched from the intent the relay screen starts. It is not kept, because only
        // the dialogs it shows are inspected.
        StandIns.launch(MainActivity.class, StandIns.nextStarted(relay));
        StandIns.settle();
        boolean extendOffered = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View confirm = dialog.findViewById(R.id.confirmTV);
            // Because of |=, any shown dialog whose confirm button is a SolidButton reading the
            // extend string satisfies the check, even if other dialogs are shown too.
            extendOffered |= confirm instanceof SolidButton && app.getString(R.string.extend).equals(((SolidButton) confirm).getText());
        }
        assertTrue(extendOffered);
    }

    /** A parking in Baixa, started now, that ends in 20 minutes. */
    private static ActiveParking_DTO parkingEndingIn20Minutes(String id) {
        // An anonymous subclass with an instance initializer, so the DTO is filled through
        // fromBelnolorPlatform as it is built.
        return new ActiveParking_DTO() {
            {
                try {
                    // Times are in seconds: the start is now and the end is now plus 20 * 60 =
                    // 1200 seconds, both in the Europe/Lisbon zone. streetID 501 is the Baixa zone
                    // that the booking tests open.
                    fromBelnolorPlatform(new org.json.JSONObject("{\"parkingID\":\"" + id + "\",\"providerID\":\"lx-park\",\"streetID\":501,"
                            + "\"licensePlate\":\"AA-00-BB\",\"zoneName\":\"Baixa\",\"amount\":300,\"limit\":0,"
                            + "\"startingDate\":{\"time\":" + (System.currentTimeMillis() / 1000) + ",\"timezone\":\"Europe/Lisbon\"},"
                            + "\"endingDate\":{\"time\":" + (System.currentTimeMillis() / 1000 + 20 * 60) + ",\"timezone\":\"Europe/Lisbon\"}}"));
                } catch (org.json.JSONException e) {
                    // Malformed JSON fails the test instead of yielding an empty parking.
                    throw new AssertionError(e);
                }
            }
        };
    }
}

/*
 * Starts each test from a paid tram-tour booking made with BookActivityJobTest.bookedTramTour,
 * then exercises my trips, active tickets, validation by a scanned code and the activity trip
 * screens. startActivityTrip grants fine location, enables GPS, opens TripsActivity, opens the
 * first scheduled trip, presses start and feeds a code into the validation screen. The Validation
 * holder keeps each screen and the intents that started them, so backToTrips can hand results back
 * one screen at a time. Where a screen binds MyLocationService, a Robolectric-built service is
 * registered for that component so the bind connects. One test clears a static flag by reflection
 * before it starts.
 */
package belnolor.belnolor.explore;

import static belnolor.belnolor.explore.BookActivityJobTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.explore.trip.TripActivity;
import belnolor.belnolor.explore.trip.TripStopsActivity;
import belnolor.belnolor.explore.trip_details_scheduled_trip.Trip_Details_Fragment;
import belnolor.belnolor.home.ActiveTicketsActivity;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.ActivityNavigation_DAL;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.locationservice.MyLocationService;

/** My scheduled trips, active tickets and their validation by QR scan, and going on a booked activity. */
@RunWith(RobolectricTestRunner.class)
public class BookedActivityJobsTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** TripsActivity with the scheduled tab's list. */
    private static RecyclerView scheduled(TripsActivity trips) {
        return trips.findViewById(R.id.scheduledRV);
    }

    /** Validation screen after scanning the given code (the camera's result fed in). */
    private static ValidateTripActivity scan(ValidateTripActivity validate, String code) {
        // The validation screen first starts the barcode scanner; the code goes back in its result
        // under the "value" extra.
        Intent camera = StandIns.nextStarted(validate);
        assertEquals(BarCodeScannerActivity.class.getName(), camera.getComponent().getClassName());
        // RESULT_OK with the code answers the exact intent the scanner was started with.
        shadowOf(validate).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("value", code));
        StandIns.settle();
        return validate;
    }

    /** The screens of a validation started from my trips: trips, the booked activity, validation. */
    private static final class Validation {
        TripsActivity trips;
        /**
         * The starting intents are kept because receiveResult must be given the intent each result
         * answers.
         */
        Intent toDetails, toValidate;
        Trip_Details_Fragment details;
        ValidateTripActivity validate;

        /** Back from validation and from the activity to my trips, each screen handing its result to the one before. */
        void backToTrips() {
            // Each onBackPressed sets that screen's result, which the test passes to the screen
            // before it. Validation's result reaches details before details itself goes back, so
            // details can include it in its own result.
            validate.onBackPressed();
            shadowOf(details).receiveResult(toValidate, shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
            details.onBackPressed();
            shadowOf(trips).receiveResult(toDetails, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            StandIns.settle();
        }
    }

    /** Starts the booked activity from my trips: the location checks pass, and the tickets are validated by scanning. */
    private static Validation startActivityTrip(String code) {
        Application app = ApplicationProvider.getApplicationContext();
        // Without the permission and an enabled GPS provider, the location checks before starting
        // the trip would not pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Validation v = new Validation();
        v.trips = open(TripsActivity.class, new Intent());
        // Row 0 is the only scheduled booking in these tests.
        ExploreTestSupport.row(scheduled(v.trips), 0).performClick();
        v.toDetails = StandIns.nextStarted(v.trips);
        v.details = open(Trip_Details_Fragment.class, v.toDetails);
        v.details.findViewById(R.id.BtnStartTrip).performClick();
        v.toValidate = StandIns.nextStarted(v.details);
        v.validate = scan(open(ValidateTripActivity.class, v.toValidate), code);
        return v;
    }

    @Test
    public void seesTheBookedActivityInMyTrips() {
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        TripsActivity trips = open(TripsActivity.class, new Intent());
        // Exactly the one paid booking is listed.
        assertEquals(1, scheduled(trips).getAdapter().getItemCount());

        ExploreTestSupport.row(scheduled(trips), 0).performClick();
        assertEquals(Trip_Details_Fragment.class.getName(), StandIns.nextStarted(trips).getComponent().getClassName());
    }

    @Test
    public void validatesTheTicketOnBoardAndSeesItActive() {
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        // This code is expected to validate today's booking.
        Validation v = startActivityTrip("BLN-VEH-2801");
        assertEquals(View.VISIBLE, v.validate.findViewById(R.id.successLayout).getVisibility());
        // Walks back through the screens, handing each result on, before active tickets is opened.
        v.backToTrips();

        ActiveTicketsActivity active = open(ActiveTicketsActivity.class, new Intent());
        // The validated ticket is now listed as active.
        assertEquals(1, ((RecyclerView) active.findViewById(R.id.ticketsRV)).getAdapter().getItemCount());
        // The gate layout starts validation again; the same code is accepted a second time.
        active.findViewById(R.id.gateLayout).performClick();
        ValidateTripActivity again = scan(open(ValidateTripActivity.class, StandIns.nextStarted(active)), "BLN-VEH-2801");
        assertEquals(View.VISIBLE, again.findViewById(R.id.successLayout).getVisibility());
    }

    @Test
    public void anotherVehiclesCodeIsRefused() {
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        // A different code shows the error layout with the ticket_not_validated_title text and
        // hides the success layout.
        ValidateTripActivity validate = startActivityTrip("BLN-VEH-4101").validate;
        assertEquals(View.VISIBLE, validate.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(validate.getString(R.string.ticket_not_validated_title),
                ((TextView) validate.findViewById(R.id.errorLayout).findViewById(R.id.errorTitleTV)).getText().toString());
        assertEquals(View.GONE, validate.findViewById(R.id.successLayout).getVisibility());
    }

    @Test
    public void aTicketForTomorrowIsNotValidYet() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The booking is for tomorrow, so even the accepted code gives the error layout today.
        BookActivityJobTest.bookedTramTour(standIns, tomorrow);
        ValidateTripActivity validate = startActivityTrip("BLN-VEH-2801").validate;
        assertEquals(View.VISIBLE, validate.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void goesOnTheActivityFromTheNearestStop() {
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        ValidateTripActivity validate = startActivityTrip("BLN-VEH-2801").validate;
        // OK on a successful validation starts TripActivity.
        validate.findViewById(R.id.okTV).performClick();
        Intent go = StandIns.nextStarted(validate);
        assertEquals(TripActivity.class.getName(), go.getComponent().getClassName());
        // The trip should start at stop position 3; the -1 default would show the extra is absent.
        assertEquals(3, go.getIntExtra(TripActivity.EXTRA_START_AT, -1));

        Application app = ApplicationProvider.getApplicationContext();
        // Registering this service's binder for the component makes a bindService call to
        // MyLocationService connect to this instance.
        MyLocationService service = Robolectric.buildService(MyLocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyLocationService.class), service.onBind(null));
        TripActivity trip = open(TripActivity.class, go);
        // onStops starts the stops list screen.
        trip.onStops();
        Intent stops = StandIns.nextStarted(trip);
        assertEquals(TripStopsActivity.class.getName(), stops.getComponent().getClassName());
        TripStopsActivity list = open(TripStopsActivity.class, stops);
        // The booked activity lists five stops.
        assertEquals(5, ((RecyclerView) list.findViewById(R.id.stopsRV)).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheActivityTripByBackReleasesTheLocationService() throws Exception {
        // The app keeps one navigation per process: one left running by an earlier test would take this trip's place.
        Field running = ActivityNavigation_DAL.class.getDeclaredField("running");
        running.setAccessible(true);
        // The field is static, so it is set with a null target.
        running.set(null, false);
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        ValidateTripActivity validate = startActivityTrip("BLN-VEH-2801").validate;
        validate.findViewById(R.id.okTV).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        MyLocationService service = Robolectric.buildService(MyLocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyLocationService.class), service.onBind(null));
        // Launched from the intent the OK click started.
        ActivityController<TripActivity> trip = StandIns.launch(TripActivity.class, StandIns.nextStarted(validate)).visible();
        StandIns.settle();
        // The first bound connection is the trip screen's link to the location service, kept to be
        // found again among the unbound ones.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        trip.get().onBackPressed();
        // Back alone does not run the lifecycle here; pausing, stopping and destroying reaches the
        // teardown the two assertions check.
        trip.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        // The service must also have left the foreground, not only lost its connection.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void detailsWithNoActiveTicketStaysOnTheScreen() {
        // No booking is made, so there is no active ticket.
        ActiveTicketsActivity active = open(ActiveTicketsActivity.class, new Intent());
        active.findViewById(R.id.detailsLayout).performClick();
        // A null intent means the click started no screen.
        assertNull(StandIns.nextStarted(active));
    }

    @Test
    public void aMonthlyPassValidatedTwentySixDaysAgoIsStillActive() {
        BookActivityJobTest.bookedTramTour(standIns, Calendar.getInstance());
        // Validating first gives the fare a ticket validation whose time can then be moved back.
        startActivityTrip("BLN-VEH-2801").backToTrips();
        SharedPreferences prefs = ApplicationProvider.getApplicationContext()
                .getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE);
        ScheduledActivity_DTO pass = TripPersistence_DAL.getScheduledActivities(prefs, ApplicationProvider.getApplicationContext()).get(0);
        // Duration in seconds: 30 × 86400 = 2,592,000 s, thirty days.
        pass.getFares().get(0).setDuration(30 * 86400); // a 30-day pass
        for (TicketValidation_DTO validation : pass.getFares().get(0).getTicketValidations())
            validation.getTime().setDate(new Date(System.currentTimeMillis() - 26 * 86400000L));
        // Clearing and then scheduling writes the edited pass back as the only stored booking,
        // instead of adding a second one.
        TripPersistence_DAL.clearScheduledActivities(prefs);
        TripPersistence_DAL.scheduleActivity(pass, prefs);

        ActiveTicketsActivity active = open(ActiveTicketsActivity.class, new Intent());
        RecyclerView tickets = active.findViewById(R.id.ticketsRV);
        assertNotNull(tickets.getAdapter());
        assertEquals(1, tickets.getAdapter().getItemCount());
        TextView title = tickets.getChildAt(0).findViewById(R.id.validTitleTV);
        // A title other than the expiry text means the pass is not shown as expired.
        assertNotEquals(active.getString(R.string.expiry_date), title.getText().toString());
    }
}

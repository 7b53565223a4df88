/*
 * Signs a user up and stores a last known location before each test, then drives ExploreActivity
 * through its date picker and checks the near and other activity lists and the details screen.
 * exploreOn opens the picker, sets the given day, confirms and settles, so the lists reflect that
 * date. row takes a laid-out child from one of its lists through ExploreTestSupport.
 * BookActivityJobTest reuses both helpers to reach its checkout. One test changes the backend's
 * data with useBackendWith before any screen is launched, and another enters exploration from
 * RoutesActivity.
 */
package belnolor.belnolor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.details_trip.DetailsTripMoreInfo;
import belnolor.belnolor.explore.details_trip.MainDetailsTrip;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.testing.StandIns;
import belnolor.locationservice.MyLocationService;

/** Browsing activities near the user on a date, and an activity's details. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void signedInAtChiado() {
        // Creating an account with FirebaseAuth also signs that user in, so these tests run as a
        // registered user, not a guest.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("explorer@example.com", "Secret123!");
        Context app = ApplicationProvider.getApplicationContext();
        // Stores the last place as JSON under MyLocationService's keys; commit writes
        // synchronously, so the value is there before any screen launches.
        app.getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7108,\"lng\":-9.1425,\"acc\":10}").commit();
    }

    static ExploreActivity exploreOn(Calendar day) {
        // Launched without visible(), which is enough for the picker dialog and clicks on the
        // lists.
        ExploreActivity explore = StandIns.launch(ExploreActivity.class, new Intent()).get();
        explore.findViewById(R.id.calendarLayout).performClick();
        // The calendar click shows a DatePickerDialog, taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based like the picker's month, so it is passed through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the lists reload for the confirmed date.
        StandIns.settle();
        return explore;
    }

    static View row(ExploreActivity explore, int list, int position) {
        return ExploreTestSupport.row(explore.findViewById(list), position);
    }

    @Test
    public void browsesActivitiesNearMeOnAPickedDate() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ExploreActivity explore = exploreOn(tomorrow);

        RecyclerView near = explore.findViewById(R.id.activitiesRV);
        RecyclerView other = explore.findViewById(R.id.otherActivitiesRV);
        // For tomorrow, two activities are near and one is in the other list.
        assertEquals(2, near.getAdapter().getItemCount());
        assertEquals(1, other.getAdapter().getItemCount());
        // The date label must read two digits, a space, any text, a space and four digits, as in
        // "07 ... 2031".
        assertTrue(((TextView) explore.findViewById(R.id.calendarTV)).getText().toString().matches("\\d\\d .+ \\d{4}"));

        // A hidden unavailable label marks row 0 as bookable.
        assertEquals(View.GONE, row(explore, R.id.activitiesRV, 0).findViewById(R.id.unavailableTV).getVisibility()); // bookable
        row(explore, R.id.activitiesRV, 0).performClick();
        Intent details = StandIns.nextStarted(explore);
        assertEquals(MainDetailsTrip.class.getName(), details.getComponent().getClassName());
        // The picked day travels to details in milliseconds under
        // BookingOptionsActivity.EXTRA_DATE, with 0 if absent.
        long day = details.getLongExtra(BookingOptionsActivity.EXTRA_DATE, 0);
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(day);
        // Only the day of the year is compared, so time of day does not matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void theSameDayNextMonthIsNotShownAsToday() {
        Calendar nextMonth = Calendar.getInstance();
        // The same day of the month, one month on; the label must still be a full formatted date.
        nextMonth.add(Calendar.MONTH, 1);
        ExploreActivity explore = exploreOn(nextMonth);
        assertTrue(((TextView) explore.findViewById(R.id.calendarTV)).getText().toString().matches("\\d\\d .+ \\d{4}"));
    }

    @Test
    public void listsAnActivityWhoseRouteColourHasNoHash() throws Exception {
        // the platform sends the tram tour's route colour as "FFD600"
        standIns.useBackendWith("\"color\": \"#FFD600\"", "\"color\": \"FFD600\"");

        ExploreActivity explore = exploreOn(Calendar.getInstance());
        assertEquals(2, ((RecyclerView) explore.findViewById(R.id.activitiesRV)).getAdapter().getItemCount());
    }

    @Test
    public void showsAnActivitysDetailsMapAndAccessibility() {
        ExploreActivity explore = exploreOn(Calendar.getInstance());
        row(explore, R.id.activitiesRV, 1).performClick();
        MainDetailsTrip details = StandIns.launch(MainDetailsTrip.class, StandIns.nextStarted(explore)).visible().get();
        StandIns.settle();

        // Non-breaking spaces are removed before comparing, since currency formatting may insert
        // them around the amount.
        assertEquals("€8.00", ((TextView) details.findViewById(R.id.priceTV)).getText().toString().replace("\u00a0", ""));
        assertEquals(View.VISIBLE, details.findViewById(R.id.wheelchair).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.unavailableTV).getVisibility());
        GoogleMap map = GmsStandIn.lastMap();
        // One polyline with two points is drawn on the details map.
        assertEquals(1, GmsStandIn.shadowOf(map).getPolylines().size());
        assertEquals(2, GmsStandIn.shadowOf(map).getPolylines().get(0).getPoints().size());

        details.findViewById(R.id.moreInfoTV).performClick();
        // The more-info link starts DetailsTripMoreInfo.
        assertEquals(DetailsTripMoreInfo.class.getName(), StandIns.nextStarted(details).getComponent().getClassName());
    }

    @Test
    public void theExploreListOpensFromARouteToAnActivity() {
        // Both ends are given as JSON with a name and coordinates under RoutesActivity's keys.
        Intent search = new Intent()
                .putExtra(RoutesActivity.FROM_KEY, "{\"name\":\"Cais do Sodré\",\"latitude\":38.7057,\"longitude\":-9.1455}")
                .putExtra(RoutesActivity.TO_KEY, "{\"name\":\"Cacilhas\",\"latitude\":38.687,\"longitude\":-9.148}");
        RoutesActivity routes = StandIns.launch(RoutesActivity.class, search).get();
        StandIns.settle();
        // The explore entry is shown on the routes screen once its search has settled.
        assertEquals(View.VISIBLE, routes.findViewById(R.id.exploreLayout).getVisibility());
        routes.findViewById(R.id.exploreLayout).performClick();
        ExploreActivity explore = StandIns.launch(ExploreActivity.class, StandIns.nextStarted(routes)).get();
        explore.findViewById(R.id.calendarLayout).performClick(); // today
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle();
        // Any activity at all is enough here.
        assertTrue(((RecyclerView) explore.findViewById(R.id.activitiesRV)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void opensWithTheActivitiesNearTheLastKnownPlace() {
        // No date is picked; the list must fill from the place stored in the @Before method.
        ExploreActivity explore = StandIns.launch(ExploreActivity.class, new Intent()).get();
        StandIns.settle();
        RecyclerView near = explore.findViewById(R.id.activitiesRV);
        assertNotNull(near.getAdapter());
        assertTrue(near.getAdapter().getItemCount() > 0);
    }
}

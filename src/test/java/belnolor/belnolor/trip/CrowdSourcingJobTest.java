/*
 * Tests community reports and ride feedback on a trip set up by LiveTripJobTest.followedTrip,
 * which fills a one-element Route_DTO array so the test can read or change the route's user trip
 * id. reportDriver walks from the live trip to the driver rating, and firstRideIssueToggled walks
 * into the feedback options. Because each screen is launched on its own, both helpers hand the
 * inner screen's result back to its caller with shadowOf(...).receiveResult. The feedback tests
 * then read the last event stored for the trip in standIns.backend to see what was sent.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingMainActivity;
import belnolor.belnolor.home.trip.crowdSourcing.DriverActivity;
import belnolor.belnolor.home.trip.crowdSourcing.FeedbackChooseLegActivity;
import belnolor.belnolor.home.trip.crowdSourcing.FeedbackOptionsActivity;
import belnolor.belnolor.home.trip.crowdSourcing.OnBoardCrowdSourcingActivity;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;

/** A community report about the driver, sent from the live trip. */
@RunWith(RobolectricTestRunner.class)
public class CrowdSourcingJobTest {
    /**
     * Unlike CoachBookingJobTest, the backend field of this rule is read directly to inspect the
     * stored trip.
     */
    @Rule
    public StandIns standIns = new StandIns();

    /** Live trip → community (first time: the explanation, then the reports) → driver report, rated 4. */
    private CrowdSourcingMainActivity reportDriver(boolean knownTrip) throws Exception {
        // A one-element array works as an out-parameter: followedTrip stores the followed route in
        // slot 0.
        Route_DTO[] route = new Route_DTO[1];
        TripActivity trip = LiveTripJobTest.followedTrip(route);
        // For the unknown-trip case, the trip id is replaced with one the test expects the
        // platform not to recognise, before any report is made.
        if (!knownTrip) route[0].setUserTripId(999999);
        RecyclerView options = trip.findViewById(R.id.optionsRV);
        // Plain ints passed to measure() are read as MeasureSpecs whose mode bits are zero, that
        // is UNSPECIFIED with sizes 1080 and 1920. The layout that follows creates the view
        // holders, so position 1 is not null.
        options.measure(1080, 1920);
        options.layout(0, 0, 1080, 1920);
        // Position 1 of the trip options is the community entry, which the first time shows the
        // explanation screen.
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent onBoard = StandIns.nextStarted(trip);
        assertEquals(OnBoardCrowdSourcingActivity.class.getName(), onBoard.getComponent().getClassName());

        OnBoardCrowdSourcingActivity explanation = StandIns.launch(OnBoardCrowdSourcingActivity.class, onBoard).get();
        explanation.findViewById(R.id.beginTV).performClick();
        // Begin on the explanation leads to the reports grid. Grid position 1 is the driver
        // report, which must start DriverActivity.
        CrowdSourcingMainActivity reports = StandIns.launch(CrowdSourcingMainActivity.class, StandIns.nextStarted(explanation)).get();
        GridView grid = reports.findViewById(R.id.gridView);
        grid.performItemClick(null, 1, 1);
        Intent driverIntent = StandIns.nextStarted(reports);
        assertEquals(DriverActivity.class.getName(), driverIntent.getComponent().getClassName());

        DriverActivity driver = StandIns.launch(DriverActivity.class, driverIntent).get();
        ((RatingBar) driver.findViewById(R.id.rating)).setRating(4);
        driver.findViewById(R.id.submitTV).performClick();
        // The driver screen's result intent is delivered to the reports screen as if
        // DriverActivity had returned RESULT_OK. Settling lets the send finish before the toast
        // and finishing state are read.
        shadowOf(reports).receiveResult(driverIntent, Activity.RESULT_OK, shadowOf(driver).getResultIntent());
        StandIns.settle();
        return reports;
    }

    @Test
    public void driverReportIsSentForTheTrip() throws Exception {
        CrowdSourcingMainActivity reports = reportDriver(true);
        // A report that was sent closes the reports screen. The unknown-trip test below expects
        // the screen to stay open with the not-sent toast instead.
        assertTrue(reports.isFinishing());
        assertEquals(reports.getString(R.string.crowd_report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportAboutAnUnknownTripIsNotSent() throws Exception {
        CrowdSourcingMainActivity reports = reportDriver(false);
        assertFalse(reports.isFinishing());
        assertEquals(reports.getString(R.string.crowd_report_not_sent), ShadowToast.getTextOfLatestToast());
    }

    /** On the trip's feedback: the first ride's options screen, the issue at the given place ticked or unticked, saved. */
    private static void firstRideIssueToggled(FeedbackChooseLegActivity legs, int issue) {
        RecyclerView rides = legs.findViewById(R.id.linesRV);
        rides.measure(1080, 1920);
        rides.layout(0, 0, 1080, 1920);
        rides.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivityForResult gives the intent the legs screen started for a result,
        // so the result delivered at the end of this helper is matched to that request.
        ShadowActivity.IntentForResult asked = shadowOf(legs).getNextStartedActivityForResult();
        FeedbackOptionsActivity options = StandIns.launch(FeedbackOptionsActivity.class, asked.intent).get();
        RecyclerView issues = options.findViewById(R.id.optionsFeedbackRV);
        issues.measure(1080, 1920);
        issues.layout(0, 0, 1080, 1920);
        // The issue at this adapter position is toggled, so calling the helper twice with the same
        // position unticks it.
        issues.findViewHolderForAdapterPosition(issue).itemView.performClick();
        options.findViewById(R.id.saveLayout).performClick();
        shadowOf(legs).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        StandIns.settle();
    }

    @Test
    public void withdrawnRideFeedbackIsNotSent() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        LiveTripJobTest.followedTrip(route);
        FeedbackChooseLegActivity legs = StandIns.launch(FeedbackChooseLegActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), FeedbackChooseLegActivity.class)
                        .putExtra("feedbackIcon", 4).putExtra("hasArrived", true)).get();
        // The first call ticks issue 0 on the first ride.
        firstRideIssueToggled(legs, 0);
        firstRideIssueToggled(legs, 0); // reopened and unticked: nothing left for that ride
        legs.findViewById(R.id.submitLayout).performClick();
        StandIns.settle();
        assertTrue(legs.isFinishing());
        // The trip is read from the backend by the signed-in user's uid and the route's user trip
        // id. Its last event is the feedback just submitted.
        JSONArray events = new JSONObject(standIns.backend.trip(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                String.valueOf(route[0].getUserTripId()))).getJSONArray("events");
        JSONObject feedback = events.getJSONObject(events.length() - 1);
        // The feedbackIcon extra of 4 is expected back as the rating, and an empty legs array
        // shows the untoggled ride was left out entirely.
        assertEquals(4, feedback.getInt("rating"));
        assertEquals(0, feedback.getJSONArray("legs").length());
    }

    /** The driver's behaviour ticked for the ride reaches the platform as DRIVER, the code of the driver report. */
    @Test
    public void driverBehaviourIsSentByItsIssueCode() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        LiveTripJobTest.followedTrip(route);
        FeedbackChooseLegActivity legs = StandIns.launch(FeedbackChooseLegActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), FeedbackChooseLegActivity.class)
                        .putExtra("feedbackIcon", 2).putExtra("hasArrived", true)).get();
        // Here the driver's behaviour is ticked at issue position 10.
        firstRideIssueToggled(legs, 10); // the driver's behaviour
        legs.findViewById(R.id.submitLayout).performClick();
        StandIns.settle();
        JSONArray events = new JSONObject(standIns.backend.trip(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                String.valueOf(route[0].getUserTripId()))).getJSONArray("events");
        // The last event's first leg entry should carry the issue code "DRIVER".
        JSONObject ride = events.getJSONObject(events.length() - 1).getJSONArray("legs").getJSONObject(0);
        assertEquals("DRIVER", ride.getJSONArray("issues").getString(0));
    }
}

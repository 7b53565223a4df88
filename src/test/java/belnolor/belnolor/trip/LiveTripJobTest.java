package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.Consumer;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.locationservice.MyLocationService;

/** Follow a planned route live, then end the trip. */
@RunWith(RobolectricTestRunner.class)
public class LiveTripJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The first route the platform plans from Cais do Sodré to Saldanha, as the route screens keep it. */
    static Route_DTO plannedRoute(String uid) throws Exception {
        return plannedRoute(uid, 1);
    }

    /** The same route planned for the given number of adults: each ride priced with a fare a passenger. */
    static Route_DTO plannedRoute(String uid, int passengers) throws Exception {
        return plannedRoute(uid, passengers, "38.7346,-9.145");
    }

    /** The same route to the given destination ("lat,lng"), walking on from Saldanha when it lies beyond. */
    static Route_DTO plannedRoute(String uid, int passengers, String destination) throws Exception {
        return plannedRoute(uid, passengers, destination, json -> { });
    }

    /** The same route as the platform might send it otherwise: the given change made to its JSON first. */
    static Route_DTO plannedRoute(String uid, int passengers, String destination, Consumer<JSONObject> sent) throws Exception {
        JSONArray ages = new JSONArray();
        for (int i = 0; i < passengers; i++) ages.put(30);
        JSONObject body = new JSONObject().put("origin", new JSONObject().put("coordinates", "38.7058,-9.1446"))
                .put("destination", new JSONObject().put("coordinates", destination)).put("passengers", ages);
        JSONObject reply = CheckoutJobTest.post(uid, "/routes", body);
        JSONObject json = reply.getJSONArray("routes").getJSONObject(0);
        sent.accept(json);
        Route_DTO route = new Route_DTO() {{
            fromBelnolorPlatform(json);
        }};
        RouteViewModel.getInstance().setRoute(route);
        RouteViewModel.getInstance().setReturnRoute(null); // a one-way option, as the routes screen keeps it
        return route;
    }

    /** The app's own location service, handed out when the trip screen binds to it. */
    static void locationServiceBound() {
        Application app = ApplicationProvider.getApplicationContext();
        MyLocationService service = Robolectric.setupService(MyLocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyLocationService.class), service.onBind(null));
    }

    /** The trip screen following the planned route, as the route details start it. */
    static TripActivity followedTrip(Route_DTO[] planned) throws Exception {
        return followedTrip(planned, "38.7346,-9.145");
    }

    static TripActivity followedTrip(Route_DTO[] planned, String destination) throws Exception {
        return followedTrip(planned, destination, json -> { });
    }

    static TripActivity followedTrip(Route_DTO[] planned, String destination, Consumer<JSONObject> sent) throws Exception {
        // The app keeps one navigation per process: one left running by an earlier test would take this trip's place.
        Field running = TripNavigation_DAL.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("walker" + System.nanoTime() + "@example.com", "secret123");
        StandIns.settle();
        locationServiceBound();
        Route_DTO route = plannedRoute(FirebaseAuth.getInstance().getCurrentUser().getUid(), 1, destination, sent);
        planned[0] = route;
        // What the route details' "follow" does before it opens the trip.
        new TripAudit_WS().sendTripDirectionsStarted(FirebaseAuth.getInstance().getCurrentUser().getUid(), route, "pt",
                ApplicationProvider.getApplicationContext(), new TripAudit_WS.AuditListener() {
                    @Override
                    public void tripRegistered(TripAudit_WS.NewTripDetails details, String direction) {
                        route.setUserTripId(details.getTripId());
                    }

                    @Override
                    public void tripNotRegistered(String direction) {
                    }
                });
        StandIns.settle();
        assertTrue(route.getUserTripId() > 0);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TripActivity.class)
                .putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_FOLLOW)
                .putExtra(TripDetailsActivity.EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
        TripActivity trip = StandIns.launch(TripActivity.class, intent).visible().get();
        StandIns.settle();
        return trip;
    }

    @Test
    public void followedTripShowsAWaitAndARideTabPerTransitLeg() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        TripActivity trip = followedTrip(route);
        TabLayout tabs = trip.findViewById(R.id.tabLayout);
        assertTrue(route[0].getTransitLegs().size() > 0);
        assertEquals(route[0].getLegs().size() + route[0].getTransitLegs().size(), tabs.getTabCount());
        // the ride passes Rossio, whose station works the data file's alert names
        assertEquals(View.VISIBLE, trip.findViewById(R.id.alertBadgeIV).getVisibility());
    }

    @Test
    public void endingTheTripGoesBackHome() throws Exception {
        TripActivity trip = followedTrip(new Route_DTO[1]);
        trip.findViewById(R.id.endTripTV).performClick();
        StandIns.settle();
        DialogFragment dialog = (DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("endTripDialog");
        assertNotNull(dialog);
        dialog.getDialog().findViewById(R.id.endTripBtn).performClick();
        StandIns.settle();
        assertTrue(trip.isFinishing());
        assertEquals(MainActivity.class.getName(), StandIns.nextStarted(trip).getComponent().getClassName());
        assertNull(RouteViewModel.getInstance().getRoute());
    }

    /** The trip screen paused, stopped and destroyed by the system, its trip not ended. */
    private static void destroyedWithoutEnding(TripActivity trip) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(trip);
        system.callActivityOnStop(trip);
        system.callActivityOnDestroy(trip);
    }

    @Test
    public void aTripScreenDestroyedWithoutEndingReleasesTheLocationService() throws Exception {
        TripActivity trip = followedTrip(new Route_DTO[1]);
        Application app = ApplicationProvider.getApplicationContext();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        destroyedWithoutEnding(trip);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /** Once the trip screen is gone, none of its own work is left queued on the main thread. */
    @Test
    public void aDestroyedTripScreenStopsUpdatingTheStepDistance() throws Exception {
        TripActivity trip = followedTrip(new Route_DTO[1]);
        destroyedWithoutEnding(trip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            assertFalse(String.valueOf(m.getCallback()), m.getCallback() != null && m.getCallback().getClass().getName().startsWith(TripActivity.class.getName()));
    }

    /** A route that starts on board, its ride timed live: the ride's wait is the first tab, and it stays open while the walk after the ride is under way. */
    @Test
    public void realtimeRefreshWhileTheFirstWaitTabIsOpenAfterTheRide() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        TripActivity trip = followedTrip(route, "38.7370,-9.145", json -> {
            try {
                JSONArray legs = json.getJSONArray("legs");
                legs.remove(0);
                JSONObject departure = legs.getJSONObject(0).getJSONArray("transitDetails").getJSONObject(0).getJSONObject("departureTime");
                departure.put("realtime", departure.getInt("time"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        RouteLeg_DTO ride = route[0].getLegs().get(0), walk = route[0].getLegs().get(1);
        offTheRideHalfwayAlongTheWalk(ride, walk);
        TabLayout tabs = trip.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandIns.settle();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(trip.isFinishing());
    }

    /** Ending the trip keeps it among the past trips with each leg's drawn shape, and drops its own topics only: those of a trip scheduled with another operator stay. */
    @Test
    public void endingTheTripArchivesItsShapesAndKeepsAnotherTripsTopics() throws Exception {
        SharedPreferences topics = ApplicationProvider.getApplicationContext().getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE);
        topics.edit().putStringSet(TripPersistence_DAL.TOPICS_SUBSCRIBED, new HashSet<>(Collections.singleton("scheduled_trip_dev_999"))).commit();
        Route_DTO[] route = new Route_DTO[1];
        TripActivity trip = followedTrip(route);
        // What the route details do before they open the trip.
        TripPersistence_DAL.subscribeRouteTopics(route[0], topics, trip, false);
        trip.findViewById(R.id.endTripTV).performClick();
        StandIns.settle();
        ((DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("endTripDialog")).getDialog().findViewById(R.id.endTripBtn).performClick();
        StandIns.settle();
        SavedRoute_DTO archived = TripPersistence_DAL.getArchivedTrips(ApplicationProvider.getApplicationContext()
                .getSharedPreferences(TripPersistence_DAL.ARCHIVED_TRIP_PREFS, Context.MODE_PRIVATE)).get(0);
        assertEquals(route[0].getLegs().size(), archived.getShapes().size());
        assertEquals(route[0].getLegs().get(0).getPolyline().getEncodedText(), archived.getShapes().get(0).getShape().getEncodedText());
        assertEquals(Collections.singleton("scheduled_trip_dev_999"), topics.getStringSet(TripPersistence_DAL.TOPICS_SUBSCRIBED, null));
    }

    /** Ending a bought trip before the ride: its unused ticket is offered back as credit. */
    @Test
    public void endingABoughtTripEarlyOffersItsUnusedTicketAsCredit() throws Exception {
        TripActivity trip = GateJobTest.boughtTrip(RouteTicketJobTest.boughtRoute(standIns));
        trip.findViewById(R.id.endTripTV).performClick();
        StandIns.settle();
        Dialog dialog = ((DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("endTripDialog")).getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.creditsLayout).getVisibility());
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.ticketsCreditRV)).getAdapter().getItemCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.noCreditsLayout).getVisibility());
    }

    /** Location fixes at the ride's two stops, through the location service the trip asked to start. */
    private static void rideTaken(Route_DTO route) {
        RouteLeg_DTO ride = route.getTransitLegs().get(0);
        fixesAt(ride.getFrom(), ride.getTo());
    }

    /** Location fixes at the given places, through the location service the trip asked to start. */
    private static void fixesAt(PickLatLng... places) {
        Application app = ApplicationProvider.getApplicationContext();
        Robolectric.buildService(MyLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (PickLatLng at : places) {
            Location fix = new Location("fused");
            fix.setLatitude(at.getLatitude());
            fix.setLongitude(at.getLongitude());
            fix.setAccuracy(10f);
            GmsStandIn.deliverLocation(fix);
            StandIns.settle();
        }
    }

    /** Fixes at the ride's first two stops, then halfway along the walk after it. */
    private static void offTheRideHalfwayAlongTheWalk(RouteLeg_DTO ride, RouteLeg_DTO walk) {
        fixesAt(ride.getFrom(), ride.getRecommendedTransitDetails().getUsedStops().get(1).getLocation(),
                new PickLatLng((walk.getFrom().getLatitude() + walk.getTo().getLatitude()) / 2, (walk.getFrom().getLongitude() + walk.getTo().getLongitude()) / 2));
    }

    /** Off the ride past its first stop, the next fix is halfway along the walk after it: the compass turns the map back there. */
    @Test
    public void compassOnTheWalkAfterTheRideStaysOnThatWalk() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        TripActivity trip = followedTrip(route, "38.7370,-9.145"); // some 270 m on foot beyond Saldanha
        RouteLeg_DTO ride = route[0].getLegs().get(1), walk = route[0].getLegs().get(2);
        offTheRideHalfwayAlongTheWalk(ride, walk);
        trip.findViewById(R.id.compassIV).performClick();
        StandIns.settle();
        assertEquals(3, ((TabLayout) trip.findViewById(R.id.tabLayout)).getSelectedTabPosition()); // the walk's only tab
    }

    /** Arrival → the end-of-trip sheet → "good" → finish: the rating reaches the platform for the trip. */
    @Test
    public void ratingTheArrivedTripSendsTheFeedback() throws Exception {
        Route_DTO[] route = new Route_DTO[1];
        followedTrip(route);
        rideTaken(route[0]);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.goodIV).performClick();
        sheet.findViewById(R.id.buttonFinishTrip).performClick();
        StandIns.settle();
        JSONArray events = new JSONObject(standIns.backend.trip(FirebaseAuth.getInstance().getCurrentUser().getUid(), String.valueOf(route[0].getUserTripId()))).getJSONArray("events");
        assertEquals(4, events.getJSONObject(events.length() - 1).getInt("rating"));
        assertFalse(sheet.isShowing());
    }
}

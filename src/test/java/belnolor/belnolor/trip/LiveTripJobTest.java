package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.locationservice.MyLocationService;

/** Jobs 25 and 27: follow a planned route live, then end the trip. */
@RunWith(RobolectricTestRunner.class)
public class LiveTripJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The first route the platform plans from Cais do Sodré to Saldanha, as the route screens keep it. */
    static Route_DTO plannedRoute(String uid) throws Exception {
        JSONObject body = new JSONObject().put("origin", new JSONObject().put("coordinates", "38.7058,-9.1446"))
                .put("destination", new JSONObject().put("coordinates", "38.7346,-9.145"));
        JSONObject reply = CheckoutJobTest.post(uid, "/routes", body);
        JSONObject json = reply.getJSONArray("routes").getJSONObject(0);
        Route_DTO route = new Route_DTO() {{
            fromBelnolorPlatform(json);
        }};
        RouteViewModel.getInstance().setRoute(route);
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
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("walker" + System.nanoTime() + "@example.com", "secret123");
        StandIns.settle();
        locationServiceBound();
        Route_DTO route = plannedRoute(FirebaseAuth.getInstance().getCurrentUser().getUid());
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
        TripActivity trip = StandIns.launch(TripActivity.class, intent).get();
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
}

/*
 * Exercises the home map around a signed-in user at Cais do Sodré: which stop markers appear, the
 * departures sheet of a tapped stop, and saving stops, plus an encode and decode round trip of a
 * vehicle DTO. homeAtCaisDoSodre is the shared entry point, and the other home tests use it along
 * with find and started. openStop clicks a marker on the last map GmsStandIn recorded and returns
 * the StopsBottomSheet found in the fragment tree.
 */
package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.home.nearbyStops.StopsBottomSheet;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.testing.gms.ShadowGoogleMap;
import belnolor.locationservice.MyLocationService;

/** The home map around the user, a stop's next departures, saved stops. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** A signed-in user standing at Cais do Sodré with location allowed, on the home screen. */
    static MainActivity homeAtCaisDoSodre() {
        return homeAtCaisDoSodre(true);
    }

    /**
     * Signs in, grants fine and coarse location only when locationAllowed is true, stores a last
     * location at 38.7057, -9.1455 stamped with the current time, launches MainActivity and
     * settles with 3000 ms given.
     */
    static MainActivity homeAtCaisDoSodre(boolean locationAllowed) {
        Application app = ApplicationProvider.getApplicationContext();
        StartJobTest.signedIn(true);
        if (locationAllowed)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app.getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7057,\"lng\":-9.1455,\"acc\":10,\"time\":"
                        + System.currentTimeMillis() + ",\"provider\":\"fused\"}").commit();
        MainActivity main = StandIns.launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StandIns.settle(Duration.ofMillis(3000));
        return main;
    }

    /**
     * Titles of every marker on the most recent map, in marker order; a marker with no title adds
     * null.
     */
    static List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker m : GmsStandIn.shadowOf(GmsStandIn.lastMap()).getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /**
     * Depth-first through each fragment and then its child fragment manager, returning the first
     * instance of type or null, so fragments nested inside other fragments are found too.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The last activity of that type that the given one started, or null. */
    static Intent started(android.app.Activity from, Class<?> type) {
        // Calls nextStarted until it returns null and keeps the last intent whose component names
        // type; intents without a component are skipped.
        Intent found = null;
        for (Intent i = StandIns.nextStarted(from); i != null; i = StandIns.nextStarted(from))
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found = i;
        return found;
    }

    /** Taps the stop's marker on the home map and waits for its departures. */
    static StopsBottomSheet openStop(MainActivity main, String name) {
        ShadowGoogleMap map = GmsStandIn.shadowOf(GmsStandIn.lastMap());
        Marker stop = null;
        // If several markers share the name, the last one wins; the assertion fails when none is
        // found or when clickMarker returns false.
        for (Marker m : map.getMarkers()) if (name.equals(m.getTitle())) stop = m;
        assertTrue(name + " is not on the map", stop != null && map.clickMarker(stop));
        StandIns.settle();
        return find(main.getSupportFragmentManager(), StopsBottomSheet.class);
    }

    @Test
    public void homeMapShowsTheStopsAroundTheUser() {
        homeAtCaisDoSodre();
        List<String> titles = markerTitles();
        assertTrue(titles.toString(), titles.contains("Cais do Sodré"));
        // Saldanha is expected to lie outside the area fetched around the user.
        assertTrue(titles.toString(), !titles.contains("Saldanha"));
    }

    @Test
    public void withoutLocationPermissionNoStopsAreFetched() {
        homeAtCaisDoSodre(false);
        // Without the permissions no stops are fetched, so Cais do Sodré gets no marker.
        assertTrue(markerTitles().toString(), !markerTitles().contains("Cais do Sodré"));
    }

    @Test
    public void tappedStopShowsItsNextDepartures() {
        MainActivity main = homeAtCaisDoSodre();
        View sheet = openStop(main, "Chiado").requireView();
        assertEquals("Chiado", ((TextView) sheet.findViewById(R.id.stopNameTV)).getText().toString());
        RecyclerView departures = sheet.findViewById(R.id.stopsRV);
        assertTrue(departures.getAdapter().getItemCount() > 0);
        // Trams on their way are drawn where they are: markers away from the stop and the user.
        int vehicles = 0;
        // Vehicle markers are the untitled ones; markers at 38.7108, the latitude the explore
        // tests give Chiado, and at 38.7057, the user's stored latitude, are left out.
        for (Marker m : GmsStandIn.shadowOf(GmsStandIn.lastMap()).getMarkers()) {
            double lat = m.getPosition().latitude;
            if (m.getTitle() == null && lat != 38.7108 && lat != 38.7057) vehicles++;
        }
        assertTrue(vehicles > 0);
    }

    @Test
    public void savedStopIsListedInSavedStops() {
        MainActivity main = homeAtCaisDoSodre();
        View sheet = openStop(main, "Chiado").requireView();
        // The first sheet is closed by its endIV X and the second by back, so both ways of closing
        // come before the two saved stops are counted.
        sheet.findViewById(R.id.saveStopBtn).performClick();
        StandIns.settle();
        main.findViewById(R.id.endIV).performClick(); // closed by its X
        StandIns.settle();
        sheet = openStop(main, "Cais do Sodré").requireView();
        assertEquals("Cais do Sodré", ((TextView) sheet.findViewById(R.id.stopNameTV)).getText().toString());
        sheet.findViewById(R.id.saveStopBtn).performClick();
        StandIns.settle();
        main.onBackPressed(); // closed by the back key
        StandIns.settle();
        SavedStopsActivity saved = StandIns.launch(SavedStopsActivity.class, new Intent(main, SavedStopsActivity.class)).get();
        StandIns.settle();
        RecyclerView list = saved.findViewById(R.id.stopsRV);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void encodedVehicleKeepsItsNextTrips() throws Exception {
        // nextTimes goes through getJSONObject and decode; List.equals compares the two trip lists
        // element by element with each trip's equals.
        VehicleByRoute_DTO vehicle = new VehicleByRoute_DTO();
        vehicle.fromBelnolorPlatform(new JSONObject("{\"nextTimes\": [{\"time\": 1700000000, \"timezone\": \"Europe/Lisbon\"}]}"));
        VehicleByRoute_DTO back = new VehicleByRoute_DTO();
        back.decode(new JSONObject(vehicle.getJSONObject().toString()));
        assertEquals(vehicle.getNextTrips(), back.getNextTrips());
    }
}

package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.Utils;
import belnolor.locationservice.MyLocationService;

/** Location updates: the home screen's start request runs MyLocationService, whose fixes reach the app. */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesJobTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void fusedFixReachesTheAppAsLastLocationAndBroadcast() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PickPlaceFragment place = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
        place.startLocationService(new Intent(app, MyLocationService.class), null, app, "10000", "5000", false);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records startService, so the test creates the service from the recorded
        // intent and delivers start id 1 itself.
        Robolectric.buildService(MyLocationService.class, started).create().startCommand(0, 1);

        Location fix = new Location("fused");
        fix.setLatitude(38.7139);
        fix.setLongitude(-9.1394);
        // An accuracy of 12 is fine enough for the accurate getLastLocation(app, true) read below.
        // In CommonRulesTest, a stored accuracy of 120 is rejected by that same call.
        fix.setAccuracy(12f);
        GmsStandIn.deliverLocation(fix);
        StandIns.settle();

        MyLocation last = Utils.getLastLocation(app, true);
        assertEquals(38.7139, last.getLatitude(), 1e-6);
        assertEquals(-9.1394, last.getLongitude(), 1e-6);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The broadcast must carry the fix's latitude in its "lat" extra. The default of 0 makes a
        // missing extra fail the match.
        assertTrue(sent.stream().anyMatch(i -> "action-new-location".equals(i.getAction())
                && i.getDoubleExtra("lat", 0) == 38.7139));
    }
}

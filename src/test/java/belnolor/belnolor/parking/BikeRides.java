/*
 * Helper steps shared by the bike tests, all static on a class with a private constructor.
 * riderAt() comes first in a test: it clears the instance Micromobility_Info_WS keeps, signs a
 * rider in, grants both location permissions and stores a last known location. The other helpers
 * act on screens the tests launch: they tap map markers, list rows or views, read the unlock
 * dialog, and ask the back-end for active rides. Most steps end with StandIns.settle() so that
 * whatever the tap or call started has run before the caller asserts.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.BikeInfoActivity;
import belnolor.belnolor.home.Micromobility.BikesActivity;
import belnolor.belnolor.home.Micromobility.GetActiveMicromolityListener;
import belnolor.belnolor.home.Micromobility.Micromobility_Info_WS;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GmsStandIn;
import belnolor.belnolor.testing.gms.ShadowGoogleMap;
import belnolor.locationservice.MyLocationService;

/** The steps the shared-bike tests share: a rider somewhere, the stations map, a bike's screen. */
final class BikeRides {
    private BikeRides() {
    }

    /**
     * The application of the current test; a new one replaces it in each test, which is why the
     * kept instance has to be cleared.
     */
    private static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** A signed-in rider with location allowed, standing at (lat, lng). */
    static void riderAt(double lat, double lng) {
        // Cleared before anything calls getInstance, or the instance would still hold an earlier
        // test's Context.
        forgetEarlierTests();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret123");
        StandIns.settle();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        standAt(lat, lng);
    }

    /**
     * Micromobility_Info_WS keeps its first instance, with the Context it was made with, for the life of the process:
     * each test's application starts without one, as an app process would.
     */
    private static void forgetEarlierTests() {
        try {
            Field instance = Micromobility_Info_WS.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null; setting it to null makes the next
            // getInstance build a fresh instance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of letting it run against
            // a stale instance.
            throw new AssertionError(e);
        }
    }

    static void standAt(double lat, double lng) {
        // Written in the JSON shape MyLocationService stores: lat, lng, an accuracy of 10, the
        // current time and a fused provider. commit() writes synchronously, so the next reader
        // sees the new location.
        app().getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"acc\":10,\"time\":"
                        + System.currentTimeMillis() + ",\"provider\":\"fused\"}").commit();
    }

    static void tapMarkerAt(double lat, double lng) {
        ShadowGoogleMap map = GmsStandIn.shadowOf(GmsStandIn.lastMap());
        for (Marker m : map.getMarkers()) {
            LatLng p = m.getPosition();
            // Matched within 1e-6 degrees to absorb floating-point drift, so 38.706 still matches
            // 38.7060000001; the first matching marker is clicked and any later ones are ignored.
            if (p != null && Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6) {
                map.clickMarker(m);
                StandIns.settle();
                return;
            }
        }
        // If no marker lies within tolerance, the test fails with the coordinates it asked for.
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** Lays a list out and taps its first row. */
    static View tapFirstRow(RecyclerView list) {
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls getChildAt(0) would be null; 1000 by 2000 pixels leaves room for at
        // least the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        row.performClick();
        StandIns.settle();
        return row;
    }

    /** Lays a view out and taps its centre as a finger does (on a visible screen), so the tap lands on whatever it shows there. */
    static void tap(View view) {
        // The width is exactly 480 and the height is unspecified, so the view takes the height its
        // content asks for and the centre lands on that content.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // A down event and then an up event 50 ms later at the same point, with the same down
        // time, which the view reads as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandIns.settle();
    }

    /** The bike screen for the first bike of the Cais do Sodré station, as the stations map opens it. */
    static BikeInfoActivity firstBikeAtCaisDoSodre() {
        BikesActivity bikes = StandIns.launch(BikesActivity.class, new Intent(app(), BikesActivity.class)).get();
        // Settled for 2500 ms before the stations' markers are looked up on the last map.
        StandIns.settle(Duration.ofMillis(2500));
        tapMarkerAt(38.706, -9.1435);
        // The marker tap must fill in the station title before the list is used.
        assertEquals("Cais do Sodré", ((TextView) bikes.findViewById(R.id.titleTV)).getText().toString());
        tapFirstRow(bikes.findViewById(R.id.micromobilityRV));
        Intent info = StandIns.nextStarted(bikes);
        assertEquals(BikeInfoActivity.class.getName(), info.getComponent().getClassName());
        return StandIns.launch(BikeInfoActivity.class, info).get();
    }

    static String unlock(BikeInfoActivity info) {
        info.findViewById(R.id.containerBuy).performClick();
        StandIns.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise the text of its msgTV view.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString();
    }

    static EditText firstEditText(View view) {
        // Searches depth-first in child order, so it returns the first EditText in layout order,
        // or null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The signed-in rider's rides not ended, as the back-end reports them. */
    static List<ActiveMicromobility_DTO> activeRides() {
        List<ActiveMicromobility_DTO> rides = new ArrayList<>();
        // The application Context is passed both to getInstance and to the call itself.
        Micromobility_Info_WS.getInstance(app()).getActiveMicromobility(new GetActiveMicromolityListener() {
            @Override
            public void onGetActiveMicromobility(List<ActiveMicromobility_DTO> active) {
                rides.addAll(active);
            }

            @Override
            public void onGetActiveMicromobilityError() {
                // A back-end error fails the test. Rides are only collected in the success
                // callback, so the list is complete only if that reply has arrived by the time
                // settle returns.
                throw new AssertionError("active rides not answered");
            }
        }, app());
        StandIns.settle();
        return rides;
    }
}

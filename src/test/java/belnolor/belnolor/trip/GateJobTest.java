/*
 * Tests the live trip's gate, inspection and QR-ticket actions on a route bought through
 * RouteTicketJobTest.boughtRoute. boughtTrip launches TripActivity with the extras the route
 * details would pass. The gate and inspection tests then feed a scanner result back by hand with
 * receiveResult and check whether the success or the error layout is shown. The QR test instead
 * reads the dialog the ticket button opens.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.BarCodeScannerActivity;

/** Open a station gate, be inspected and show the ticket's QR code with the bought trip's ticket, from the live trip. */
@RunWith(RobolectricTestRunner.class)
public class GateJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** The live trip of the bought route, as the route details start it. */
    static TripActivity boughtTrip(Route_DTO route) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TripActivity.class)
                .putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT)
                .putExtra(TripDetailsActivity.EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
        TripActivity trip = StandIns.launch(TripActivity.class, intent).get();
        StandIns.settle();
        // The intent the trip starts on launch is consumed and ignored, so the next nextStarted
        // call in a test returns the scanner intent.
        StandIns.nextStarted(trip);
        return trip;
    }

    /** Bought trip → live trip → gate button → the gate's code read by the scanner. */
    private TripActivity openGate(boolean ownTicket) throws Exception {
        Route_DTO route = RouteTicketJobTest.boughtRoute(standIns);
        // getLegs() lists every leg, including walks and waits, so the index of the first transit
        // leg in that full list is what keys the tickets map and the forLeg extra.
        int leg = route.getLegs().indexOf(route.getTransitLegs().get(0));
        // For the refused case, that leg's tickets become a single ticket the user does not own.
        if (!ownTicket) route.getLegsTickets().put(leg, Collections.singletonList("999999"));
        TripActivity trip = boughtTrip(route);
        trip.findViewById(R.id.openGateLayout).performClick();
        Intent scanner = StandIns.nextStarted(trip);
        assertEquals(BarCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner result carries the gate code read and the leg it belongs to, and the trip
        // checks this pair against the leg's tickets.
        shadowOf(trip).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("value", "GATE-101").putExtra("forLeg", leg));
        StandIns.settle();
        return trip;
    }

    @Test
    public void gateOpensForTheTicketOfTheLeg() throws Exception {
        TripActivity trip = openGate(true);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.successLayout).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void gateRefusesATicketThatIsNotTheUsers() throws Exception {
        TripActivity trip = openGate(false);
        assertEquals(View.GONE, trip.findViewById(R.id.successLayout).getVisibility());
        assertEquals(View.VISIBLE, trip.findViewById(R.id.errorLayout).getVisibility());
    }

    /** On the ride's tab (walk, wait, ride, walk), the validate button reads the inspector's code and the platform checks the leg's tickets. */
    @Test
    public void inspectionOnTheRideFindsTheTicketValid() throws Exception {
        TripActivity trip = boughtTrip(RouteTicketJobTest.boughtRoute(standIns));
        ((TabLayout) trip.findViewById(R.id.tabLayout)).getTabAt(2).select();
        StandIns.settle();
        trip.findViewById(R.id.validateLayout).performClick();
        Intent scanner = StandIns.nextStarted(trip);
        assertEquals(BarCodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // This result has no forLeg extra, only the inspector's code. The selected ride tab
        // decides which leg's tickets are checked.
        shadowOf(trip).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("value", "INSPECTOR-7"));
        StandIns.settle();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.successLayout).getVisibility());
    }

    /** The ticket button shows the ride's ticket as a QR code fetched fresh from the platform. */
    @Test
    public void ticketQrOfTheRideIsShown() throws Exception {
        TripActivity trip = boughtTrip(RouteTicketJobTest.boughtRoute(standIns));
        trip.findViewById(R.id.validateQRLayout).performClick();
        StandIns.settle();
        Dialog qr = ShadowDialog.getLatestDialog();
        RecyclerView codes = qr.findViewById(R.id.qrCodesRV);
        // A hidden loading bar and a visible list mean the fetch finished. The single item is the
        // QR code for the route's one ride.
        assertEquals(View.GONE, qr.findViewById(R.id.loadingBar).getVisibility());
        assertEquals(View.VISIBLE, codes.getVisibility());
        assertEquals(1, codes.getAdapter().getItemCount());
    }
}

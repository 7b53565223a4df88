package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Base64;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TicketsActivity;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travels.ScheduledTicketActivity;

/** Save a bought ticket to Google Wallet from the ticket screen. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void ticketOpensTheWalletSaveLink() throws Exception {
        Route_DTO route = RouteTicketJobTest.boughtRoute(standIns);
        String agency = route.getTransitLegs().get(0).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName();
        TicketsActivity tickets = StandIns.launch(TicketsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), TicketsActivity.class).putExtra("agency", agency)).get();
        StandIns.settle();
        // the card turns over to its back, and a tap there turns it to its front again
        tickets.findViewById(R.id.containerScrollView).performClick();
        StandIns.settle();
        tickets.findViewById(R.id.containerBackTicket).performClick();
        StandIns.settle();
        assertNull(tickets.findViewById(R.id.containerBackTicket));
        tickets.findViewById(R.id.buttonPAY).performClick();
        StandIns.settle();
        Intent save = StandIns.nextStarted(tickets);
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        assertTrue(save.getDataString().startsWith("https://pay.google.com/gp/v/save/"));
    }

    /** The user closes the ticket screen at once: the user's record arriving after that leaves nothing to show. */
    @Test
    public void ticketScreenClosedBeforeTheUserLoadsIsLeftQuietly() throws Exception {
        Route_DTO route = RouteTicketJobTest.boughtRoute(standIns);
        Firebase_DAL.getInstance().createUser(FirebaseAuth.getInstance().getUid(), new User(), v -> { }); // the record sign-up keeps
        String agency = route.getTransitLegs().get(0).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName();
        ActivityController<TicketsActivity> tickets = StandIns.launch(TicketsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), TicketsActivity.class).putExtra("agency", agency));
        tickets.pause().stop().destroy();
        StandIns.settle();
        assertTrue(tickets.get().isDestroyed());
    }

    /**
     * A trip bought for two shows in My trips with its two passengers and the price paid, opens from there, laid out as
     * shown, at that price and with their tickets (the ride's ticket screen and its QR), and its Wallet button opens the
     * save link of that trip.
     */
    @Test
    public void tripBoughtForTwoOpensFromMyTripsWithTheirTicketsAndSavesThatTrip() throws Exception {
        Route_DTO route = RouteTicketJobTest.boughtRoute(standIns, 2);
        ApplicationProvider.getApplicationContext().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system keeps it on a device
        TripsActivity trips = StandIns.launch(TripsActivity.class, new Intent(ApplicationProvider.getApplicationContext(), TripsActivity.class)).visible().get();
        StandIns.settle();
        pulled(trips.findViewById(R.id.swipeRefreshEmptyLayout));
        RecyclerView scheduled = trips.findViewById(R.id.scheduledRV);
        laidOut(scheduled);
        View row = scheduled.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2 passengers", ((TextView) row.findViewById(R.id.passengersTV)).getText().toString());
        assertEquals("€4.20", ((TextView) row.findViewById(R.id.priceTV)).getText().toString()); // the price paid at the checkout
        row.performClick();
        TripDetailsActivity details = StandIns.launch(TripDetailsActivity.class, StandIns.nextStarted(trips)).visible().get();
        StandIns.settle();
        laidOut(details.getWindow().getDecorView());
        assertEquals("€4.20", ((TextView) details.findViewById(R.id.priceTV)).getText().toString()); // their tickets' prices
        details.findViewById(R.id.TicketIV).performClick();
        ScheduledTicketActivity ticket = StandIns.launch(ScheduledTicketActivity.class, StandIns.nextStarted(details)).visible().get();
        StandIns.settle();
        ticket.findViewById(R.id.qrCodeIV).performClick();
        StandIns.settle();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        RecyclerView codes = qr.findViewById(R.id.qrCodesRV);
        laidOut(codes);
        TextView ticketNo = codes.getChildAt(0).findViewById(R.id.ticketTV);
        assertEquals(2, route.getTickets().size());
        assertTrue(route.getTickets().values().stream().anyMatch(t -> t.getFare().getTicketNo().equals(ticketNo.getText().toString())));
        details.findViewById(R.id.buttonPAY).performClick();
        StandIns.settle();
        String link = StandIns.nextStarted(details).getDataString();
        String pass = new String(Base64.getUrlDecoder().decode(link.substring("https://pay.google.com/gp/v/save/".length())));
        assertTrue(pass, pass.contains("\"tripId\":" + route.getUserTripId() + ","));
    }

    /** The QR of a bought ticket, read as an inspector's reader reads it, gives the price of the ticket in euros. */
    @Test
    public void ticketQrReadsThePriceOfTheTicket() throws Exception {
        Route_DTO route = RouteTicketJobTest.boughtRoute(standIns);
        Firebase_DAL.getInstance().createUser(FirebaseAuth.getInstance().getUid(), new User(), v -> { }); // the profile sign-up leaves
        RouteTransitDetails_DTO ride = route.getTransitLegs().get(0).getRecommendedTransitDetails();
        ride.getFare().setQrCode(null); // a ticket the platform sells without a code of its own: the app writes the code
        String agency = ride.getLine().getAgencies().get(0).getName();
        ScheduledTicketActivity ticket = StandIns.launch(ScheduledTicketActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ScheduledTicketActivity.class)
                .putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()").putExtra("agency", agency)).visible().get(); // as the route's ticket icon opens it
        StandIns.settle();
        ticket.findViewById(R.id.qrCodeIV).performClick();
        StandIns.settle();
        RecyclerView codes = ShadowDialog.getLatestDialog().findViewById(R.id.qrCodesRV);
        laidOut(codes);
        Bitmap code = ((BitmapDrawable) ((ImageView) codes.getChildAt(0).findViewById(R.id.imageIV)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals("?2.10", new JSONObject(read).getString("price")); // €2.10, in the code's Latin-1 text, which has no €
    }

    /** A coach trip reached by a walk to its stop opens from My trips with its boarding page: the coach's stop and its address. */
    @Test
    public void coachTripAfterAWalkShowsWhereToBoard() throws Exception {
        Route_DTO route = LiveTripJobTest.plannedRoute(CheckoutJobTest.signedInWithCard()); // a walk, a ride, a walk
        route.getLegs().get(1).getRecommendedTransitDetails().setLongRoute(true); // the ride is by coach
        TripsActivity trips = StandIns.launch(TripsActivity.class, new Intent(ApplicationProvider.getApplicationContext(), TripsActivity.class)).visible().get();
        StandIns.settle();
        trips.onScheduledTicketsClick(route); // as My trips does for a tapped coach trip
        trips.getSupportFragmentManager().executePendingTransactions();
        StandIns.settle();
        assertEquals("Lisboa Bus Cais do Sodré", ((TextView) trips.findViewById(R.id.agencyTV)).getText().toString());
        assertEquals("Praça Duque da Terceira, 1200-161 Lisboa", ((TextView) trips.findViewById(R.id.addressTV)).getText().toString());
    }

    /** The user pulls the list down: what the layout then calls. */
    private static void pulled(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        StandIns.settle();
    }

    private static void laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        StandIns.settle();
    }
}

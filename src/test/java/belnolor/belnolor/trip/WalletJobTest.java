package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.TicketsActivity;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;

/** Job 28: save a bought ticket to Google Wallet from the ticket screen. */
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
        tickets.findViewById(R.id.buttonPAY).performClick();
        StandIns.settle();
        Intent save = StandIns.nextStarted(tickets);
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        assertTrue(save.getDataString().startsWith("https://pay.google.com/gp/v/save/"));
    }
}

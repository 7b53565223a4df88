/*
 * Buys a planned route's tickets the way a user would, then checks the tickets the route ends up
 * holding. The route is planned into RouteViewModel first. The details screen then sends the user
 * to the checkout, and the checkout starts an authorization step that the test answers by hand.
 * The route returned here is the starting point for the wallet and live-trip tests.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;

/** Buy the tickets of a planned route from its details, paid with a stored card. */
@RunWith(RobolectricTestRunner.class)
public class RouteTicketJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** Route details → buy → checkout with the stored card, which the payer accepts → back to the details. */
    static Route_DTO boughtRoute(StandIns standIns) throws Exception {
        return boughtRoute(standIns, 1);
    }

    /** The same, bought for the given number of passengers. */
    static Route_DTO boughtRoute(StandIns standIns, int passengers) throws Exception {
        String uid = CheckoutJobTest.signedInWithCard();
        LiveTripJobTest.locationServiceBound();
        // Planned before the details open, because the intent below carries only the passenger
        // count, so the route has to be in RouteViewModel already.
        Route_DTO route = LiveTripJobTest.plannedRoute(uid, passengers);
        TripDetailsActivity details = StandIns.launch(TripDetailsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), TripDetailsActivity.class)
                        .putExtra(TripDetailsActivity.EXTRA_PASSENGERS, passengers)).get();
        StandIns.settle();
        details.findViewById(R.id.buyTV).performClick();
        Intent toCheckout = StandIns.nextStarted(details);
        // The buy button must lead to the checkout screen; later steps replay this same intent as
        // the request code for the result.
        assertEquals(ConfirmationActivity.class.getName(), toCheckout.getComponent().getClassName());

        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class, toCheckout).get();
        StandIns.settle();
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        // The checkout starts the authorization screen with a charge token in its extras, and the
        // same token comes back in the result.
        Intent secure = StandIns.nextStarted(checkout);
        String chargeToken = secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY);
        standIns.backend.markPaid(chargeToken);
        shadowOf(checkout).receiveResult(secure, Activity.RESULT_OK,
                new Intent().putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken));
        StandIns.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());

        // The checkout's own result intent is handed back to the details, answering the request
        // they made with toCheckout.
        shadowOf(details).receiveResult(toCheckout, Activity.RESULT_OK, shadowOf(checkout).getResultIntent());
        StandIns.settle();
        return route;
    }

    @Test
    public void paidRouteIsRegisteredWithATicketPerTransitLeg() throws Exception {
        Route_DTO route = boughtRoute(standIns);
        assertFalse(route.getTickets().isEmpty());
        // With one passenger, a route with a single transit leg must hold exactly one ticket. The
        // non-empty check stops a route with no transit legs from passing as zero equals zero.
        assertEquals(route.getTransitLegs().size(), route.getTickets().size());
    }
}

/*
 * Opens the €2.10 bus option for the trip from Cais do Sodré to Marquês de Pombal. It then checks
 * the option's legs and next departures, and that its operator is listed with a link. setUp picks
 * the option and opens its details screen on the window. The test expands every leg that offers
 * "see more", so that the next trips list fills. It then opens the operators screen from the
 * details. RoutesTestSupport.rows joins the chosen texts of each row with " | ", which is the form
 * the assertions match.
 */
package belnolor.belnolor.routes;

import static belnolor.belnolor.routes.RoutesTestSupport.MARQUES;
import static belnolor.belnolor.routes.RoutesTestSupport.assertStarted;
import static belnolor.belnolor.routes.RoutesTestSupport.laidOut;
import static belnolor.belnolor.routes.RoutesTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.OperatorsInfoActivity;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.testing.StandIns;

/** A route option's details, its next departures and its operators. */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailsJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    private TripDetailsActivity details;

    @Before
    public void setUp() {
        RoutesTestSupport.signedInAtCaisDoSodre();
        RoutesActivity routes = RoutesTestSupport.routesTo(MARQUES);
        RecyclerView options = laidOut(routes.findViewById(R.id.routesAllTicketsRV));
        // indexOf gives -1 when no row shows "€2.10", and getChildAt(-1) is then null, so the
        // click fails before any check.
        int bus = rows(options, R.id.priceTotalTV).indexOf("€2.10");
        options.getChildAt(bus).performClick();
        StandIns.settle();
        Intent open = StandIns.nextStarted(routes);
        assertStarted(TripDetailsActivity.class, open);
        // shown on the window: its pagers make their pages only when attached (no splash screen here to redraw)
        details = StandIns.launch(TripDetailsActivity.class, open).visible().get();
        StandIns.settle();
        laidOut(details);
    }

    @Test
    public void busOptionShowsItsStopsNextDeparturesAndOperator() {
        List<String> legs = rows(details.findViewById(R.id.routeRV), R.id.initialStopNameTV, R.id.lastStopNameTV, R.id.nextTrip1TV);
        // A leg from Cais do Sodré to Marquês de Pombal must exist; the text after the second " |
        // " is its next departure and is not checked.
        assertTrue(legs.toString(), legs.stream().anyMatch(leg -> leg.startsWith("Cais do Sodré | Marquês de Pombal | ")));

        RecyclerView legList = laidOut(details.findViewById(R.id.routeRV));
        for (int i = 0; i < legList.getChildCount(); i++) {
            View seeMore = legList.getChildAt(i).findViewById(R.id.seeMoreLayout);
            // Only visible "see more" links are clicked; legs without one are left alone.
            if (seeMore != null && seeMore.getVisibility() == View.VISIBLE) seeMore.performClick();
        }
        StandIns.settle();
        // The expanded legs fill the next trips list, which has to be laid out again before its
        // rows can be read.
        laidOut(details);
        List<String> next = rows(details.findViewById(R.id.nextTripsRV), R.id.lineNameTV, R.id.nextTripTV);
        assertTrue(next.toString(), next.size() >= 1 && next.get(0).startsWith("711 | "));

        details.findViewById(R.id.operatorsTV).performClick();
        Intent operators = StandIns.nextStarted(details);
        assertStarted(OperatorsInfoActivity.class, operators);
        OperatorsInfoActivity info = StandIns.launch(OperatorsInfoActivity.class, operators).get();
        List<String> shown = rows(info.findViewById(R.id.operatorsRV), R.id.operatorTV, R.id.operatorUrlTV);
        // Exactly one operator is listed, in the form "name | link".
        assertEquals("[Lisboa Bus | https://lisboabus.example]", shown.toString());
    }
}

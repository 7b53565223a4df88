/*
 * Checks two ways the route options screen for a trip from Cais do Sodré to Marquês de Pombal is
 * changed. One adds a passenger, which searches again at a price for two. The other turns off
 * buses and remembers that choice in the stored route filters. Each change opens a child screen
 * from the routes screen and fills it in. returnFrom then hands that screen's result back to the
 * routes screen as Android would, and shownOptions reads the rows the new search produced.
 */
package belnolor.belnolor.routes;

import static belnolor.belnolor.routes.RoutesTestSupport.MARQUES;
import static belnolor.belnolor.routes.RoutesTestSupport.assertStarted;
import static belnolor.belnolor.routes.RoutesTestSupport.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.RoutesOptionsActivity;
import belnolor.belnolor.home.routes.passengers.AddPassengerActivity;
import belnolor.belnolor.home.routes.passengers.PassengersActivity;
import belnolor.belnolor.profile.dtos.RouteFilters;
import belnolor.belnolor.testing.StandIns;

/** Who travels, and which ways of travelling, on the route options screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteChoicesJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    private RoutesActivity routes;

    @Before
    public void setUp() {
        RoutesTestSupport.signedInAtCaisDoSodre();
        // Every test starts from the options found for the same trip, so the prices asserted below
        // refer to this search.
        routes = RoutesTestSupport.routesTo(MARQUES);
    }

    /** The price and line of each route option shown, "price line" per row. */
    private List<String> shownOptions() {
        // Only rows attached to the RecyclerView are counted, so an option scrolled out of view is
        // not listed.
        RecyclerView options = laidOut(routes.findViewById(R.id.routesAllTicketsRV));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            // Each row reads like "€2.10 From Cais do Sodré", which is the form the contains
            // checks look for.
            rows.add(((TextView) row.findViewById(R.id.priceTotalTV)).getText() + " " + ((TextView) row.findViewById(R.id.departFromTV)).getText());
        }
        return rows;
    }

    /** Hands the started screen's result back to the routes screen, as Android does when it finishes. */
    private void returnFrom(Activity screen, Intent startedWith, Activity to) {
        // Robolectric does not deliver activity results by itself, so the finished screen's result
        // code and intent are passed on by hand.
        shadowOf(to).receiveResult(startedWith, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandIns.settle();
    }

    @Test
    public void addingAPassengerSearchesAgainPricedForTwo() {
        routes.findViewById(R.id.passengersLayout).performClick();
        Intent open = StandIns.nextStarted(routes);
        assertStarted(PassengersActivity.class, open);
        PassengersActivity passengers = StandIns.launch(PassengersActivity.class, open).get();
        passengers.findViewById(R.id.addPassengerLayout).performClick();
        Intent ask = StandIns.nextStarted(passengers);
        assertStarted(AddPassengerActivity.class, ask);
        AddPassengerActivity age = StandIns.launch(AddPassengerActivity.class, ask).get();
        EditText ageET = age.findViewById(R.id.ageET);
        // Without an age entered, the confirm arrow is hidden, so the text must be set before the
        // click.
        ageET.setText("12");
        age.findViewById(R.id.arrowButton).performClick();
        // The passengers screen gets the new age first; only its own result then goes on to the
        // routes screen.
        returnFrom(age, ask, passengers);
        passengers.findViewById(R.id.doneTV).performClick();
        returnFrom(passengers, open, routes);

        assertEquals("2", ((TextView) routes.findViewById(R.id.passengersTV)).getText().toString());
        // The €2.10 fare for one traveller becomes €4.20 for two, 2 × 2.10.
        assertTrue(shownOptions().toString(), shownOptions().contains("€4.20 From Cais do Sodré"));
    }

    @Test
    public void leavingOutBusesIsRememberedAndFiltersTheOptions() {
        // The bus option is shown before the change, so its absence afterwards comes from the
        // filter.
        assertTrue(shownOptions().toString(), shownOptions().contains("€2.10 From Cais do Sodré"));
        routes.findViewById(R.id.filtersLayout).performClick();
        Intent open = StandIns.nextStarted(routes);
        assertStarted(RoutesOptionsActivity.class, open);
        RoutesOptionsActivity options = StandIns.launch(RoutesOptionsActivity.class, open).get();
        RecyclerView modes = laidOut(options.findViewById(R.id.publicRV));
        // Row 5 of the public modes list is the bus; the label is checked so the switch below
        // flips the right mode.
        assertEquals("Bus", ((TextView) modes.getChildAt(5).findViewById(R.id.descTv)).getText().toString());
        ((CompoundButton) modes.getChildAt(5).findViewById(R.id.optionSwitch)).setChecked(false);
        ((CompoundButton) options.findViewById(R.id.rememberSwitch)).setChecked(true);
        shadowOf(options).clickMenuItem(R.id.action_save);
        StandIns.settle();
        returnFrom(options, open, routes);

        assertFalse(shownOptions().toString(), shownOptions().contains("€2.10 From Cais do Sodré"));
        RouteFilters stored = new RouteFilters();
        // The saved filters are read back from Firebase and decoded into a fresh RouteFilters once
        // the settle has run the read.
        Firebase_DAL.getInstance().getRouteFilters(FirebaseAuth.getInstance().getUid(), stored::decodeDocument);
        StandIns.settle();
        assertFalse(stored.getPublicTransports().contains(RouteFilters.VehicleType.BUS));
        // Subway is still present, so only the bus was taken out and the other modes kept.
        assertTrue(stored.getPublicTransports().contains(RouteFilters.VehicleType.SUBWAY));
    }
}

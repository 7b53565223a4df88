/*
 * Tests choosing a leave or arrive time and adding a return trip on the route options screen.
 * setUp signs the user in and opens RoutesActivity to Marquês with its first search already
 * answered. setTomorrow drives the time dialog in a fixed order: it clicks a row, finds the dialog
 * by its tag, turns its ViewPager to a page, steps one day on and presses set, settling between
 * steps. In these tests, page 1 from the departure row gives an arrival time, and page 0 from the
 * return button adds a way back. Each test then reads the rows of the same ticket list to check
 * the new search.
 */
package belnolor.belnolor.routes;

import static belnolor.belnolor.routes.RoutesTestSupport.MARQUES;
import static belnolor.belnolor.routes.RoutesTestSupport.minutes;
import static belnolor.belnolor.routes.RoutesTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.adapters.GoAndReturnRoutesAdapter;
import belnolor.belnolor.home.routes.routesTime.TimeDialogFragment;
import belnolor.belnolor.testing.StandIns;

/** Choosing when to leave or arrive, and adding a return trip, on the route options screen. */
@RunWith(RobolectricTestRunner.class)
public class RouteTimeJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * A fresh screen is made in setUp for each test, so the two tests share no dialog or list
     * state.
     */
    private RoutesActivity routes;

    @Before
    public void setUp() {
        RoutesTestSupport.signedInAtCaisDoSodre();
        routes = RoutesTestSupport.routesTo(MARQUES);
    }

    /** Opens the time dialog from the given row, turns to a page, moves it one day on and sets it. */
    private void setTomorrow(int row, int page) {
        routes.findViewById(row).performClick();
        StandIns.settle();
        // The tag must match the one the screen shows the dialog with; if it does not, dialog is
        // null and the next line throws.
        TimeDialogFragment dialog = (TimeDialogFragment) routes.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = dialog.getView();
        ViewPager pages = view.findViewById(R.id.viewPager);
        // Passing false turns the page without animation, and the settle after it lets the pager
        // create that page so it has a view.
        pages.setCurrentItem(page, false);
        StandIns.settle();
        View shown = ((FragmentPagerAdapter) pages.getAdapter()).getItem(page).getView();
        // "Next" moves the date one day on, then "set" applies it; the settle that follows lets
        // the repeated search answer before the caller reads the list.
        shown.findViewById(R.id.nextLayout).performClick();
        view.findViewById(R.id.setTV).performClick();
        StandIns.settle();
    }

    @Test
    public void arrivingTomorrowSearchesAgainForThatTime() {
        setTomorrow(R.id.departureLayout, 1);
        String when = ((TextView) routes.findViewById(R.id.departureDateTV)).getText().toString();
        String label = ((TextView) routes.findViewById(R.id.leaveAtTV)).getText().toString();
        // The label is compared in lower case because the screen shows the arrival string lowered.
        assertEquals(routes.getString(R.string.arrival_at).toLowerCase(), label);
        assertTrue(when, when.startsWith(routes.getString(R.string.tomorrow)));
        // A "%" left in the text would mean a format placeholder was not filled.
        assertFalse(when, when.contains("%"));
        // The last five characters are the asked-for time as HH:mm, so "…18:30" gives 18*60+30 =
        // 1110 minutes.
        int by = minutes(when.substring(when.length() - 5));
        List<String> options = rows(routes.findViewById(R.id.routesAllTicketsRV), R.id.timeTV);
        assertFalse(options.isEmpty());
        // floorMod keeps the check right across midnight: asking for 00:20 (20) with an arrival at
        // 23:50 (1430) gives floorMod(20-1430, 1440) = 30, which is within 60.
        for (String option : options) // "HH:mm - HH:mm": each way arrives within the hour before the time asked for
            assertTrue(when + " " + options, Math.floorMod(by - minutes(option.substring(option.length() - 5)), 1440) <= 60);
    }

    @Test
    public void returnTripPairsEachWayOutWithAWayBack() {
        // Page 0 of the dialog opened from the return button sets the way back's day.
        setTomorrow(R.id.returnButton, 0);
        assertEquals(View.VISIBLE, routes.findViewById(R.id.returnLayout).getVisibility());
        RecyclerView list = routes.findViewById(R.id.routesAllTicketsRV);
        // Adding a return swaps the list's adapter, so the go and return columns read below only
        // exist after this.
        assertTrue(list.getAdapter() instanceof GoAndReturnRoutesAdapter);
        List<String> options = rows(list, R.id.priceTotalTV, R.id.goDepartFromTV, R.id.retDepartFromTV);
        // €4.20 is twice the €2.10 single fare seen from Cais do Sodré, and the way back departs
        // from the destination.
        assertTrue(options.toString(), options.contains("€4.20 | From Cais do Sodré | From Marquês de Pombal"));
    }
}

/*
 * Drives the destination search on Robolectric from the home sheet's "where to" screen through to
 * the route options screen. The StandIns rule starts the BackendServer under a file lock before
 * setUp runs, and setUp signs a user in and saves Cais do Sodré as the last known place. Each test
 * then opens the search with StandIns.whereTo and picks a destination, either a recent one or a
 * typed one. It checks that RoutesActivity is the activity started. StandIns.settle follows each
 * step that waits on a reply, so answers from other threads reach the main looper before the next
 * assertion.
 */
package belnolor.belnolor.routes;

import static belnolor.belnolor.routes.RoutesTestSupport.MARQUES;
import static belnolor.belnolor.routes.RoutesTestSupport.assertStarted;
import static belnolor.belnolor.routes.RoutesTestSupport.laidOut;
import static belnolor.belnolor.routes.RoutesTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.WorkerThreadFilter;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.Place_DTO;

/** Searching a route from A to B, from the home sheet's "where to" field. */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void setUp() {
        // whereTo reads its from place through Utils.getLastLocationPlace, so that place must be
        // saved here before any search screen opens.
        RoutesTestSupport.signedInAtCaisDoSodre();
    }

    @Test
    public void recentDestinationGivesRouteOptionsWithLegsTimesAndFares() {
        // The recent is written before the search screen starts, and settle lets the write finish,
        // so the screen's first load of recents already holds Marquês.
        Firebase_DAL.getInstance().addRecent(FirebaseAuth.getInstance().getUid(), "1", MARQUES, v -> { });
        StandIns.settle();
        RoutesSearchActivity search = StandIns.whereTo();
        // Screens are not drawn here, so without this layout the list has no child rows and
        // getChildAt(0) would return null; row 0 is the only recent added.
        RecyclerView recents = laidOut(search.findViewById(R.id.recentRV));
        recents.getChildAt(0).performClick();
        // nextStarted gives null if nothing was started, and assertStarted then fails with a null
        // class name rather than throwing.
        Intent found = StandIns.nextStarted(search);
        assertStarted(RoutesActivity.class, found);

        // The intent is launched exactly as the search screen built it, so RoutesActivity reads
        // the TO_KEY that the search put in.
        RoutesActivity routes = StandIns.launch(RoutesActivity.class, found).get();
        StandIns.settle();
        assertEquals("Marquês de Pombal", ((TextView) routes.findViewById(R.id.toTV)).getText().toString());
        assertEquals(View.VISIBLE, routes.findViewById(R.id.routesLayout).getVisibility());
        List<String> options = rows(routes.findViewById(R.id.routesAllTicketsRV), R.id.priceTotalTV, R.id.departFromTV, R.id.timeTV);
        // Only the start of each row is matched because the time column depends on the clock;
        // passing options.toString() as the message shows every row when nothing matches.
        assertTrue(options.toString(), options.stream().anyMatch(row -> row.startsWith("€2.10 | From Cais do Sodré | ")));
        assertEquals(View.VISIBLE, routes.findViewById(R.id.walkLayout).getVisibility());
    }

    @Test
    @Config(shadows = WorkerThreadFilter.class)
    public void enterOnATypedDestinationOpensItsRoutes() {
        RoutesSearchActivity search = StandIns.whereTo();
        EditText to = search.findViewById(R.id.toET);
        // Focus and settle come before Enter so the typed query's answers have arrived when the
        // key is handled; only ACTION_DOWN is sent.
        to.requestFocus();
        to.setText("Oceanário");
        StandIns.settle();
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIns.settle();
        Intent found = StandIns.nextStarted(search);
        assertStarted(RoutesActivity.class, found);
        // TO_KEY holds the place as JSON, so it is parsed back into a MyPlace; the partial text
        // typed must yield the full place name.
        assertEquals("Oceanário de Lisboa", new Place_DTO.MyPlace(found.getStringExtra(RoutesActivity.TO_KEY)).getName());
    }
}

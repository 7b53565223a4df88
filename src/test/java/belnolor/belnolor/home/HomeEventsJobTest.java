/*
 * Checks that the back-end's events reach home in two ways: the events button starts
 * EventsActivity with one page per event, and the promo tiles show on a home screen opened a
 * second time. Both tests start from HomeMapJobTest.homeAtCaisDoSodre and find the started screen
 * through HomeMapJobTest.started or StandIns.nextStarted.
 */
package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.explore.ExploreActivity;
import belnolor.belnolor.testing.StandIns;

/** The events of the back-end appear on home and open as pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeEventsJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void eventsButtonOnHomeOpensTheEvents() {
        MainActivity main = HomeMapJobTest.homeAtCaisDoSodre();
        View eventsIV = main.findViewById(R.id.eventsIV);
        assertEquals(View.VISIBLE, eventsIV.getVisibility());
        eventsIV.performClick();
        // started keeps the last EventsActivity intent among everything home started, skipping any
        // other screens home may open.
        Intent opened = HomeMapJobTest.started(main, EventsActivity.class);
        EventsActivity events = StandIns.launch(EventsActivity.class, opened).get();
        ViewPager pages = events.findViewById(R.id.eventsVP);
        assertEquals(2, pages.getAdapter().getCount());
    }

    /** Back on home once the events are known, they show as tiles; the explore one opens Explore. */
    @Test
    public void promoTilesOnHomeOpenTheirScreen() {
        MainActivity first = HomeMapJobTest.homeAtCaisDoSodre();
        // A second home screen, opened after the first has loaded the events, is where the tiles
        // are checked.
        MainActivity main = StandIns.launch(MainActivity.class, new Intent(first, MainActivity.class)).get();
        StandIns.settle();
        RecyclerView tiles = main.findViewById(R.id.promosRV);
        assertEquals(2, tiles.getAdapter().getItemCount());
        tiles.scrollToPosition(1);
        // Sized exactly 480 by 400 after the scroll so that position 1 has a laid-out holder to
        // click.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 480, 400);
        tiles.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Cascais de comboio", action explore
        assertEquals(ExploreActivity.class.getName(), StandIns.nextStarted(main).getComponent().getClassName());
    }
}

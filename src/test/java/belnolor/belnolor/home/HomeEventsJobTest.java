package belnolor.belnolor.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.testing.StandIns;

/** Job 19: the events of the back-end appear on home and open as pages. */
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
        Intent opened = HomeMapJobTest.started(main, EventsActivity.class);
        EventsActivity events = StandIns.launch(EventsActivity.class, opened).get();
        ViewPager pages = events.findViewById(R.id.eventsVP);
        assertEquals(2, pages.getAdapter().getCount());
    }
}

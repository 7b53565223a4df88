/*
 * Puts a one-leg transit route with two service alerts into the RouteViewModel singleton, then
 * drives the alerts list and the alert detail screen under Robolectric. The alert helper builds
 * each alert as JSON and fills a Notification_WS_DTO through its own parsing method, not through
 * setters. The test lays out the list, clicks the first row, launches the intent that click
 * started, and checks that the detail shows the critical alert. That alert was given second and
 * starts an hour earlier, so the check depends on the list reordering by level.
 */
package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.realtime.ServiceAlertsActivity;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.RouteViewModel;

/** A trip's service alerts, listed strongest first, and one alert's detail. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAlertsListJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Every alert gets effect REDUCED_SERVICE and a message equal to its title plus " message",
     * which the detail assertions rely on; start is in epoch seconds and is narrowed to int for
     * startTime.time.
     */
    private static Notification_WS_DTO alert(int id, String level, String title, long start) throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("level", level).put("effect", "REDUCED_SERVICE")
                .put("title", title).put("message", title + " message")
                .put("startTime", new JSONObject().put("time", (int) start));
        // The anonymous subclass's instance initializer runs fromBelnolorPlatform on the new
        // object, so the returned DTO already holds the fields parsed from json.
        return new Notification_WS_DTO() {{ fromBelnolorPlatform(json); }};
    }

    @Test
    public void tripAlertsAreListedStrongestFirstAndOpenTheirDetail() throws JSONException {
        // Seconds, the same unit alert stores as the start time.
        long now = System.currentTimeMillis() / 1000;
        RouteTransitDetails_DTO details = new RouteTransitDetails_DTO();
        // The INFORMATION alert comes first and is newer; the CRITICAL one comes second and starts
        // 3600 s earlier. A first row of "Line closed" therefore shows ordering by level, not by
        // input order or recency.
        details.setWarnings(Arrays.asList(alert(11, "INFORMATION", "Holiday timetable", now),
                alert(12, "CRITICAL", "Line closed", now - 3600)));
        RouteLeg_DTO leg = new RouteLeg_DTO();
        leg.setMode(RouteTransitDetails_DTO.TravelMode.TRANSIT);
        leg.setTransitDetailsList(Collections.singletonList(details));
        Route_DTO route = new Route_DTO();
        route.setLegs(Collections.singletonList(leg));
        // The list screen is launched with a bare intent, so it can only reach these alerts
        // through this singleton, which must be set before the launch.
        RouteViewModel.getInstance().setRoute(route);

        ServiceAlertsActivity list = StandIns.launch(ServiceAlertsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ServiceAlertsActivity.class)).get();
        RecyclerView rows = list.findViewById(R.id.servicesRV);
        // A RecyclerView creates no child views until it is measured and laid out; without these
        // calls, getChildAt(0) below would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals(2, rows.getAdapter().getItemCount());
        // After ordering, row 0 should be the CRITICAL alert.
        rows.getChildAt(0).performClick();

        // Robolectric does not start the next screen itself; the test reads the started intent and
        // launches it by hand.
        Intent detail = StandIns.nextStarted(list);
        assertEquals(ServiceAlertActivity.class.getName(), detail.getComponent().getClassName());
        ServiceAlertActivity shown = StandIns.launch(ServiceAlertActivity.class, detail).get();
        // Lets pending work finish before the text views are read.
        StandIns.settle();
        assertEquals("Line closed", ((TextView) shown.findViewById(R.id.warnTitleTV)).getText().toString());
        assertEquals("Line closed message", ((TextView) shown.findViewById(R.id.msgTV)).getText().toString());
        String date = ((TextView) shown.findViewById(R.id.dateTV)).getText().toString();
        // The date must come out formatted, with no % placeholder left unfilled.
        assertTrue(date, date.startsWith("Effective from ") && !date.contains("%"));
    }
}

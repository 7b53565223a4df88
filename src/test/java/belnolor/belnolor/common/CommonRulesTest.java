/*
 * Robolectric tests that pin behaviour of the shared utils layer. They cover reading the stored
 * last location against an accuracy request, pulling the JSON body out of a Volley error, falling
 * back to euros for unknown currency codes, and turning minute counts and durations into display
 * text. Each test builds its input directly and calls one static helper.
 */
package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Currency;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.locationservice.MyLocationService;

/** Rules of the common layer that other parts' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void aRoughFixDoesNotCountWhenAnAccurateLocationIsAsked() {
        // Stores a fix with accuracy 120 under the location service's prefs key. The two asserts
        // show that an accurate request rejects this fix and a relaxed request returns it.
        app.getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7,\"lng\":-9.1,\"acc\":120}").commit();
        assertNull(Utils.getLastLocation(app, true));
        assertNotNull(Utils.getLastLocation(app, false));
    }

    @Test
    public void errorReplyBodyIsReadForItsInternalCode() {
        // The body is valid JSON, so its top-level object comes back with code "994". The HTML
        // body below cannot be parsed and yields an empty object of length 0, not null.
        VolleyError refused = new VolleyError(new NetworkResponse(
                "{\"code\":\"994\",\"data\":{\"title\":\"Ride\"}}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("994", Utils.getInternalCode(refused).optString("code"));
        VolleyError html = new VolleyError(new NetworkResponse("<html>".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, Utils.getInternalCode(html).length());
    }

    @Test
    public void unknownCurrencyFormatsInEuros() {
        // "XX1" is not an ISO code, so the formatter falls back to EUR. " usd " still gives USD,
        // so surrounding spaces and lower case are tolerated before lookup.
        assertEquals(Currency.getInstance("EUR"), CurrencyUtils.setCurrency("XX1").getCurrency());
        assertEquals(Currency.getInstance("USD"), CurrencyUtils.setCurrency(" usd ").getCurrency());
    }

    @Test
    public void minutesDiffNamesOnlyThePartsPresent() {
        // 1500 minutes is 1440 plus 60, which is one day and one hour with no minutes left, so
        // only two parts are named. Zero minutes gives an empty string.
        assertEquals("1 " + app.getString(R.string.day) + ", 1 " + app.getString(R.string.hour),
                TimeUtils.getStringForMinutesDiff(1500, app));
        assertEquals("", TimeUtils.getStringForMinutesDiff(0, app));
    }

    @Test
    public void parkingIntervalsShowHoursAndMinutes() {
        // 90 minutes splits into "1h30" and under an hour shows "N min". Zero is raised to one
        // minute, with a leading space.
        assertEquals("1h30", TimeUtils.getTimeForParkIntervals(90));
        assertEquals("45 min", TimeUtils.getTimeForParkIntervals(45));
        assertEquals(" 1 min", TimeUtils.getTimeForParkIntervals(0));
    }

    @Test
    public void aLegUnderAMinuteShowsOneMinute() {
        // 30 is under a minute (per the test name), and both formatters round it up to a
        // zero-padded "01min".
        assertEquals("01min", TimeUtils.getLegDurationTimeString(30));
        assertEquals("01min", TimeUtils.getTimeStringNormal(30));
    }
}

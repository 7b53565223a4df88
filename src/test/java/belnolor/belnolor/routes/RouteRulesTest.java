/*
 * Covers the rules behind the route screens. These are the message and reset link shown when no
 * option is left and the order used by "fastest first". They also cover how passenger ages are
 * taken from the profile or asked for, how the options adapter reuses a row, and that a fare's
 * refund date survives JSON encoding. Most tests start from the signed-in user at Cais do Sodré
 * and search with RoutesTestSupport.routesTo. changePreferences runs the preferences screen and
 * hands its saved result back, and emptyMessage reads the text of the empty state.
 */
package belnolor.belnolor.routes;

import static belnolor.belnolor.routes.RoutesTestSupport.MARQUES;
import static belnolor.belnolor.routes.RoutesTestSupport.assertStarted;
import static belnolor.belnolor.routes.RoutesTestSupport.minutes;
import static belnolor.belnolor.routes.RoutesTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.RouteOption_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.RoutesOptionsActivity;
import belnolor.belnolor.home.routes.adapters.RoutesOptionsAdapter;
import belnolor.belnolor.home.routes.passengers.AddPassengerActivity;
import belnolor.belnolor.home.routes.passengers.PassengersActivity;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RefundDetails_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.Place_DTO;

/** The rules under the route jobs: what the options screen shows when nothing fits, sorting, and who the passengers are. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {
    @Rule
    public StandIns standIns = new StandIns();

    private static final Place_DTO.MyPlace BELEM = new Place_DTO.MyPlace("Torre de Belém", "Avenida Brasília", "Lisboa",
            38.6916, -9.216, "place-torre-belem", Arrays.asList("point_of_interest", "establishment"));

    @Before
    public void setUp() {
        RoutesTestSupport.signedInAtCaisDoSodre();
    }

    private static String emptyMessage(RoutesActivity routes) {
        // The message is read only after checking that the empty layout is shown, so text left in
        // a hidden view cannot pass.
        assertEquals(View.VISIBLE, routes.findViewById(R.id.emptyRoutesLayout).getVisibility());
        return ((TextView) routes.findViewById(R.id.emptyTV)).getText().toString();
    }

    /** Opens the preferences from the routes screen, lets the test change them, saves and hands them back. */
    private static RoutesOptionsActivity changePreferences(RoutesActivity routes, Consumer<RoutesOptionsActivity> change) {
        routes.findViewById(R.id.filtersLayout).performClick();
        Intent open = StandIns.nextStarted(routes);
        RoutesOptionsActivity options = StandIns.launch(RoutesOptionsActivity.class, open).get();
        change.accept(options);
        shadowOf(options).clickMenuItem(R.id.action_save);
        // Saving sets the screen's result but Robolectric does not deliver it, so it is passed to
        // the routes screen here before the settle runs the new search.
        shadowOf(routes).receiveResult(open, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        StandIns.settle();
        return options;
    }

    @Test
    public void unreachableBackEndSaysRoutesCannotBeHad() {
        // With the backend stopped, the search itself fails, which is a different message from a
        // search that found nothing.
        standIns.backend.stop();
        // both places picked (no current location to look up first), as the search screen hands them over
        RoutesActivity routes = StandIns.launch(RoutesActivity.class, new Intent(RoutesTestSupport.app(), RoutesActivity.class)
                .putExtra(RoutesActivity.FROM_KEY, RoutesTestSupport.CAIS_DO_SODRE.getJSON())
                .putExtra(RoutesActivity.TO_KEY, MARQUES.getJSON())
                .putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM, false)).get();
        StandIns.settle();
        assertEquals(routes.getString(R.string.unable_routes), emptyMessage(routes));
    }

    @Test
    public void placeNoLineReachesSaysNoRoutesFound() {
        Place_DTO.MyPlace porto = new Place_DTO.MyPlace("Avenida dos Aliados", "Avenida dos Aliados", "Porto", 41.1496, -8.6109,
                "", Arrays.asList("route"));
        // The search succeeds but no line reaches Porto, so the result is no_routes_found.
        RoutesActivity routes = RoutesTestSupport.routesTo(porto);
        assertEquals(routes.getString(R.string.no_routes_found), emptyMessage(routes));
        // No filter caused the empty result, so there is nothing to reset.
        assertEquals(View.GONE, routes.findViewById(R.id.resetFiltersTV).getVisibility());
    }

    @Test
    public void filtersThatLeaveNoOptionOfferToResetThem() {
        RoutesActivity routes = RoutesTestSupport.routesTo(BELEM); // too far to walk: no walking option either
        // With public transport off and Belém too far to walk, the filters leave no option, so the
        // message is no_routes.
        changePreferences(routes, options -> ((CompoundButton) options.findViewById(R.id.publicSwitch)).setChecked(false));
        assertEquals(routes.getString(R.string.no_routes), emptyMessage(routes));
        assertEquals(View.VISIBLE, routes.findViewById(R.id.resetFiltersTV).getVisibility());

        routes.findViewById(R.id.resetFiltersTV).performClick();
        // Resetting runs the search again without the filters and hides the empty state.
        assertEquals(View.GONE, routes.findViewById(R.id.emptyRoutesLayout).getVisibility());
        assertFalse(rows(routes.findViewById(R.id.routesAllTicketsRV), R.id.timeTV).isEmpty());
    }

    @Test
    public void fastestFirstOrdersTheOptionsByDuration() {
        RoutesActivity routes = RoutesTestSupport.routesTo(MARQUES);
        changePreferences(routes, options -> options.findViewById(R.id.fastestRB).performClick());
        List<String> shown = rows(routes.findViewById(R.id.routesAllTicketsRV), R.id.timeTV); // "HH:mm - HH:mm"
        assertTrue(shown.toString(), shown.size() > 1);
        int last = 0;
        for (String row : shown) {
            // Each row's duration is the arrival (its last five characters) minus the departure
            // read from its start, in minutes, wrapped over midnight. For "23:50 - 00:10" that is
            // floorMod(10 - 1430, 1440) = 20.
            int duration = Math.floorMod(minutes(row.substring(row.length() - 5)) - minutes(row), 1440);
            // Durations may repeat but never fall, so ties keep either order.
            assertTrue(shown.toString(), duration >= last);
            last = duration;
        }
    }

    @Test
    public void travellerAgeComesFromTheProfileBirthDate() {
        User user = new User();
        // The stored profile has no birth date yet, so the first search below passes age 0 for the
        // single traveller.
        Firebase_DAL.getInstance().createUser(FirebaseAuth.getInstance().getUid(), user, v -> { });
        StandIns.settle();
        RoutesActivity unset = RoutesTestSupport.routesTo(MARQUES);
        unset.findViewById(R.id.passengersLayout).performClick();
        assertEquals(Arrays.asList(0), StandIns.nextStarted(unset).getIntegerArrayListExtra(PassengersActivity.EXTRA_AGES)); // no birth date: age 0
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -40);
        // Forty years and ten days ago gives age 40 whatever today's date, keeping it clear of the
        // birthday boundary.
        born.add(Calendar.DAY_OF_YEAR, -10);
        user.setBirthDateInMs(born.getTimeInMillis());
        // Writing the profile again with the birth date replaces the stored one before the second
        // search reads it.
        Firebase_DAL.getInstance().createUser(FirebaseAuth.getInstance().getUid(), user, v -> { });
        StandIns.settle();
        RoutesActivity routes = RoutesTestSupport.routesTo(MARQUES);
        routes.findViewById(R.id.passengersLayout).performClick();
        Intent open = StandIns.nextStarted(routes);
        assertEquals(Arrays.asList(40), open.getIntegerArrayListExtra(PassengersActivity.EXTRA_AGES));
    }

    @Test
    public void passengersScreenAsksFirstForAnUnknownAge() {
        RoutesActivity routes = RoutesTestSupport.routesTo(MARQUES);
        Intent open = new Intent(routes, PassengersActivity.class)
                .putExtra(PassengersActivity.EXTRA_AGES, new ArrayList<>(Arrays.asList(0)))
                .putExtra(PassengersActivity.EXTRA_NUM_PASSENGERS, 1);
        PassengersActivity passengers = StandIns.launch(PassengersActivity.class, open).get();
        // An age of 0 makes the passengers screen ask for the age at once.
        Intent ask = StandIns.nextStarted(passengers);
        assertStarted(AddPassengerActivity.class, ask);
        AddPassengerActivity age = StandIns.launch(AddPassengerActivity.class, ask).get();
        assertEquals(View.GONE, age.findViewById(R.id.arrowButton).getVisibility()); // no age, nothing to confirm
        age.finish();
        // Cancelling that first question leaves no traveller, so the passengers screen closes as
        // well.
        shadowOf(passengers).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(passengers.isFinishing());
    }

    @Test
    public void passengersScreenOpenedBeforeTheProfileTakesTheFirstAge() {
        RoutesActivity routes = RoutesTestSupport.routesTo(MARQUES);
        Intent open = new Intent(routes, PassengersActivity.class)
                .putExtra(PassengersActivity.EXTRA_AGES, new ArrayList<Integer>()) // no passenger loaded yet
                .putExtra(PassengersActivity.EXTRA_NUM_PASSENGERS, 1);
        PassengersActivity passengers = StandIns.launch(PassengersActivity.class, open).get();
        Intent ask = StandIns.nextStarted(passengers);
        assertStarted(AddPassengerActivity.class, ask);
        AddPassengerActivity age = StandIns.launch(AddPassengerActivity.class, ask).get();
        ((EditText) age.findViewById(R.id.ageET)).setText("30");
        age.findViewById(R.id.arrowButton).performClick();
        shadowOf(passengers).receiveResult(ask, shadowOf(age).getResultCode(), shadowOf(age).getResultIntent());
        passengers.findViewById(R.id.doneTV).performClick();
        // The age entered, 30, becomes the only one returned to the routes screen.
        assertEquals(Arrays.asList(30), shadowOf(passengers).getResultIntent().getIntegerArrayListExtra(PassengersActivity.EXTRA_AGES));
    }

    @Test
    public void optionWithoutAnIconInAReusedSwitchRowShowsNoIcon() {
        // The first option has an icon and the second has -1, meaning none, so binding them in
        // turn on one holder tests that reuse clears the icon.
        RoutesOptionsAdapter options = new RoutesOptionsAdapter(Arrays.asList(new RouteOption_DTO("Fertagus", true, true, true, R.mipmap.ic_fertagus_alt),
                new RouteOption_DTO("Tolls", false, true, true, -1)), position -> { });
        RoutesOptionsAdapter.ViewHolder row = (RoutesOptionsAdapter.ViewHolder) options.createViewHolder(new FrameLayout(RoutesTestSupport.app()), 0);
        options.bindViewHolder(row, 0);
        options.bindViewHolder(row, 1); // the row scrolled out and reused for the option without an icon
        // Anything but VISIBLE passes, so the adapter may hide the icon with either GONE or
        // INVISIBLE.
        assertNotEquals(View.VISIBLE, row.optionIV.getVisibility());
    }

    @Test
    public void refundLimitDateOfAFareOptionSurvivesEncodeAndDecode() throws Exception {
        RefundDetails_DTO.Rules_DTO rule = new RefundDetails_DTO.Rules_DTO();
        // Any fixed instant will do; the test only checks that it comes back unchanged.
        rule.setRefundLimitDate(new RouteDate_DTO(new Date(1700000000000L), "Europe/Lisbon"));
        RefundDetails_DTO refund = new RefundDetails_DTO();
        refund.setRefundable(true);
        refund.getRules().add(rule);
        Option_DTO option = new Option_DTO();
        option.setRefundDetails(refund);
        Option_DTO back = new Option_DTO();
        // The option is turned into JSON text and parsed again, so only what getJSONObject writes
        // reaches the decoded copy.
        back.decode(new JSONObject(option.getJSONObject().toString())); // as the fare's details screen reads its argument
        // The refund limit date must come back as the same millisecond instant after the round
        // trip.
        assertEquals(new Date(1700000000000L), back.getRefundDetails().getRules().get(0).getRefundLimitDate().getDate());
    }
}

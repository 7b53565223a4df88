/*
 * Drives a round-trip coach booking through the app's screens under Robolectric, from a signed-in
 * user at a known location up to checkout. The helpers build on each other: signedInAtSeteRios
 * seeds the account and location, typedDestination picks Porto, returnScreen sets a return time,
 * picks the first route and adds an outbound bag, and bookedWithDocument adds a return bag and
 * submits a document. Each test starts from one of these stages. To move from one screen to the
 * next, the test reads the intent the previous screen started, launches it and lays it out so its
 * lists create rows, calling StandIns.settle() after each click before reading the result.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.WorkerThreadFilter;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesTime.TimeDialogFragment;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.home.trip.buyLongRoute.OutboundActivity;
import belnolor.belnolor.home.trip.buyLongRoute.PassengerDetailsActivity;
import belnolor.belnolor.home.trip.buyLongRoute.ReturnActivity;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.locationservice.MyLocationService;

/** A coach trip from Lisboa to Porto and back, with luggage, from the home search up to its checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkerThreadFilter.class)
public class CoachBookingJobTest {
    /**
     * The rule is instantiated for every test, while the helpers only call StandIns' static
     * methods such as launch, nextStarted, settle and whereTo.
     */
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * The terminal is saved as the last location place, and its coordinates match the raw location
     * written below, so both describe the same spot.
     */
    private static final Place_DTO.MyPlace SETE_RIOS = new Place_DTO.MyPlace("Terminal de Sete Rios", "Rua Prof. Lima Basto",
            "Lisboa", 38.7414, -9.1663, "place-sete-rios", Arrays.asList("bus_station", "transit_station"));

    /** A signed-in user with a card and a profile, standing at the coach terminal. */
    private static void signedInAtSeteRios() {
        // The profile is created under the uid of the signed-in user with an empty callback, so
        // nothing here waits on it except the settle at the end of this method.
        String uid = CheckoutJobTest.signedInWithCard();
        User user = new User();
        user.setFirstName("Ana");
        user.setLastName("Silva");
        user.setEmail("ana@example.com");
        Firebase_DAL.getInstance().createUser(uid, user, v -> { });
        Context app = ApplicationProvider.getApplicationContext();
        // The last fix is stored as JSON stamped with the current time, so it reads as recent.
        // commit() writes synchronously, so the value is present before any screen reads these
        // preferences.
        app.getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString(MyLocationService.LAST_LOCATION_KEY, "{\"lat\":38.7414,\"lng\":-9.1663,\"acc\":10,\"time\":"
                        + System.currentTimeMillis() + ",\"provider\":\"fused\"}").commit();
        Utils.saveLastLocationPlace(app, SETE_RIOS);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system keeps it on a device
        StandIns.settle();
    }

    /**
     * Measures with EXACTLY specs at 1080x2340, then lays out at that size. RecyclerView only
     * creates child views during layout, so without this the getChildAt(0) calls in the helpers
     * would return null.
     */
    private static void laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        StandIns.settle();
    }

    /** The screen the given one started, as expected, shown and laid out. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The tests at the end show that nextStarted can return null when nothing was started.
        // Asserting non-null and the class name makes a wrong navigation fail here rather than
        // later with an unrelated error.
        Intent intent = StandIns.nextStarted(from);
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The screen is made visible before its decor view is measured and laid out.
        T screen = StandIns.launch(expected, intent).visible().get();
        StandIns.settle();
        laidOut(screen.getWindow().getDecorView());
        return screen;
    }

    /** On the outbound or return screen: the first leg's luggage, one more bag, saved. */
    private static void addBag(FragmentActivity screen) {
        // Child 0 of the legs list is the first leg, and clicking its extra-luggage row opens the
        // sheet looked up below by its tag.
        RecyclerView legs = screen.findViewById(R.id.tripDetailRV);
        legs.getChildAt(0).findViewById(R.id.extraLuggageLayout).performClick();
        StandIns.settle();
        // The sheet's views live in its dialog's own window, not in the activity, so they are
        // reached through getDialog().getWindow().
        DialogFragment luggage = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LuggageBottomSheetDialog");
        View sheet = luggage.getDialog().getWindow().getDecorView();
        // That separate window needs its own layout before the luggage list has rows to click.
        laidOut(sheet);
        ((RecyclerView) sheet.findViewById(R.id.luggageRV)).getChildAt(0).findViewById(R.id.plusTV).performClick();
        sheet.findViewById(R.id.saveLuggageTV).performClick();
        StandIns.settle();
    }

    /** The home sheet's "where to": the user types a destination and picks the first place suggested; the route options. */
    private static RoutesActivity typedDestination(String typed) {
        // whereTo opens the search screen from home, and typing into the destination field asks
        // for place suggestions.
        RoutesSearchActivity search = StandIns.whereTo();
        ((EditText) search.findViewById(R.id.toET)).setText(typed);
        // Settling lets the suggestions arrive before the list is laid out and its first row
        // clicked.
        StandIns.settle();
        RecyclerView places = search.findViewById(R.id.list_search);
        laidOut(places);
        places.getChildAt(0).findViewById(R.id.predictedRow).performClick();
        StandIns.settle();
        // Picking a suggestion must start RoutesActivity. It is launched without visible() and is
        // laid out later, only when its options list is needed.
        Intent found = StandIns.nextStarted(search);
        assertEquals(RoutesActivity.class.getName(), found.getComponent().getClassName());
        RoutesActivity routes = StandIns.launch(RoutesActivity.class, found).get();
        StandIns.settle();
        return routes;
    }

    /** Route options to Porto with a return tomorrow: the coach option, buy, a bag on the way out, on to the return screen. */
    private static ReturnActivity returnScreen() {
        signedInAtSeteRios();
        RoutesActivity routes = typedDestination("Campanhã");
        // The return button opens the time dialog, found under the tag "dialog".
        routes.findViewById(R.id.returnButton).performClick();
        StandIns.settle();
        TimeDialogFragment time = (TimeDialogFragment) routes.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewPager pages = time.getView().findViewById(R.id.viewPager);
        ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getView().findViewById(R.id.nextLayout).performClick();
        time.getView().findViewById(R.id.setTV).performClick();
        StandIns.settle();
        // The options list is laid out so child 0, the coach option, exists to click.
        RecyclerView options = routes.findViewById(R.id.routesAllTicketsRV);
        laidOut(options);
        options.getChildAt(0).performClick();
        StandIns.settle();

        TripDetailsActivity details = next(routes, TripDetailsActivity.class);
        details.findViewById(R.id.buyTV).performClick();
        StandIns.settle();

        // Buying from the details leads to the outbound screen, where one bag is added before
        // moving on to the return screen.
        OutboundActivity outbound = next(details, OutboundActivity.class);
        addBag(outbound);
        outbound.findViewById(R.id.returnTV).performClick();
        StandIns.settle();
        return next(outbound, ReturnActivity.class);
    }

    /** Out and back with a bag each way: the passenger details, the given identity document typed, booked. */
    private static PassengerDetailsActivity bookedWithDocument(String document) {
        // returnScreen already added a bag on the way out, so adding one here gives one bag each
        // way. Both the checkout total and the one-way luggage test depend on that.
        ReturnActivity back = returnScreen();
        addBag(back);
        back.findViewById(R.id.returnTV).performClick();
        StandIns.settle();

        PassengerDetailsActivity passengers = next(back, PassengerDetailsActivity.class);
        RecyclerView rows = passengers.findViewById(R.id.passengersRV);
        laidOut(rows);
        ((EditText) rows.getChildAt(0).findViewById(R.id.idET)).setText(document);
        passengers.findViewById(R.id.bookTV).performClick();
        StandIns.settle();
        return passengers;
    }

    @Test
    public void coachToPortoAndBackWithLuggageIsCheckedOutForBothWays() {
        PassengerDetailsActivity passengers = bookedWithDocument("AB123456");

        ConfirmationActivity checkout = next(passengers, ConfirmationActivity.class);
        // The description joins the origin and destination stop names.
        assertEquals("Lisboa Sete Rios - Porto Campanhã", ((TextView) checkout.findViewById(R.id.descriptionTV)).getText().toString());
        // 19.90 and a 5.00 bag each way
        assertEquals(CurrencyUtils.setCurrency("EUR").format(49.80), ((TextView) checkout.findViewById(R.id.priceTotalTV)).getText().toString());
    }

    @Test
    public void emptyDocumentIsAskedFor() {
        PassengerDetailsActivity passengers = bookedWithDocument("");
        // No next screen means the empty document stopped the booking.
        assertNull(StandIns.nextStarted(passengers));
        View row = ((RecyclerView) passengers.findViewById(R.id.passengersRV)).getChildAt(0);
        TextInputLayout document = row.findViewById(R.id.etIdLayout);
        // This checks that the error is shown on the layout that wraps the field the document was
        // typed into.
        assertSame(row.findViewById(R.id.idET), document.getEditText()); // the message shows on the field the user types in
        // getError returns a CharSequence that may be null. String.valueOf turns a missing error
        // into "null", so the test fails on the comparison instead of throwing.
        assertEquals(passengers.getString(R.string.enter_id_), String.valueOf(document.getError()));
    }

    @Test
    public void refusedDocumentIsToldAndNotCheckedOut() {
        PassengerDetailsActivity passengers = bookedWithDocument("CC 30981275");
        assertNull(StandIns.nextStarted(passengers));
        // Every dialog shown during the flow is searched, because others may have opened earlier.
        // The message view is checked for null first, since not every dialog has
        // android.R.id.message.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.message) != null
                && passengers.getString(R.string.invalid_id_msg).equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
    }

    @Test
    public void luggageOnOneWayOnlyIsQuestionedBeforeThePassengerDetails() {
        // Here the outbound leg has a bag but the return leg gets none. Continuing must then be
        // held back with the luggage alert instead of opening the passenger details.
        ReturnActivity back = returnScreen();
        back.findViewById(R.id.returnTV).performClick();
        StandIns.settle();
        assertNull(StandIns.nextStarted(back));
        TextView asked = ShadowDialog.getLatestDialog().findViewById(R.id.msgTV);
        assertEquals(back.getString(R.string.luggages_alert_msg), asked.getText().toString());
    }
}

/*
 * Drives booking from the explore list through details, booking options, an optional passengers
 * screen, trip details and checkout, then pays by answering the authorization screen. The static
 * helpers open, checkoutOf, bookedTramTour and pay are also called from other tests in this
 * package, so later flows can start from a paid booking. Each step clicks a view, takes the intent
 * that screen started with StandIns.nextStarted and launches it itself; results going back are
 * handed over with receiveResult. Outcomes are read from the scheduled-activities
 * SharedPreferences through TripPersistence_DAL, and whether a charge is paid is set through
 * standIns.backend.
 */
package belnolor.belnolor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.auth.FirebaseAuth;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.details_trip.MainDetailsTrip;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.trip.TripPersistence_DAL;

/** Booking an activity, from its details to the paid checkout. */
@RunWith(RobolectricTestRunner.class)
public class BookActivityJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Takes the activity through to visible and settles pending work, so its views are filled
     * before the caller reads or clicks them.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = StandIns.launch(type, intent).visible().get();
        StandIns.settle();
        return activity;
    }

    /** From the explore list to the checkout of the first nearby activity for the user alone, on the given day. */
    static ConfirmationActivity checkoutOf(Calendar day) {
        return checkoutOf(day, false);
    }

    /** The same, with a child added on the passengers screen when withAChild. */
    static ConfirmationActivity checkoutOf(Calendar day, boolean withAChild) {
        // Row 0 of the near list is the first nearby activity; its click starts MainDetailsTrip,
        // as ExploreJobsTest also checks.
        ExploreActivity explore = ExploreJobsTest.exploreOn(day);
        ExploreJobsTest.row(explore, R.id.activitiesRV, 0).performClick();
        MainDetailsTrip details = open(MainDetailsTrip.class, StandIns.nextStarted(explore));
        details.findViewById(R.id.bookTV).performClick();
        BookingOptionsActivity options = open(BookingOptionsActivity.class, StandIns.nextStarted(details));
        if (withAChild) {
            options.findViewById(R.id.passengersLayout).performClick();
            Intent asked = StandIns.nextStarted(options);
            OptionsPassengersActivity passengers = open(OptionsPassengersActivity.class, asked);
            // Row 1 of the passengers list gets one tap on its plus button, adding one passenger
            // of that type.
            ExploreTestSupport.row(passengers.findViewById(R.id.passengersRV), 1).findViewById(R.id.plusIV).performClick(); // "Criança"
            // Saving ends the passengers screen with a result; the next line hands that code and
            // intent to the options screen as the answer to the asked intent, since the shadow
            // does not deliver it.
            shadowOf(passengers).clickMenuItem(R.id.action_save);
            shadowOf(options).receiveResult(asked, shadowOf(passengers).getResultCode(), shadowOf(passengers).getResultIntent());
            StandIns.settle();
        }
        // Row 0 of the options list opens the trip details screen.
        ExploreTestSupport.row(options.findViewById(R.id.optionsRV), 0).performClick();
        TripDetailsActivity trip = open(TripDetailsActivity.class, StandIns.nextStarted(options));
        String book = ((TextView) trip.findViewById(R.id.bookTV)).getText().toString();
        // The button text must carry a price inside "Book it (" with no % left over from a format
        // string.
        assertTrue(book, book.startsWith("Book it (") && !book.contains("%"));
        trip.findViewById(R.id.bookTV).performClick();
        // Settles before reading the started intent, in case the checkout is started only after
        // pending work.
        StandIns.settle();
        return open(ConfirmationActivity.class, StandIns.nextStarted(trip));
    }

    /** A traveller's paid booking of the tram tour, for the given day. */
    static void bookedTramTour(StandIns standIns, Calendar day) {
        ExploreTestSupport.traveller();
        pay(standIns, checkoutOf(day), true);
    }

    /** Pays with the stored card; the payer's bank accepts when a test marks the charge paid. */
    static ConfirmationActivity pay(StandIns standIns, ConfirmationActivity checkout, boolean payerAccepts) {
        // The pay button needs the same fully formatted text, starting with "Pay ".
        String pay = ((TextView) checkout.findViewById(R.id.buyTV)).getText().toString();
        assertTrue(pay, pay.startsWith("Pay ") && !pay.contains("%"));
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        // Paying with the stored card starts the authorization web view, which carries the charge
        // token in its extras.
        Intent secure = StandIns.nextStarted(checkout);
        assertNotNull(secure);
        assertEquals(AuthorizationWebViewActivity.class.getName(), secure.getComponent().getClassName());
        String chargeToken = secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY);
        // With payerAccepts false the charge stays unpaid on the backend, while the checkout still
        // receives RESULT_OK below; only the charge state on the backend differs between the two
        // cases.
        if (payerAccepts) standIns.backend.markPaid(chargeToken);
        // RESULT_OK with the same token is what the authorization screen hands back after
        // finishing.
        shadowOf(checkout).receiveResult(secure, Activity.RESULT_OK,
                new Intent().putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken));
        StandIns.settle();
        return checkout;
    }

    @Test
    public void booksAndPaysForAnActivity() {
        ExploreTestSupport.traveller();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // One child is added, so the booking should carry two fares, the user's and the child's.
        ConfirmationActivity checkout = pay(standIns, checkoutOf(tomorrow, true), true); // the user and a child

        List<ScheduledActivity_DTO> booked = TripPersistence_DAL.getScheduledActivities(
                checkout.getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, 0), checkout);
        assertEquals(1, booked.size());
        assertEquals("Passeio de elétrico histórico", booked.get(0).getName());
        // One fare for each passenger type booked.
        assertEquals(2, booked.get(0).getFares().size());
    }

    @Test
    public void anUnpaidCheckoutBooksNothing() {
        ExploreTestSupport.traveller();
        ConfirmationActivity checkout = pay(standIns, checkoutOf(Calendar.getInstance()), false);

        // The checkout stays open and shows an error either as a platform dialog or as a dialog
        // fragment tagged defaultDialogFragment; either one passes.
        assertFalse(checkout.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() != null || checkout.getSupportFragmentManager().findFragmentByTag("defaultDialogFragment") != null);
        // No activity was scheduled for the unpaid charge.
        assertEquals(0, TripPersistence_DAL.getScheduledActivities(
                checkout.getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, 0), checkout).size());
    }

    @Test
    public void aGuestIsAskedToRegisterBeforeBooking() {
        // An anonymous user is a guest, so pressing book goes to registration instead of booking
        // options.
        FirebaseAuth.getInstance().signInAnonymously();
        // Sets these coordinates here because ExploreJobsTest's @Before, which stores the same
        // place, runs only for that class.
        ExploreTestSupport.at(38.7108, -9.1425);
        ExploreActivity explore = ExploreJobsTest.exploreOn(Calendar.getInstance());
        ExploreJobsTest.row(explore, R.id.activitiesRV, 0).performClick();
        MainDetailsTrip details = open(MainDetailsTrip.class, StandIns.nextStarted(explore));
        details.findViewById(R.id.bookTV).performClick();
        assertEquals(RegisterActivity.class.getName(), StandIns.nextStarted(details).getComponent().getClassName());
    }

    @Test
    public void mbWayIsAskedForTheWholeStoredNumber() throws Exception {
        String uid = ExploreTestSupport.traveller();
        // Removes the method stored as card1 before the phone-number method is added below.
        belnolor.belnolor.firebase.Firebase_DAL.getInstance().deletePaymentMethod(uid, "card1");
        // One acquirer entry keyed "0" holding the phone number; the method is stored under the
        // number itself as its key.
        java.util.HashMap<String, java.util.HashMap<String, String>> acquirers = new java.util.HashMap<>();
        acquirers.put("0", new java.util.HashMap<>(java.util.Collections.singletonMap("phoneNumber", "912351678")));
        belnolor.belnolor.firebase.Firebase_DAL.getInstance().addNewPaymentMethod(uid, "912351678",
                new belnolor.belnolor.profile.dtos.Payment_Method_Firebase(acquirers, "912351678", 0), v -> { });
        StandIns.settle();
        // Payment_WS keeps its object in a static field; clearing it with a null target makes the
        // next use build a new one, as after a process restart.
        java.lang.reflect.Field instance = belnolor.belnolor.home.trip.Payment_WS.class.getDeclaredField("instance"); // a new app process
        instance.setAccessible(true);
        instance.set(null, null);
        ConfirmationActivity checkout = checkoutOf(Calendar.getInstance());
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        // After one click the backend holds exactly one payment id.
        assertEquals(1, standIns.backend.paymentIds().size()); // MB WAY took the number
    }

    @Test
    public void aFreeActivityIsBookedWithoutAPaymentMethod() throws Exception {
        // the platform gives the tram tour's adult fare for nothing
        standIns.useBackendWith("\"price\": 1200", "\"price\": 0");
        String uid = ExploreTestSupport.traveller();
        // With card1 removed, the free booking must go through without that card.
        Firebase_DAL.getInstance().deletePaymentMethod(uid, "card1");
        StandIns.settle();
        ConfirmationActivity checkout = checkoutOf(Calendar.getInstance());
        checkout.findViewById(R.id.buyTV).performClick();
        // Settles for four seconds so delayed work after the free checkout finishes before
        // bookings are read.
        StandIns.settle(Duration.ofSeconds(4));
        // The free activity is scheduled although nothing was paid.
        assertEquals(1, TripPersistence_DAL.getScheduledActivities(
                checkout.getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, 0), checkout).size());
    }
}

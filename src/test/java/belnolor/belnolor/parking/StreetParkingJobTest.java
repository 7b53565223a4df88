/*
 * Books street parking in the Baixa red zone and pays for it by card. The flow runs through
 * checkout and the 3-D Secure step, and the parking then shows as active on the main screen. The
 * helpers chain in a fixed order: openBooking signs up a driver with a car and opens the booking
 * screen, and bookAndPayByCard answers the checkout with a card token. After that, secureStepDone
 * hands back the web step's result. Whether that result counts as paid depends only on calling
 * standIns.backend.markPaid with the charge token before secureStepDone. Listener callbacks are
 * gathered into lists and read after StandIns.settle, which keeps the helpers synchronous.
 */
package belnolor.belnolor.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.park.ActiveParkingBottomSheetDialog;
import belnolor.belnolor.home.park.NewParkingActivity;
import belnolor.belnolor.home.park.ParkUtils;
import belnolor.belnolor.home.park.ParkWS_DAL;
import belnolor.belnolor.home.park.controllers.GetActiveParkingsListener;
import belnolor.belnolor.home.park.controllers.GetStreetFeesListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.testing.StandIns;

/** Booking a street parking in a zone, paying it by card and seeing it active. */
@RunWith(RobolectricTestRunner.class)
public class StreetParkingJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    /** What ParkActivity.confirmParking hands over for the picked zone (the Baixa red zone, 3 EUR an hour). */
    static Intent bookingFor(Context from) {
        // The zone's fees are gathered by the listener, and the list is only read after the settle
        // below lets the call finish.
        List<StreetFee_DTO> fees = new ArrayList<>();
        ParkWS_DAL.getLocationInfo(new GetStreetFeesListener() {
            @Override
            public void onGetStreetFees(List<StreetFee_DTO> result) {
                fees.addAll(result);
            }

            @Override
            public void onGetStreetFeesFail(String message) {
            }
        }, 501, "lx-park", null, from);
        // Without this settle the fee list could still be empty when it is copied into the intent.
        StandIns.settle();
        return new Intent(from, NewParkingActivity.class)
                .putExtra(NewParkingActivity.STREET_ID_KEY, 501)
                .putExtra(NewParkingActivity.STREET_NAME_KEY, "Baixa - Zona Vermelha")
                .putExtra(NewParkingActivity.PROVIDER_ID, "lx-park")
                .putParcelableArrayListExtra(NewParkingActivity.STREET_FEE_KEY, new ArrayList<>(fees));
    }

    /** Signs a user up with a default car and opens the booking screen; the minimum (15 min) is priced. */
    private NewParkingActivity openBooking() {
        // Signing up also signs the new user in, so getUid below names this driver.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver@example.com", "secret123");
        StandIns.settle();
        // The car is stored before the booking screen opens, so the screen can show its plate when
        // it loads.
        Firebase_DAL.getInstance().addVehicle(FirebaseAuth.getInstance().getUid(), "car-1",
                new Vehicle("AA-00-BB", "Carro", 0, 0, true), v -> { });
        StandIns.settle();
        NewParkingActivity booking = StandIns.launch(NewParkingActivity.class,
                bookingFor(ApplicationProvider.getApplicationContext())).get();
        // Settling lets the screen load the vehicle and price the minimum stay before the tests
        // read its button.
        StandIns.settle();
        return booking;
    }

    /** Books, answers the checkout with a card and returns the 3-D Secure step the app opened. */
    private Intent bookAndPayByCard(NewParkingActivity booking) {
        booking.findViewById(R.id.startBtn).performClick();
        StandIns.settle();
        Intent checkout = StandIns.nextStarted(booking);
        assertEquals(ConfirmationActivity.class.getName(), checkout.getComponent().getClassName());
        // The checkout screen is not run; its result is built by adding a card token to the DTO
        // the app sent.
        ParkCheckout_DTO park = checkout.getParcelableExtra("parkCheckout");
        park.setCardToken("card-standin");
        // Delivering RESULT_OK with the updated DTO makes the app go on to charge the card, which
        // opens the web step.
        shadowOf(booking).receiveResult(checkout, Activity.RESULT_OK, new Intent().putExtra("parkCheckout", park));
        StandIns.settle();
        Intent secure = StandIns.nextStarted(booking);
        assertEquals(AuthorizationWebViewActivity.class.getName(), secure.getComponent().getClassName());
        return secure;
    }

    private void secureStepDone(NewParkingActivity booking, Intent secure) {
        // The tokens the app passed to the web step are handed back unchanged, as a completed step
        // returns them.
        shadowOf(booking).receiveResult(secure, Activity.RESULT_OK, new Intent()
                .putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY))
                .putExtra(AuthorizationWebViewActivity.CARD_TOKEN_KEY, secure.getStringExtra(AuthorizationWebViewActivity.CARD_TOKEN_KEY)));
        StandIns.settle();
    }

    /** A paid 15-minute parking: the app goes back to the main screen, which opens the parking's sheet. */
    private ActiveParkingBottomSheetDialog parked() {
        NewParkingActivity booking = openBooking();
        Intent secure = bookAndPayByCard(booking);
        // Marking the charge paid must come before secureStepDone, because that is when the app
        // checks the payment.
        standIns.backend.markPaid(secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY));
        secureStepDone(booking, secure);
        MainActivity main = StandIns.launch(MainActivity.class, StandIns.nextStarted(booking)).get();
        StandIns.settle();
        // The main screen opens the active parking's sheet under the tag "ActiveParking"; a null
        // here means no sheet was shown.
        return (ActiveParkingBottomSheetDialog) main.getSupportFragmentManager().findFragmentByTag("ActiveParking");
    }

    private List<ActiveParking_DTO> activeParkings() {
        // A failed request leaves this list empty, which reads the same as having no active
        // parkings.
        List<ActiveParking_DTO> out = new ArrayList<>();
        ParkWS_DAL.getActiveParkings(new GetActiveParkingsListener() {
            @Override
            public void onGetActiveParkings(List<ActiveParking_DTO> parkings) {
                out.addAll(parkings);
            }

            @Override
            public void onGetActiveParkingsError(String message) {
            }
        }, ApplicationProvider.getApplicationContext());
        StandIns.settle();
        return out;
    }

    @Test
    public void paidParkingBecomesActiveOnTheMainScreen() {
        NewParkingActivity booking = openBooking();
        assertEquals("AA-00-BB", ((TextView) booking.findViewById(R.id.licensePlateTV)).getText().toString());
        String price = ((SolidButton) booking.findViewById(R.id.startBtn)).getText();
        // At 3 EUR an hour the 15-minute minimum costs 3 × 15 / 60 = 0.75. Either decimal mark is
        // accepted, and a "%" would mean a placeholder was left unfilled.
        assertTrue(price, (price.contains("0,75") || price.contains("0.75")) && !price.contains("%"));

        Intent secure = bookAndPayByCard(booking);
        standIns.backend.markPaid(secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY));
        secureStepDone(booking, secure);

        Intent main = StandIns.nextStarted(booking);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActiveParking_DTO parking = main.getParcelableExtra(NewParkingActivity.ACTIVE_PARK);
        assertNotNull(parking);
        // The DTO holds the price as 75 for the 0,75 shown on the button.
        assertEquals(75, parking.getPrice(), 0.001);
        assertEquals("AA-00-BB", parking.getVehicle().getLicensePlate());
    }

    @Test
    public void unpaidCardChargeLeavesNoParking() {
        NewParkingActivity booking = openBooking();
        // markPaid is skipped here, so the payment check after the web step finds the charge
        // unpaid.
        secureStepDone(booking, bookAndPayByCard(booking));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Pagamento não autorizado", ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString());
        // Nothing was started after the refusal, so the booking screen stays open and no main
        // screen receives a parking.
        assertEquals(null, StandIns.nextStarted(booking));
    }

    @Test
    public void activeParkingIsStoppedFromItsSheet() {
        ActiveParkingBottomSheetDialog sheet = parked();
        String left = ((TextView) sheet.requireView().findViewById(R.id.counterTV)).getText().toString();
        // Fifteen minutes counting down show "00h : 14 …" or so soon after the start, hence the
        // prefix match on "00h : 1".
        assertTrue(left, left.startsWith("00h : 1")); // the 15 minutes bought, counting down
        assertEquals(1, activeParkings().size());
        // reminders at the end and 5 minutes before it (15 minutes before is already past)
        Context context = sheet.requireContext();
        assertEquals(2, ParkUtils.getParksNotifications(context).size());
        sheet.requireView().findViewById(R.id.endBtn).performClick();
        // Stopping asks for confirmation first, so the dialog's confirm button must be clicked
        // before the parking ends.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmTV).performClick();
        StandIns.settle();
        assertTrue(activeParkings().isEmpty());
        // Stopping the parking also removes its pending reminders.
        assertTrue(ParkUtils.getParksNotifications(context).isEmpty());
    }

    @Test
    public void activeParkingIsExtendedFromItsSheet() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the manifest's SCHEDULE_EXACT_ALARM, granted
        ActiveParkingBottomSheetDialog sheet = parked();
        Activity main = sheet.requireActivity();
        // The parking is read before extending, so the ID, price and end time can be compared
        // afterwards.
        ActiveParking_DTO before = activeParkings().get(0);
        sheet.requireView().findViewById(R.id.extendBtn).performClick();
        // The extend button starts the booking screen from the main activity, not from the sheet.
        Intent extend = StandIns.nextStarted(main);
        assertEquals(NewParkingActivity.class.getName(), extend.getComponent().getClassName());
        NewParkingActivity booking = StandIns.launch(NewParkingActivity.class, extend).get();
        StandIns.settle();

        Intent secure = bookAndPayByCard(booking);
        standIns.backend.markPaid(secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY));
        secureStepDone(booking, secure);

        ActiveParking_DTO after = activeParkings().get(0);
        assertEquals(before.getParkingId(), after.getParkingId());
        // The first 15 minutes stored 75; buying 15 more gives 150.
        assertEquals(150, after.getPrice(), 0.001);
        // The end time moves by exactly the 15 minutes bought: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, after.getEndDate().getCalendar().getTimeInMillis() - before.getEndDate().getCalendar().getTimeInMillis());
        assertEquals(MainActivity.class.getName(), StandIns.nextStarted(booking).getComponent().getClassName());

        // the expiry reminder now fires at the new end time and shows the parking notification
        ShadowAlarmManager.ScheduledAlarm expiry = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.getTriggerAtMs() == after.getEndDate().getCalendar().getTimeInMillis()) expiry = alarm;
        assertNotNull(expiry);
        // Sending the alarm's PendingIntent runs what the system would run at that time, which
        // posts the notification checked below.
        expiry.operation.send();
        StandIns.settle();
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.park_expired_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}

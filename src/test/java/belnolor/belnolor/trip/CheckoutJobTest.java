package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.SplashActivity;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.home.trip.TripsHelper;
import belnolor.belnolor.home.trip.buyLongRoute.AddNewCreditCard;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.home.trip.dtos.CheckoutPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWallet_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.PaymentOption_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.CurrencyUtils;

/** Checkout, with its booking: with a stored card and a tax number, or with MB WAY. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobTest {
    /**
     * Package the checkout must target when paying with MB WAY. mbWayInstalled registers an
     * activity under it, and the MB WAY test asserts the started intent's package equals it.
     */
    private static final String MBWAY_APP = "pt.sibs.android.mbway.qly";

    @Rule
    public StandIns standIns = new StandIns();

    /** A signed-in user who accepted the terms and stored a card and a tax number. */
    static String signedInWithCard() {
        String uid = signedIn();
        StandIns.cardStored(uid);
        // Settles after cardStored so the card is in place before the caller opens a screen that
        // needs it.
        StandIns.settle();
        return uid;
    }

    /** A signed-in user who accepted the terms and stored an MB WAY number (as AddNewMBway keeps it) and a tax number. */
    static String signedInWithMbWay() {
        String uid = signedIn();
        HashMap<String, HashMap<String, String>> acquirers = new HashMap<>();
        // The number appears twice: as the phoneNumber of the acquirer entry keyed "0", and as the
        // payment method's key. The write's callback is ignored; the settle below waits for it
        // instead.
        acquirers.put("0", new HashMap<>(Collections.singletonMap("phoneNumber", "912345678")));
        Firebase_DAL.getInstance().addNewPaymentMethod(uid, "912345678", new Payment_Method_Firebase(acquirers, "912345678", 0), v -> { });
        StandIns.settle();
        return uid;
    }

    private static String signedIn() {
        // System.nanoTime makes each email unique, so every call creates a fresh account rather
        // than colliding with one made earlier in the run.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("buyer" + System.nanoTime() + "@example.com", "secret123");
        StandIns.settle();
        // getCurrentUser is read only after settle. Reading it before sign-up completes would give
        // null and throw here.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        StandIns.termsAccepted(uid);
        // Neither this write nor termsAccepted is followed by a settle here. Both callers settle
        // after their own write before returning the uid.
        Firebase_DAL.getInstance().addTaxNumber(uid, "nif1", new TaxNumber("Ana Silva", "123456789", true), v -> { });
        return uid;
    }

    /** The booking the coach/activity screen gets from /routes/book for one adult. */
    static String book(String uid) throws Exception {
        // One passenger aged 30. The departure is now in seconds plus 86400 s, one day ahead, e.g.
        // now 1,700,000,000 gives 1,700,086,400.
        JSONObject body = new JSONObject().put("passengers", new JSONArray().put(new JSONObject().put("age", 30).put("name", "Ana Silva")))
                .put("outgoing_schedule", "act-1-opt-1").put("outgoing_departure_time", System.currentTimeMillis() / 1000 + 86400)
                .put("language", "pt").put("agencyId", 1);
        JSONObject reply = post(uid, "/routes/book", body);
        // The booking object is returned as a JSON string because ConfirmationActivity takes it as
        // a string extra named "booking".
        assertEquals("OK", reply.getString("status"));
        return reply.getJSONObject("booking").toString();
    }

    static JSONObject post(String uid, String path, JSONObject body) throws Exception {
        // The path is appended to the base URL from WSConstants. The x-access-token header "uid:"
        // plus the uid makes the request as that user.
        HttpURLConnection c = (HttpURLConnection) new URL(WSConstants.getInstance().getBelnolorUrl(ApplicationProvider.getApplicationContext()) + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("x-access-token", "uid:" + uid);
        // The body is written and the stream closed before the reply is read. getInputStream
        // throws for an error status, so a failed call fails the test instead of returning JSON.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Pays the booking: buy, 3-D Secure page, back; returns the checkout screen. */
    private ConfirmationActivity payBooking(boolean payerAccepts) throws Exception {
        String booking = book(signedInWithCard());
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ConfirmationActivity.class).putExtra("booking", booking)).get();
        StandIns.settle();
        // The pay button's label must start with "Pay (" and keep no "%", showing its amount was
        // filled in before the charge starts.
        String pay = ((TextView) checkout.findViewById(R.id.buyTV)).getText().toString();
        assertTrue(pay, pay.startsWith("Pay (") && !pay.contains("%"));
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        Intent secure = StandIns.nextStarted(checkout);
        assertNotNull(secure);
        assertEquals(AuthorizationWebViewActivity.class.getName(), secure.getComponent().getClassName());
        String chargeToken = secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY);
        // The result below is RESULT_OK either way. Only the backend's paid mark differs, so the
        // screen has to confirm the payment itself rather than trust the result code.
        if (payerAccepts) standIns.backend.markPaid(chargeToken);
        // Delivers the result as if the authorization page had returned with the same token.
        shadowOf(checkout).receiveResult(secure, Activity.RESULT_OK,
                new Intent().putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken));
        StandIns.settle();
        return checkout;
    }

    @Test
    public void paidBookingIsConfirmedWithItsTickets() throws Exception {
        ConfirmationActivity checkout = payBooking(true);
        // A confirmed payment finishes the screen and hands back the updated booking: status
        // "paid" and one outgoing ticket for the single adult.
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        JSONObject booking = new JSONObject(shadowOf(checkout).getResultIntent().getStringExtra("booking"));
        assertEquals("paid", booking.getString("status"));
        assertEquals(1, booking.getJSONArray("outgoingTickets").length());
    }

    @Test
    public void unpaidCardChargeLeavesTheBookingUnconfirmed() throws Exception {
        ConfirmationActivity checkout = payBooking(false);
        assertFalse(checkout.isFinishing());
        // The unpaid charge keeps the screen open with a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closedCardFormGetsNoMoreCardResults() throws Exception {
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                ConfirmationActivity.class).putExtra("booking", book(signedInWithCard()))).get();
        AddNewCreditCard form = new AddNewCreditCard();
        Bundle args = new Bundle();
        args.putString("url", checkout.getString(R.string.credit_card_url));
        form.setArguments(args);
        // The form gets its page URL through the "url" argument, then is added and removed at
        // once.
        checkout.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        checkout.getSupportFragmentManager().beginTransaction().remove(form).commitNow();
        // sendBroadcast returns false when no receiver is registered for the action. This passes
        // only if removing the form unregistered its RECEIVE_JSON receiver.
        assertFalse(LocalBroadcastManager.getInstance(checkout).sendBroadcast(new Intent(AddNewCreditCard.RECEIVE_JSON)));
    }

    @Test
    public void cardFormWhosePageFailsToLoadOffersARetry() throws Exception {
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                ConfirmationActivity.class).putExtra("booking", book(signedInWithCard()))).get();
        StandIns.settle();
        // The backend is stopped only after the checkout has settled, so the one thing that fails
        // is the form's page load.
        standIns.backend.stop();
        AddNewCreditCard form = new AddNewCreditCard();
        Bundle args = new Bundle();
        args.putString("url", checkout.getString(R.string.credit_card_url));
        form.setArguments(args);
        checkout.getSupportFragmentManager().beginTransaction().add(android.R.id.content, form).commitNow();
        StandIns.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        checkout.getSupportFragmentManager().beginTransaction().remove(form).commitNow(); // its receiver would outlive the test
    }

    @Test
    public void promoCodeTakesItsDiscountOffTheRouteTickets() throws Exception {
        // Both the price and RouteViewModel come from plannedRoute. The intent passes only the
        // passenger count.
        Route_DTO route = LiveTripJobTest.plannedRoute(signedInWithCard());
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ConfirmationActivity.class).putExtra("passengers", 1)).get();
        StandIns.settle();
        promoApplied(checkout);
        TextView total = checkout.findViewById(R.id.priceTotalTV);
        // The expected total is the route price less 10%, divided by 100 and formatted in euros,
        // e.g. 420 becomes 378 and then 3.78.
        assertEquals(CurrencyUtils.setCurrency("EUR").format(route.getFinalPrice() * 0.9 / 100.0), total.getText().toString());
    }

    /** The user enters the promo code VERAO10 (10% off) on the checkout. */
    private static void promoApplied(ConfirmationActivity checkout) {
        checkout.findViewById(R.id.promoTV).performClick();
        StandIns.settle();
        // The promo dialog is found by its fragment tag "promo". Its field sits somewhere inside
        // containerInsertPromocode, so editTextIn searches for it.
        Dialog promo = ((DialogFragment) checkout.getSupportFragmentManager().findFragmentByTag("promo")).getDialog();
        editTextIn(promo.findViewById(R.id.containerInsertPromocode)).setText("VERAO10");
        promo.findViewById(R.id.applyTV).performClick();
        StandIns.settle();
    }

    /** The MB WAY app's test build (the app is not a production build) on the device, with its launcher activity. */
    private static void mbWayInstalled() {
        // The MAIN/LAUNCHER filter gives the package a launcher activity like an installed app.
        // withoutTheMbWayAppTheCheckoutSaysSo leaves this out and gets the not-installed message.
        ComponentName main = new ComponentName(MBWAY_APP, MBWAY_APP + ".MainActivity");
        ShadowPackageManager packages = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Each test is a new app process: Payment_WS keeps its first caller's context for the life of the process. */
    @Before
    public void newProcess() throws Exception {
        // Clears the static instance field by reflection; a null target is allowed because the
        // field is static. Statics outlive each test's fresh application, so without this
        // Payment_WS would keep an earlier test's context.
        Field instance = Payment_WS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void mbWayPaymentWithAPromoCodeAcceptedInTheMbWayAppBuysTheRouteTicketsAtThePaidPrice() throws Exception {
        mbWayInstalled();
        String uid = signedInWithMbWay();
        Route_DTO route = LiveTripJobTest.plannedRoute(uid);
        // Binds the location service before the route details screen is launched.
        LiveTripJobTest.locationServiceBound();
        TripDetailsActivity details = StandIns.launch(TripDetailsActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), TripDetailsActivity.class).putExtra(TripDetailsActivity.EXTRA_PASSENGERS, 1)).get();
        StandIns.settle();
        details.findViewById(R.id.buyTV).performClick();
        // Buy starts the checkout for a result. The request code kept here is the one used to
        // return the checkout's result by hand further down.
        ShadowActivity.IntentForResult toCheckout = shadowOf(details).getNextStartedActivityForResult();
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class, toCheckout.intent).get();
        StandIns.settle();
        promoApplied(checkout);
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();

        Intent mbWay = StandIns.nextStarted(checkout);
        assertEquals(MBWAY_APP, mbWay.getComponent().getPackageName());
        // The amount is cast to int after the discount, which truncates, e.g. 425 * 0.9 = 382.5 is
        // sent as 382.
        int paid = mbWay.getIntExtra("amount", 0);
        assertEquals((int) (route.getFinalPrice() * 0.9), paid);
        // The payer accepts in the MB WAY app, which answers by starting the app that asked, with the result.
        standIns.backend.markPaid(mbWay.getStringExtra("userToken"));
        Context context = ApplicationProvider.getApplicationContext();
        // Builds the launch intent of the package the checkout named in androidKeyPackageName,
        // with the status and purchase token the MB WAY app would answer with.
        Intent answer = context.getPackageManager().getLaunchIntentForPackage(mbWay.getStringExtra("androidKeyPackageName"))
                .putExtra("status", "000").putExtra("purchaseToken", "mbway-purchase-1");
        // The splash screen finishes in onCreate, so Android neither starts nor resumes it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, answer).create().get();
        assertTrue(splash.isFinishing());
        StandIns.settle();
        // The splash screen passes the answer on to ConfirmationActivity, and the original
        // checkout ends with RESULT_OK.
        assertEquals(ConfirmationActivity.class.getName(), StandIns.nextStarted(splash).getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());

        // Returns the checkout's result to the details screen, which should then hold exactly one
        // ticket per transit leg.
        shadowOf(details).callOnActivityResult(toCheckout.requestCode, Activity.RESULT_OK, shadowOf(checkout).getResultIntent());
        StandIns.settle();
        assertEquals(route.getTransitLegs().size(), route.getTickets().size());
        JSONObject trips = post(uid, "/trips/scheduled", new JSONObject().put("user", uid)); // as My trips asks
        // The scheduled trip's price must equal the discounted amount sent to MB WAY, with zero
        // tolerance.
        assertEquals(paid, trips.getJSONObject("data").getJSONArray("scheduled").getJSONObject(0).getDouble("price"), 0);
    }

    @Test
    public void withoutTheMbWayAppTheCheckoutSaysSo() throws Exception {
        // mbWayInstalled is not called, so no activity is registered under the MB WAY package for
        // this test.
        LiveTripJobTest.plannedRoute(signedInWithMbWay());
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), ConfirmationActivity.class).putExtra("passengers", 1)).get();
        StandIns.settle();
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        // No activity may start; the screen stays open and shows the not-installed message as its
        // dialog text.
        assertNull(StandIns.nextStarted(checkout));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(checkout.getString(R.string.mbway_not_installed_message), message.getText().toString());
        assertFalse(checkout.isFinishing());
    }

    @Test
    public void cardChargeSendsEachAgencysFaresToItsOwnWallet() {
        List<CheckoutPayment_DTO> checkouts = new ArrayList<>();
        // Two fares of 210 each, to different wallets. convertCheckoutsToSplitPaymentViva with
        // "card" must give two split entries, in the order the fares were added.
        TripsHelper.setFareToCheckoutList(checkouts, fareTo("wallet-1"), false);
        TripsHelper.setFareToCheckoutList(checkouts, fareTo("wallet-2"), false);
        List<VivaWallet_DTO> wallets = TripsHelper.convertCheckoutsToSplitPaymentViva(checkouts, "card").getSplitList();
        assertEquals(2, wallets.size());
        assertEquals("wallet-1", wallets.get(0).getWalletID());
    }

    @Test
    public void paymentOptionsOfOneTypeKeepTheirOwnIds() throws Exception {
        // Decoding a second option must leave the first's evoMerchantId as "wallet-1". This would
        // fail if decode wrote to state shared across instances.
        PaymentOption_DTO first = new PaymentOption_DTO();
        first.decode(new JSONObject().put("evoMerchantId", "wallet-1"));
        new PaymentOption_DTO().decode(new JSONObject().put("evoMerchantId", "wallet-2"));
        assertEquals("wallet-1", first.getJSONObject().getString("evoMerchantId"));
    }

    private static Fare_DTO fareTo(String wallet) {
        Fare_DTO fare = new Fare_DTO();
        fare.setValue(210);
        fare.setEvoMerchantId(wallet);
        return fare;
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if there is
     * none. A null at the promo step would throw there.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Robolectric tests that drive the drawer's account screens and check what reaches Firestore, the
 * backend and the dialogs. Each test signs in a user with a profile through AccountTestSupport.
 * Most then store agreement to the current terms with agreedTo, so that PaymentActivity shows its
 * own content instead of starting AcceptTermsActivity. Screens are opened with StandIns.launch and
 * followed with next, with StandIns.settle called after each action whose effect is then read.
 * Results are read back from collections under users/uid, and the rule's backend supplies credits,
 * alerts and payment captures.
 */
package belnolor.belnolor.account;

import static belnolor.belnolor.account.AccountTestSupport.click;
import static belnolor.belnolor.account.AccountTestSupport.clickRow;
import static belnolor.belnolor.account.AccountTestSupport.signedInUser;
import static belnolor.belnolor.account.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import belnolor.belnolor.R;
import belnolor.belnolor.background.NotificationsWorker;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AboutPickActivity;
import belnolor.belnolor.home.navigation.CreditDetailsActivity;
import belnolor.belnolor.home.navigation.CreditsFragment;
import belnolor.belnolor.home.navigation.NotificationCenterActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.backend.AccountEndpoints;
import belnolor.belnolor.home.navigation.NotificationsProfileActivity;
import belnolor.belnolor.home.navigation.PaymentActivity;
import belnolor.belnolor.home.navigation.ProfileActivity;
import belnolor.belnolor.home.navigation.ReminderProfileActivity;
import belnolor.belnolor.onBoarding.termsConditions.AcceptTermsActivity;
import belnolor.belnolor.home.trip.AddPaymentMethod;
import belnolor.belnolor.onBoarding.termsConditions.UpdateActivity;
import belnolor.belnolor.profile.PaymentCreditCard;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.PickActivity;

/** Terms, payment data, credits and notifications, from the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * The rule gives each test its backend, reached as standIns.backend for credits and payments.
     */
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Fails when another class was started; otherwise launches the expected screen with the very
     * intent it was started with, so the caller's extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent next = StandIns.nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return StandIns.launch(expected, next).get();
    }

    /** What PickActivity.isTermsOk answers for the signed-in user. */
    private static String termsState() {
        // UpdateActivity only serves as the host on which isTermsOk is called.
        UpdateActivity any = StandIns.launch(UpdateActivity.class, new Intent()).get();
        // Keeps "none" if no listener method is called by the time it is read, so a missing answer
        // shows as a value of its own.
        AtomicReference<String> state = new AtomicReference<>("none");
        any.isTermsOk(new PickActivity.TermsListener() {
            public void accepted() { state.set("accepted"); }
            public void rejected() { state.set("rejected"); }
            public void pending() { state.set("pending"); }
        });
        // Read only after settling, since the listener may be called after isTermsOk returns.
        StandIns.settle();
        return state.get();
    }

    private static void agreedTo(String uid, String version) {
        // Dated now in the device's time zone, with the third argument left null.
        TermsAgreement_DTO agreement = new TermsAgreement_DTO(version, new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()), null);
        Firebase_DAL.getInstance().updateTermsAgreement(uid, agreement, null);
        StandIns.settle();
    }

    /**
     * With no agreement to the current version stored, opening payments starts the terms screen,
     * which next checks and launches.
     */
    private static AcceptTermsActivity termsScreenFromPayments() {
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        AcceptTermsActivity terms = next(payments, AcceptTermsActivity.class);
        StandIns.settle();
        return terms;
    }

    @Test
    public void updatedTermsAreAcceptedBeforePayments() {
        signedInUser("rita@example.org", "secret12", true);
        AcceptTermsActivity terms = termsScreenFromPayments();
        // Both the switch and the positive button are needed; the screen then finishes with
        // RESULT_OK and the stored answer reads accepted.
        click(terms, R.id.agreeSwitch);
        click(terms, R.id.positiveButton);
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals("accepted", termsState());
    }

    @Test
    public void notNowLeavesTheTermsRejected() {
        signedInUser("rita@example.org", "secret12", true);
        AcceptTermsActivity terms = termsScreenFromPayments();
        // Declining is stored too, so a later check answers rejected rather than pending.
        click(terms, R.id.negativeButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
        assertEquals("rejected", termsState());
    }

    @Test
    public void agreementToAnOlderVersionLeavesTheCurrentTermsPending() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        // Only an agreement to exactly the terms_version string counts: an older version string
        // gives pending, and the matching one gives accepted.
        agreedTo(uid, "old-" + ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        assertEquals("pending", termsState());
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        assertEquals("accepted", termsState());
    }

    /**
     * Agreeing first keeps payments from starting the terms screen; the tax-number form then fills
     * root_frame_account.
     */
    private static Fragment taxNumberScreen(String uid) {
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        click(payments, R.id.addTaxNumberTV);
        return payments.getSupportFragmentManager().findFragmentById(R.id.root_frame_account);
    }

    /**
     * Saving goes through the toolbar menu item action_save, not through a button.
     */
    private static void saveTaxNumber(Fragment screen, String name, String number) {
        View v = screen.getView();
        type(screen.getActivity(), v, R.id.containerNameLayout, name);
        type(screen.getActivity(), v, R.id.containerTaxIdLayout, number);
        ((Toolbar) v.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        StandIns.settle();
    }

    /**
     * Stays null if the query fails, since out is set only on success; the anonymous ArrayList
     * collects each document's fields.
     */
    private static List<Map<String, Object>> taxNumbers(String uid) {
        AtomicReference<List<Map<String, Object>>> out = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection("users/" + uid + "/taxNumbers").get()
                .addOnSuccessListener(q -> out.set(new java.util.ArrayList<Map<String, Object>>() {{
                    q.forEach(d -> add(d.getData()));
                }}));
        StandIns.settle();
        return out.get();
    }

    @Test
    public void validTaxNumberIsSavedForInvoices() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        saveTaxNumber(taxNumberScreen(uid), "Rita Lopes", "123456789");
        List<Map<String, Object>> saved = taxNumbers(uid);
        // 123456789 passes the form's check, so exactly one document is stored with it as number.
        assertEquals(1, saved.size());
        assertEquals("123456789", saved.get(0).get("number"));
    }

    @Test
    public void invalidTaxNumberIsRefused() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        Fragment screen = taxNumberScreen(uid);
        // 123456780 differs from the accepted number only in its last digit and is refused, so
        // nothing is stored.
        saveTaxNumber(screen, "Rita Lopes", "123456780");
        assertEquals(0, taxNumbers(uid).size());
        type(screen.getActivity(), screen.getView(), R.id.containerPostalCodeLayout, "2750"); // not of the form 0000-000
        // A valid number with a bad postal code is also refused, and the error is found as text
        // inside the postal code field.
        saveTaxNumber(screen, "Rita Lopes", "123456789");
        assertEquals(0, taxNumbers(uid).size());
        StringBuilder postal = new StringBuilder();
        AccountTestSupport.collectText(screen.getView().findViewById(R.id.containerPostalCodeLayout), postal);
        assertTrue(postal.toString(), postal.toString().contains("Código postal inválido"));
    }

    @Test
    public void postalCodeErrorThenPreferredOnBackKeepsTheStoredNumber() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        // Stored under id nif1 before the screen opens, so the list has one row to click.
        Firebase_DAL.getInstance().addTaxNumber(uid, "nif1", new TaxNumber("Rita Lopes", "123456789", false), v -> { });
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        clickRow(payments.findViewById(R.id.taxNumbersRV), 0);
        Fragment screen = payments.getSupportFragmentManager().findFragmentById(R.id.root_frame_account);
        View v = screen.getView();
        type(payments, v, R.id.containerPostalCodeLayout, "2750"); // not of the form 0000-000
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        StandIns.settle();
        // The default switch is flipped after the refused save, then each ImageButton child of the
        // toolbar is clicked, the back arrow among them.
        v.findViewById(R.id.defSwitch).performClick();
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        StandIns.settle();
        // Leaving this way must not overwrite the stored document: the first one still holds
        // 123456789.
        assertEquals("123456789", taxNumbers(uid).get(0).get("number"));
    }

    @Test
    public void fetchedServiceAlertsAreUnreadInTheNotificationCentre() {
        signedInUser("rita@example.org", "secret12", true);
        // What WorkManager runs every 15 minutes once MainActivity has started the notifications job, on a
        // thread of its own: the worker waits there for the platform's reply, which reaches the main looper.
        Thread work = new Thread(() -> new NotificationsWorker(ApplicationProvider.getApplicationContext(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork());
        // The loop settles in 200 ms steps for up to 10 s so that replies the worker waits for can
        // arrive; the assert fails if the worker is still running after that.
        work.start();
        for (long end = System.currentTimeMillis() + 10_000; work.isAlive() && System.currentTimeMillis() < end; ) {
            StandIns.settle(java.time.Duration.ofMillis(200));
        }
        assertTrue(!work.isAlive());
        StandIns.settle();
        NotificationCenterActivity centre = StandIns.launch(NotificationCenterActivity.class, new Intent()).get();
        RecyclerView unread = centre.findViewById(R.id.unreadNotificationsRV);
        // The backend's alerts arrive as two unread rows, and the empty layout is hidden.
        assertEquals(2, unread.getAdapter().getItemCount());
        assertEquals(View.GONE, centre.findViewById(R.id.emptyLayout).getVisibility());
        clickRow(unread, 0);
        // After the click the row's date must be filled in with no format placeholder such as %s
        // left in it.
        String date = ((TextView) unread.getChildAt(0).findViewById(R.id.dateTV)).getText().toString();
        assertTrue(date, !date.isEmpty() && !date.contains("%"));
        assertEquals(ServiceAlertActivity.class.getName(), StandIns.nextStarted(centre).getComponent().getClassName());
    }

    @Test
    public void notificationPreferencesAndRemindersAreSaved() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        ProfileActivity profile = StandIns.launch(ProfileActivity.class, new Intent()).get();
        click(profile, R.id.notificationsLayout);
        NotificationsProfileActivity preferences = next(profile, NotificationsProfileActivity.class);
        StandIns.settle();
        // Flipping the commute switch writes to users/uid/advanced/notifications at once, with no
        // separate save.
        click(preferences, R.id.commuteAlertsSwitch);
        Map<String, Object> stored = FirebaseFirestore.getInstance().collection("users/" + uid + "/advanced")
                .document("notifications").get().getResult().getData();
        assertEquals(true, stored.get("myCommuteReminders"));
        clickRow(preferences.findViewById(R.id.remindersRV), 0);
        ReminderProfileActivity reminder = next(preferences, ReminderProfileActivity.class);
        // Picking the third reminder row finishes with RESULT_OK and stores a one-element list
        // holding 900 as a Long.
        clickRow(reminder.findViewById(R.id.remindersRV), 2);
        assertEquals(Activity.RESULT_OK, shadowOf(reminder).getResultCode());
        stored = FirebaseFirestore.getInstance().collection("users/" + uid + "/advanced")
                .document("notifications").get().getResult().getData();
        assertEquals(Arrays.asList(900L), stored.get("upcomingTripReminders"));
    }

    /** The wallet's credits page. */
    private static RecyclerView creditsList(WalletActivity wallet) {
        StandIns.settle();
        // If no CreditsFragment is attached, credits stays null and the next line throws.
        Fragment credits = null;
        // When several CreditsFragment instances are attached, the last one found is used.
        for (Fragment f : wallet.getSupportFragmentManager().getFragments()) if (f instanceof CreditsFragment) credits = f;
        return credits.getView().findViewById(R.id.creditsRV);
    }

    /** On a window, as the pager fills its pages only once attached to one. */
    private static WalletActivity walletOnCredits() {
        return StandIns.launch(WalletActivity.class, new Intent().putExtra("goToCredits", true)).visible().get();
    }

    @Test
    public void creditsOfACancelledTripAreListedWithTheirDetails() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        // One credit of 185 from the cancelled trip T-9 is put on the backend for this user before
        // the wallet opens.
        AccountEndpoints.creditFromCancelledTrip(standIns.backend, uid, "T-9", "Lisboa Bus simples", 185, "Lisboa Bus");
        WalletActivity wallet = walletOnCredits();
        RecyclerView list = creditsList(wallet);
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(list, 0);
        CreditDetailsActivity details = next(wallet, CreditDetailsActivity.class);
        assertEquals("Lisboa Bus simples", ((android.widget.TextView) details.findViewById(R.id.creditNameTV)).getText().toString());
    }

    @Test
    public void developerModeOfAboutDeletesTheCredits() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        AccountEndpoints.creditFromCancelledTrip(standIns.backend, uid, "T-9", "Lisboa Bus simples", 185, "Lisboa Bus");
        AboutPickActivity about = StandIns.launch(AboutPickActivity.class, new Intent()).get();
        // The delete option stays hidden until developer mode is on.
        assertEquals(View.GONE, about.findViewById(R.id.deleteCreditsLayout).getVisibility());
        // Seven clicks on the version text open the password dialog under the tag debugDialog.
        for (int i = 0; i < 7; i++) about.findViewById(R.id.versionTV).performClick();
        StandIns.settle();
        AlertDialog password = (AlertDialog) ((DialogFragment) about.getSupportFragmentManager().findFragmentByTag("debugDialog")).getDialog();
        ((EditText) password.findViewById(R.id.pwdET)).setText(about.getString(R.string.developer_password));
        // The password from resources turns on developer mode, after which the delete option can
        // be clicked.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(about, R.id.deleteCreditsLayout);
        assertEquals(about.getString(R.string.credits_deleted_msg), ShadowToast.getTextOfLatestToast());
        // A wallet opened afresh lists no credits.
        assertEquals(0, creditsList(walletOnCredits()).getAdapter().getItemCount());
    }

    /** Payments, add a payment method, credit card: the card form after its details, with this CVV, are sent. */
    private static WebView cardSent(String uid, String cvv) {
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        click(payments, R.id.addPaymentMethodTV);
        // The first row of methodsRV opens the card form, into which number, expiry and CVV are
        // typed before addCardBtn sends them.
        clickRow(payments.getSupportFragmentManager().findFragmentById(R.id.root_frame_account).getView().findViewById(R.id.methodsRV), 0);
        View form = payments.getSupportFragmentManager().findFragmentById(R.id.root_frame_account).getView();
        type(payments, form, R.id.containerCardLayout, "4111111111111111");
        type(payments, form, R.id.containerExpireLayout, "12/30");
        type(payments, form, R.id.containerCVVLayout, cvv);
        form.findViewById(R.id.addCardBtn).performClick();
        StandIns.settle();
        return form.findViewById(R.id.webView);
    }

    /** The bank's 3-D Secure page sends the browser on to the gateway's return address. */
    private static void bankReturns(WebView web) {
        // Only the start of the return page is fired on the WebView's client; whether a card is
        // stored then depends on the backend's record of the payment.
        shadowOf(web).getWebViewClient().onPageStarted(web, ApplicationProvider.getApplicationContext().getString(R.string.credit_card_url) + "/3dsok", null);
        StandIns.settle();
    }

    private static int paymentMethods(String uid) {
        // Counts only on success, so a failed query reads 0.
        AtomicReference<Integer> count = new AtomicReference<>(0);
        FirebaseFirestore.getInstance().collection("users/" + uid + "/paymentMethods").get()
                .addOnSuccessListener(q -> q.forEach(d -> count.set(count.get() + 1)));
        StandIns.settle();
        return count.get();
    }

    @Test
    public void mbWayNumberSavedAtCheckoutIsListedAndChangedInPayments() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        // As the checkout's MB WAY form (AddNewMBway) stores a number: the drawer's list offers cards only to add.
        HashMap<String, HashMap<String, String>> acquirers = new HashMap<>();
        // Acquirer key "0" with a phoneNumber entry and type 0, stored with the number itself as
        // document id.
        acquirers.put("0", new HashMap<>(Collections.singletonMap("phoneNumber", "912345678")));
        Firebase_DAL.getInstance().addNewPaymentMethod(uid, "912345678", new Payment_Method_Firebase(acquirers, "912345678", 0), v -> { });
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        RecyclerView methods = payments.findViewById(R.id.paymentMethodsRV);
        assertEquals(1, methods.getAdapter().getItemCount());
        clickRow(methods, 0);
        View form = payments.getSupportFragmentManager().findFragmentById(R.id.root_frame_account).getView();
        // The old number is cleared with the delete icon before the new one is typed.
        form.findViewById(R.id.deletePhoneIV).performClick();
        type(payments, form, R.id.phoneET, "936543210");
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        StandIns.settle();
        Map<String, Object> stored = FirebaseFirestore.getInstance().collection("users/" + uid + "/paymentMethods")
                .document("912345678").get().getResult().getData();
        // The document keeps its id 912345678 while detail becomes the new number, and the list
        // still has one row, so saving edits rather than adds.
        assertEquals("936543210", stored.get("detail"));
        assertEquals(1, ((RecyclerView) payments.findViewById(R.id.paymentMethodsRV)).getAdapter().getItemCount());
    }

    @Test
    public void cardIsSavedOnceTheCaptureIsConfirmed() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        WebView bank = cardSent(uid, "123");
        // The payment sent last is marked paid before the bank returns, so the return finds a
        // confirmed capture.
        List<String> payments = standIns.backend.paymentIds();
        standIns.backend.markPaid(payments.get(payments.size() - 1));
        bankReturns(bank);
        assertEquals(1, paymentMethods(uid));
    }

    @Test
    public void unconfirmedCardCaptureSavesNoCard() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        // Without markPaid the same return stores no card.
        bankReturns(cardSent(uid, "123"));
        assertEquals(0, paymentMethods(uid));
    }

    @Test
    public void cardWithATwoDigitCvvIsNotSent() {
        cardSent(signedInUser("rita@example.org", "secret12", true), "12");
        // A two-digit CVV is stopped on the form, so no payment reaches the backend.
        assertTrue(standIns.backend.paymentIds().isEmpty());
    }

    @Test
    public void cardCaptureScreenLeftForAnotherGetsNoMoreResults() {
        signedInUser("rita@example.org", "secret12", true);
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        // The capture screen gets only its url argument, then is replaced by an empty Fragment on
        // the back stack.
        PaymentCreditCard capture = new PaymentCreditCard();
        Bundle args = new Bundle();
        args.putString("url", payments.getString(R.string.credit_card_url));
        capture.setArguments(args);
        FragmentManager fm = payments.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.root_frame_account, capture).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().replace(R.id.root_frame_account, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver is registered for the
        // action, so the replaced screen must have unregistered its receiver.
        assertFalse(LocalBroadcastManager.getInstance(payments).sendBroadcast(new Intent(PaymentCreditCard.RECEIVE_JSON)));
    }

    @Test
    public void cardCapturePageThatFailsToLoadOffersARetry() {
        signedInUser("rita@example.org", "secret12", true);
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        // With the backend stopped the capture page cannot load, and a retry dialog is expected.
        standIns.backend.stop();
        PaymentCreditCard capture = new PaymentCreditCard();
        Bundle args = new Bundle();
        args.putString("url", payments.getString(R.string.credit_card_url));
        capture.setArguments(args);
        payments.getSupportFragmentManager().beginTransaction().replace(R.id.root_frame_account, capture).commitNow();
        StandIns.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        payments.getSupportFragmentManager().beginTransaction().remove(capture).commitNow(); // its receiver would outlive the test
    }

    @Test
    public void addPaymentMethodScreenClosesFromItsBackArrow() {
        signedInUser("rita@example.org", "secret12", true);
        AddPaymentMethod add = StandIns.launch(AddPaymentMethod.class, new Intent()).get();
        Toolbar toolbar = add.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar, the back arrow among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(add.isFinishing());
    }

    /** A method of a type the list has no row of its own for (neither MB WAY nor card) still gets a row. */
    @Test
    public void paymentsListWithAMethodOfAnotherType() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        HashMap<String, HashMap<String, String>> acquirers = new HashMap<>();
        HashMap<String, String> card = new HashMap<>();
        card.put("issuer", "0");
        card.put("validThru", "12/30");
        acquirers.put("2", card);
        // Acquirer key "2" with type 2 makes a method that is neither MB WAY nor card; the list
        // must still lay out one row for it.
        Firebase_DAL.getInstance().addNewPaymentMethod(uid, "411111xxxxxx1111", new Payment_Method_Firebase(acquirers, "411111xxxxxx1111", 2), v -> { });
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        RecyclerView methods = payments.findViewById(R.id.paymentMethodsRV);
        // Rows exist only after layout, so the list is laid out off-window before its children are
        // counted.
        AccountTestSupport.layOut(methods);
        assertEquals(1, methods.getChildCount());
    }

    /** A card kept without its acquirers (as stored by an older version) is left out; the screen still lists. */
    @Test
    public void paymentsListWithACardStoredWithoutAcquirers() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        agreedTo(uid, ApplicationProvider.getApplicationContext().getString(R.string.terms_version));
        // Null acquirers with type 1; the screen must still finish loading and show the add
        // button.
        Firebase_DAL.getInstance().addNewPaymentMethod(uid, "4111", new Payment_Method_Firebase((HashMap<String, HashMap<String, String>>) null, "4111", 1), v -> { });
        PaymentActivity payments = StandIns.launch(PaymentActivity.class, new Intent()).get();
        StandIns.settle();
        assertEquals(View.VISIBLE, payments.findViewById(R.id.addPaymentMethodTV).getVisibility());
    }
}

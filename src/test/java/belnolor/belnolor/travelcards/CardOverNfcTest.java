package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.testing.backend.BackendServer;
import belnolor.belnolor.travelCards.CardConditionsActivity;
import belnolor.belnolor.travelCards.CascaisTravelCardActivity;
import belnolor.belnolor.travelCards.NaveganteMetropolitanoActivity;
import belnolor.belnolor.travelCards.PurchaseDetailsActivity;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.ScanToCancelComplete;
import belnolor.belnolor.travelCards.ScanToLoadCompleteActivity;
import belnolor.belnolor.travelCards.ScanCompletedActivity;
import belnolor.belnolor.travelCards.TurnNFCActivity;
import belnolor.belnolor.travelCards.adapters.NewFaresAdapter;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;

/** Reading a card's contracts over NFC, buying a fare and writing it on the card, cancelling it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTravelCard.class)
public class CardOverNfcTest {
    /**
     * Serial the scan intents expect and the default buyPaid card uses. A tap with any other
     * serial, such as "0499F1E2D3", is a different card.
     */
    static final String SERIAL = "0412A7B2C3";

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void signedInWithNfc() {
        // NFC is set up before sign-up so every screen launched later finds a working adapter.
        withNfc();
        // System.nanoTime makes the email unique, so each test signs up a new account. The
        // returned task is not awaited; later steps read getUid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nfc" + System.nanoTime() + "@example.com", "Secret123!");
    }

    /** A phone with NFC on, no card held to it yet. */
    static void withNfc() {
        // CHIPS is static, so clearing it keeps contracts written in one test out of the next.
        ShadowTravelCard.CHIPS.clear();
        // Three separate layers must agree for the app to see NFC: hardware present, the package
        // manager's FEATURE_NFC, and the default adapter enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(ApplicationProvider.getApplicationContext())).setEnabled(true);
    }

    /**
     * Builds the ScanCardActivity intent the app would send. The mode travels as the enum's name
     * string, and cardSerialNumber is the serial the screen will accept from a tap.
     */
    static Intent scan(WorkingModes_ENUM mode) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ScanCardActivity.class);
        intent.putExtra("mode", mode.name());
        intent.putExtra("cardName", "city");
        intent.putExtra("scannablePassID", 1);
        intent.putExtra("cardSerialNumber", SERIAL);
        intent.putExtra("cardID", "CARD-0001");
        return intent;
    }

    /**
     * Dispatches a tag built by ShadowTravelCard for that serial to the screen's adapter. It then
     * settles for 3000 ms so the card read or write and any back-end calls finish before
     * assertions.
     */
    static void tap(Activity screen, String serial) throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(ShadowTravelCard.card(serial));
        StandIns.settle(java.time.Duration.ofMillis(3000));
    }

    @Test
    public void readingTheCardShowsItsContracts() throws Exception {
        // A READ_CARD scan of the expected card should move on to ScanCompletedActivity with the
        // card's data.
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, scan(WorkingModes_ENUM.READ_CARD)).get();
        tap(screen, SERIAL);
        Intent next = StandIns.nextStarted(screen);
        assertEquals(ScanCompletedActivity.class.getName(), next.getComponent().getClassName());
        // The read card arrives as a parcelable Pass_DTO. Its first transaction is the first
        // contract on the chip.
        Pass_DTO card = next.getParcelableExtra(ScanCompletedActivity.CARD_DATA_EXTRA);
        assertEquals("Ana Silva", card.getHolder().getName());
        assertEquals("Passe Cidade Mensal", card.getTransactions().get(0).getProductName());
    }

    @Test
    public void anotherCardThanTheScreensIsRefused() throws Exception {
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, scan(WorkingModes_ENUM.READ_CARD)).get();
        // The screen was launched for SERIAL, so this tap comes from another card and must only
        // produce the wrong-card message.
        tap(screen, "0499F1E2D3");
        assertEquals(screen.getString(R.string.scan_card_wrong_card), ((TextView) screen.findViewById(R.id.msgTV)).getText().toString());
    }

    @Test
    public void anUnpaidFareIsNotLoaded() throws Exception {
        // LOAD_CARD needs a product and a pick transaction. "pick-unpaid" was never paid through
        // buyPaid, so the load must be refused.
        Intent intent = scan(WorkingModes_ENUM.LOAD_CARD);
        intent.putExtra("productID", "P-1-10V");
        intent.putExtra("pickTransactionId", "pick-unpaid");
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, intent).get();
        tap(screen, SERIAL);
        assertEquals(screen.getString(R.string.scan_card_load_error_msg), ((TextView) screen.findViewById(R.id.msgTV)).getText().toString());
        // The chip still holds its two contracts, so nothing was appended by the refused load.
        assertEquals(2, ShadowTravelCard.CHIPS.get(SERIAL).size());
    }

    /** The result the callee finished with, handed back to the screen that started it. */
    static void returnTo(Activity caller, Intent started, Activity callee) {
        // Hands the callee's result code and result intent to the caller's onActivityResult, then
        // settles so whatever the caller starts in response is recorded.
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        StandIns.settle();
    }

    @Test
    public void aFareBoughtFromTheCardScreenIsWrittenOnTheCard() throws Exception {
        String uid = FirebaseAuth.getInstance().getUid();
        StandIns.termsAccepted(uid);
        StandIns.cardStored(uid);
        StandIns.settle();
        // Identifying id 12345678 with scannable pass 1 links the card to the user on the
        // back-end.
        post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
        TravelCardActivity card = CardScreenTest.openCard();
        card.findViewById(R.id.addFareTV).performClick();
        StandIns.settle();
        ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("ScanToAction")).getDialog().findViewById(R.id.positiveTV).performClick();
        // Confirming the scan dialog starts a scan; the card screen needs that read before it can
        // offer fares.
        Intent read = StandIns.nextStarted(card);
        ScanCardActivity reading = StandIns.launch(ScanCardActivity.class, read).get();
        tap(reading, SERIAL);
        // Only after the read result comes back does the card screen show the NewFareBottomSheet.
        returnTo(card, read, reading);

        DialogFragment fares = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("NewFareBottomSheet");
        // Row 0 is bound as the list would bind it. Either decimal separator is accepted because
        // the formatting depends on locale.
        String pass = ((TextView) CardScreenTest.row(fares.getDialog().findViewById(R.id.faresRV), 0).itemView.findViewById(R.id.farePriceTV)).getText().toString();
        assertTrue(pass, pass.contains("40,00") || pass.contains("40.00")); // "Passe Cidade Mensal", 40 €
        // Row 1 starts the fare's introduction screen. Its addBtn then leads to checkout.
        CardScreenTest.row(fares.getDialog().findViewById(R.id.faresRV), 1).itemView.performClick(); // "10 viagens"
        Intent intro = StandIns.nextStarted(card);
        NaveganteMetropolitanoActivity fare = StandIns.launch(NaveganteMetropolitanoActivity.class, intro).get();
        fare.findViewById(R.id.addBtn).performClick();
        StandIns.settle();
        Intent confirm = StandIns.nextStarted(fare);
        ConfirmationActivity checkout = StandIns.launch(ConfirmationActivity.class, confirm).get();
        StandIns.settle();
        String total = ((TextView) checkout.findViewById(R.id.priceTotalTV)).getText().toString();
        // The checkout total for the 10-trip fare is 15, again in either decimal form.
        assertTrue(total, total.contains("15,00") || total.contains("15.00"));
        checkout.findViewById(R.id.buyTV).performClick();
        StandIns.settle();
        // Buying starts the authorization web view, carrying the charge token under
        // CHARGE_TOKEN_KEY.
        Intent secure = StandIns.nextStarted(checkout);
        String chargeToken = secure.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY);
        // The test pays the charge on the back-end itself, then returns RESULT_OK with the same
        // token, as the web view would.
        standIns.backend.markPaid(chargeToken);
        shadowOf(checkout).receiveResult(secure, Activity.RESULT_OK, new Intent().putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken));
        StandIns.settle();
        // Results unwind in reverse order of launch: checkout to the fare screen, then the fare
        // screen to the card screen.
        returnTo(fare, confirm, checkout);
        returnTo(card, intro, fare);

        // After the purchase the card screen starts a LOAD_CARD scan to write the fare on the
        // chip.
        Intent load = StandIns.nextStarted(card);
        assertEquals(WorkingModes_ENUM.LOAD_CARD.name(), load.getStringExtra("mode"));
        ScanCardActivity loading = StandIns.launch(ScanCardActivity.class, load).get();
        tap(loading, SERIAL);
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        List<String> chip = ShadowTravelCard.CHIPS.get(SERIAL);
        // The written contract is appended at the end of the chip's list. Its id equals the
        // cardLoadID the scan returns.
        assertEquals(shadowOf(loading).getResultIntent().getStringExtra("cardLoadID"), chip.get(chip.size() - 1));
        // The back-end's list of the user's cards now shows the written fare.
        assertTrue(post("/travelCards/user/get", "{}", uid).contains("\"productName\":\"10 viagens\""));
    }

    @Test
    public void aLoadTheServerDidNotTakeIsSavedByItsTransactionOnRetry() throws Exception {
        String uid = FirebaseAuth.getInstance().getUid();
        // buyPaid returns the pick transaction id of the bought, not yet written fare.
        String pick = buyPaid(standIns, "P-1-10V");
        TravelCardActivity card = CardScreenTest.openCard();
        card.findViewById(R.id.addFareTV).performClick();
        StandIns.settle();
        ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("ScanToAction")).getDialog().findViewById(R.id.positiveTV).performClick();
        Intent scan = StandIns.nextStarted(card);
        // as a scan returns when the card was written but its save did not reach the server
        shadowOf(card).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("savedOnServer", false).putExtra("pickTransactionId", pick));
        StandIns.settle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmTV).performClick();
        StandIns.settle();
        // After the retry no transaction is left with transactionInCard false.
        assertFalse(post("/travelCards/user/get", "{}", uid).contains("\"transactionInCard\":false"));
    }

    /** A bought fare left pending, and the card screen's "complete saving" of it: the card read, then the save screen's button, with NFC on or off by then. */
    static TravelCardActivity pendingFareSaveConfirmed(StandIns standIns, boolean nfcOn) throws Exception {
        // The fare is bought and paid but never written, so the card screen shows it as pending.
        buyPaid(standIns, "P-1-10V");
        TravelCardActivity card = CardScreenTest.openCard();
        // cardActionCV is the card screen's "complete saving" action for the pending fare.
        card.findViewById(R.id.cardActionCV).performClick(); // "complete saving" the pending fare
        StandIns.settle();
        ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("ScanToAction")).getDialog().findViewById(R.id.positiveTV).performClick();
        // The read scan's result is RESULT_OK with an empty intent. The card screen then opens
        // ScanToLoadCompleteActivity.
        shadowOf(card).receiveResult(StandIns.nextStarted(card), Activity.RESULT_OK, new Intent());
        StandIns.settle();
        Intent save = StandIns.nextStarted(card);
        ScanToLoadCompleteActivity saving = StandIns.launch(ScanToLoadCompleteActivity.class, save).get();
        saving.findViewById(R.id.scanTV).performClick();
        // NFC is set before the save screen's result reaches the card screen, since that is when
        // the card screen checks the adapter.
        shadowOf(NfcAdapter.getDefaultAdapter(card)).setEnabled(nfcOn);
        returnTo(card, save, saving);
        return card;
    }

    @Test
    public void aPendingFareSavedAfterTurningNfcOnIsStillRestored() throws Exception {
        // With NFC off at that moment, the card screen must first start TurnNFCActivity.
        TravelCardActivity card = pendingFareSaveConfirmed(standIns, false);
        Intent turnOn = StandIns.nextStarted(card);
        TurnNFCActivity turning = StandIns.launch(TurnNFCActivity.class, turnOn).get();
        // goToSettingsTV starts the settings screen. NFC is switched on while it is "open", and
        // its result comes back with no data.
        turning.findViewById(R.id.goToSettingsTV).performClick();
        shadowOf(NfcAdapter.getDefaultAdapter(card)).setEnabled(true);
        shadowOf(turning).receiveResult(StandIns.nextStarted(turning), Activity.RESULT_OK, null);
        returnTo(card, turnOn, turning);
        // Once back from the NFC screen, the save must continue as a RESTORE scan.
        assertEquals(WorkingModes_ENUM.RESTORE.name(), StandIns.nextStarted(card).getStringExtra("mode"));
    }

    @Test
    public void aCardRefreshAnsweredWithAnotherCodeEndsTheWaitWithAnError() throws Exception {
        post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", FirebaseAuth.getInstance().getUid());
        TravelCardActivity card = CardScreenTest.openCard();
        card.findViewById(R.id.addFareTV).performClick();
        StandIns.settle();
        ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("ScanToAction")).getDialog().findViewById(R.id.positiveTV).performClick();
        Intent scan = StandIns.nextStarted(card);
        // The refusing server is started after the scan intent, so only the refresh that follows
        // the scan result meets code "991".
        HttpServer refusing = refusing(standIns, null);
        try {
            shadowOf(card).receiveResult(scan, Activity.RESULT_OK, new Intent());
            StandIns.settle();
            // The wait must end: the loading layout is gone and an error alert is showing.
            assertEquals(View.GONE, card.findViewById(R.id.loadingLayout).getVisibility());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // Stopping the refusing server frees the back-end port.
            refusing.stop(0);
        }
    }

    @Test
    public void aFreeFareInAReusedRowOfTheFaresSheetShowsNoPrice() {
        // Two products priced 4000 and 0 are given straight to the adapter, with a click listener
        // that does nothing.
        NewFaresAdapter fares = new NewFaresAdapter(Arrays.asList(new Product_DTO("P-1-MENSAL", "Passe Cidade Mensal", "", 4000, null),
                new Product_DTO("P-1-FREE", "Viagem gratuita", "", 0, null)), position -> { });
        // One holder of view type 0 is created directly, with no RecyclerView laid out.
        NewFaresAdapter.ViewHolder row = fares.createViewHolder(new FrameLayout(ApplicationProvider.getApplicationContext()), 0);
        fares.bindViewHolder(row, 0);
        // Binding the same holder a second time reproduces a recycled row.
        fares.bindViewHolder(row, 1); // the row scrolled out and reused for the free fare
        TextView price = row.itemView.findViewById(R.id.farePriceTV);
        // Passes only if the free fare's row does not still show the earlier 40 price.
        assertFalse(price.getText().toString(), price.getVisibility() == View.VISIBLE && price.getText().toString().contains("40"));
    }

    @Test
    public void aLoadedFareIsCancelledFromTheCardScreen() throws Exception {
        // The fare is bought and written on the card before the card screen opens, so its history
        // holds a loaded purchase.
        String pick = buyPaid(standIns, "P-1-10V");
        Intent load = scan(WorkingModes_ENUM.LOAD_CARD);
        load.putExtra("productID", "P-1-10V");
        load.putExtra("pickTransactionId", pick);
        tap(StandIns.launch(ScanCardActivity.class, load).get(), SERIAL); // the bought fare, on the card

        TravelCardActivity card = CardScreenTest.openCard();
        card.findViewById(R.id.purchaseLayout).performClick();
        Intent history = StandIns.nextStarted(card);
        PassFare_DTO bought = history.<PassFare_DTO>getParcelableArrayListExtra("passFares").get(0);
        // The history's tap on a purchase is rebuilt by hand: the same card and fare extras, sent
        // to PurchaseDetailsActivity.
        Intent details = new Intent(card, PurchaseDetailsActivity.class); // the history's tap on the purchase
        details.putExtra("travelCard", (Pass_DTO) history.getParcelableExtra("travelCard"));
        details.putExtra("passFare", bought);
        PurchaseDetailsActivity purchase = StandIns.launch(PurchaseDetailsActivity.class, details).get();
        StandIns.settle();
        // Cancelling goes through three screens in turn: the conditions, a read scan of the card,
        // and a confirmation screen. Each result is returned before the next screen starts.
        purchase.findViewById(R.id.cancelCV).performClick();
        Intent conditions = StandIns.nextStarted(purchase);
        CardConditionsActivity agreeing = StandIns.launch(CardConditionsActivity.class, conditions).get();
        agreeing.findViewById(R.id.scanTV).performClick();
        returnTo(purchase, conditions, agreeing);
        Intent read = StandIns.nextStarted(purchase);
        ScanCardActivity reading = StandIns.launch(ScanCardActivity.class, read).get();
        tap(reading, SERIAL);
        returnTo(purchase, read, reading);
        Intent confirm = StandIns.nextStarted(purchase);
        ScanToCancelComplete confirming = StandIns.launch(ScanToCancelComplete.class, confirm).get();
        confirming.findViewById(R.id.scanTV).performClick();
        returnTo(purchase, confirm, confirming);

        // Confirming ends in an UNLOAD_CARD scan that removes the contract from the chip.
        Intent unload = StandIns.nextStarted(purchase);
        assertEquals(WorkingModes_ENUM.UNLOAD_CARD.name(), unload.getStringExtra("mode"));
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, unload).get();
        tap(screen, SERIAL);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The bought fare's cardLoadId is no longer on the chip.
        assertFalse(ShadowTravelCard.CHIPS.get(SERIAL).contains(bought.getCardLoadId()));
        Pass_DTO after = shadowOf(screen).getResultIntent().getParcelableExtra("cardData");
        // Only the original monthly pass is left in the card data the unload scan returns.
        assertEquals(1, after.getTransactions().size());
        assertEquals("Passe Cidade Mensal", after.getTransactions().get(0).getProductName());
        // A fresh card screen lists the cancellation as the newest entry of the history.
        TravelCardActivity again = CardScreenTest.openCard();
        again.findViewById(R.id.purchaseLayout).performClick();
        PassFare_DTO cancelled = StandIns.nextStarted(again).<PassFare_DTO>getParcelableArrayListExtra("passFares").get(0);
        assertEquals(PassFare_DTO.Type.CANCELLATION, cancelled.getType());
    }

    /** The line card is refunded without a scan: when the refund fails, trying again is that same refund. */
    @Test
    public void aRefundWithoutAScanThatFailsIsTriedAgainWithoutAScan() throws Exception {
        // Buys a monthly fare for the second card, using id 87654321, scannable pass 2 and serial
        // 0499F1E2D3.
        buyPaid(standIns, "P-2-MENSAL", "87654321", 2, "0499F1E2D3");
        WalletActivity wallet = CardScreenTest.wallet();
        CardScreenTest.firstRow(wallet.findViewById(R.id.travelCardsRV)).itemView.performClick();
        StandIns.settle();
        Intent open;
        // Started intents other than the Cascais card screen's are skipped until it is found.
        do {
            open = StandIns.nextStarted(wallet);
        } while (!CascaisTravelCardActivity.class.getName().equals(open.getComponent().getClassName()));
        CascaisTravelCardActivity card = StandIns.launch(CascaisTravelCardActivity.class, open).get();
        StandIns.settle();
        card.findViewById(R.id.purchaseLayout).performClick();
        Intent history = StandIns.nextStarted(card);
        Intent details = new Intent(card, PurchaseDetailsActivity.class); // the history's tap on the purchase
        details.putExtra("travelCard", (Pass_DTO) history.getParcelableExtra("travelCard"));
        details.putExtra("passFare", history.<PassFare_DTO>getParcelableArrayListExtra("passFares").get(0));
        PurchaseDetailsActivity purchase = StandIns.launch(PurchaseDetailsActivity.class, details).get();
        StandIns.settle();
        // For this card, cancelling goes straight to the confirmation screen, with no conditions
        // and no scan.
        purchase.findViewById(R.id.cancelCV).performClick();
        Intent confirm = StandIns.nextStarted(purchase);
        ScanToCancelComplete confirming = StandIns.launch(ScanToCancelComplete.class, confirm).get();
        // The confirmation button's label is kept, to compare with the retry's label later.
        String refund = ((SolidButton) confirming.findViewById(R.id.scanTV)).getText();
        confirming.findViewById(R.id.scanTV).performClick();
        // The refusing server is up while the confirmation's result is handled, so the refund call
        // gets code "991" and fails.
        HttpServer refusing = refusing(standIns, null);
        try {
            returnTo(purchase, confirm, confirming);
        } finally {
            refusing.stop(0);
        }
        // The purchase screen's try-again must reopen the same refund confirmation, without a
        // scan.
        purchase.findViewById(R.id.tryAgainTV).performClick();
        ScanToCancelComplete again = StandIns.launch(ScanToCancelComplete.class, StandIns.nextStarted(purchase)).get();
        assertEquals(refund, ((SolidButton) again.findViewById(R.id.scanTV)).getText());
    }

    /** A contract without a product name ahead of the pending fare on the card: completing the fare's save still scans to restore it. */
    @Test
    public void aPendingFareIsRestoredPastAContractWithoutAName() throws Exception {
        standIns.useBackendWith("\"transactions\": \\[\n(\\s*)\\{\"id\": \"T-0001\"",
                "\"transactions\": [\n$1{\"id\": \"T-0000\", \"cardId\": \"CARD-0001\", \"loadDate\": {\"time\": \"@now-40d\"}, \"transactionInCard\": false},\n$1{\"id\": \"T-0001\"");
        TravelCardActivity card = pendingFareSaveConfirmed(standIns, true);
        Intent restore = StandIns.nextStarted(card);
        assertEquals(WorkingModes_ENUM.RESTORE.name(), restore.getStringExtra("mode"));
        // The restore scan carries the pending load's id, which starts with "load-".
        assertTrue(restore.getStringExtra("cardLoadID").startsWith("load-"));
    }

    /** In the back-end stand-in's place: the user's cards as given (when not null), any other call answered with a code other than "000". */
    static HttpServer refusing(StandIns standIns, String userCards) throws Exception {
        standIns.backend.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), BackendServer.DEFAULT_PORT), 0);
        server.createContext("/", exchange -> {
            // The user's card list is answered with userCards only when it is not null. Every
            // other path gets the refusing reply.
            boolean cards = userCards != null && exchange.getRequestURI().getPath().endsWith("/travelCards/user/get");
            byte[] reply = (cards ? userCards : "{\"code\":\"991\",\"message\":\"Cartão indisponível\"}").getBytes(StandardCharsets.UTF_8);
            // The status is always 200, so the failure is only in the body's code "991".
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** What a purchase leaves on the back-end: the card charge started, paid by the test, and the fare registered. */
    static String buyPaid(StandIns standIns, String productId) throws Exception {
        // Defaults to the first card: id 12345678, scannable pass 1 and SERIAL.
        return buyPaid(standIns, productId, "12345678", 1, SERIAL);
    }

    /** The same, for the data file's card of that id number, scannable pass and serial. */
    static String buyPaid(StandIns standIns, String productId, String idNumber, int scannablePassId, String serial) throws Exception {
        String uid = FirebaseAuth.getInstance().getUid();
        // Links the card to the user, then registers the fare twice. The first call, with a card
        // token, starts the charge.
        post("/travelCards/identify", "{\"idNumber\":\"" + idNumber + "\",\"scannablePassId\":\"" + scannablePassId + "\"}", uid);
        String fare = "\"productId\":\"" + productId + "\",\"cardSerialNumber\":\"" + serial + "\"";
        post("/v1/passes/user/fare/register", "{" + fare + ",\"cardToken\":\"tok\"}", uid);
        List<String> payments = standIns.backend.paymentIds();
        String payment = payments.get(payments.size() - 1);
        standIns.backend.markPaid(payment);
        // The second register carries the paid charge token. Its reply holds
        // transaction.pendingLoad.pickTransactionId, which is returned.
        String reply = post("/v1/passes/user/fare/register", "{" + fare + ",\"chargeToken\":\"" + payment + "\"}", uid);
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("transaction")
                .getAsJsonObject("pendingLoad").get("pickTransactionId").getAsString();
    }

    static String post(String path, String body, String uid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("x-access-token", "uid:" + uid);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a failing call fails the
        // test.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

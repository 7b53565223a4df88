package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.ScanCompletedActivity;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

/** Jobs 46 and 47: reading a card's contracts over NFC, and writing a bought fare on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTravelCard.class)
public class CardOverNfcTest {
    static final String SERIAL = "0412A7B2C3";

    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void signedInWithNfc() {
        ShadowTravelCard.CHIPS.clear();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nfc" + System.nanoTime() + "@example.com", "Secret123!");
    }

    static Intent scan(WorkingModes_ENUM mode) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ScanCardActivity.class);
        intent.putExtra("mode", mode.name());
        intent.putExtra("cardName", "city");
        intent.putExtra("scannablePassID", 1);
        intent.putExtra("cardSerialNumber", SERIAL);
        intent.putExtra("cardID", "CARD-0001");
        return intent;
    }

    static void tap(Activity screen, String serial) throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(ShadowTravelCard.card(serial));
        StandIns.settle(java.time.Duration.ofMillis(3000));
    }

    @Test
    public void readingTheCardShowsItsContracts() throws Exception {
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, scan(WorkingModes_ENUM.READ_CARD)).get();
        tap(screen, SERIAL);
        Intent next = StandIns.nextStarted(screen);
        assertEquals(ScanCompletedActivity.class.getName(), next.getComponent().getClassName());
        Pass_DTO card = next.getParcelableExtra(ScanCompletedActivity.CARD_DATA_EXTRA);
        assertEquals("Ana Silva", card.getHolder().getName());
        assertEquals("Passe Cidade Mensal", card.getTransactions().get(0).getProductName());
    }

    @Test
    public void anotherCardThanTheScreensIsRefused() throws Exception {
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, scan(WorkingModes_ENUM.READ_CARD)).get();
        tap(screen, "0499F1E2D3");
        assertEquals(screen.getString(R.string.scan_card_wrong_card), ((TextView) screen.findViewById(R.id.msgTV)).getText().toString());
    }

    @Test
    public void anUnpaidFareIsNotLoaded() throws Exception {
        Intent intent = scan(WorkingModes_ENUM.LOAD_CARD);
        intent.putExtra("productID", "P-1-10V");
        intent.putExtra("pickTransactionId", "pick-unpaid");
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, intent).get();
        tap(screen, SERIAL);
        assertEquals(screen.getString(R.string.scan_card_load_error_msg), ((TextView) screen.findViewById(R.id.msgTV)).getText().toString());
        assertEquals(2, ShadowTravelCard.CHIPS.get(SERIAL).size());
    }

    @Test
    public void aPaidFareIsWrittenOnTheCard() throws Exception {
        String pick = buyPaid(standIns, "P-1-10V");
        Intent intent = scan(WorkingModes_ENUM.LOAD_CARD);
        intent.putExtra("productID", "P-1-10V");
        intent.putExtra("pickTransactionId", pick);
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, intent).get();
        tap(screen, SERIAL);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<String> chip = ShadowTravelCard.CHIPS.get(SERIAL);
        assertEquals(shadowOf(screen).getResultIntent().getStringExtra("cardLoadID"), chip.get(chip.size() - 1));
    }

    @Test
    public void aLoadedFareIsCancelledOffTheCard() throws Exception {
        String pick = buyPaid(standIns, "P-1-10V");
        Intent load = scan(WorkingModes_ENUM.LOAD_CARD);
        load.putExtra("productID", "P-1-10V");
        load.putExtra("pickTransactionId", pick);
        ScanCardActivity loading = StandIns.launch(ScanCardActivity.class, load).get();
        tap(loading, SERIAL);
        String loadId = shadowOf(loading).getResultIntent().getStringExtra("cardLoadID");

        Intent unload = scan(WorkingModes_ENUM.UNLOAD_CARD);
        unload.putExtra("cardLoadID", loadId);
        unload.putExtra("pickTransactionId", pick);
        ScanCardActivity screen = StandIns.launch(ScanCardActivity.class, unload).get();
        tap(screen, SERIAL);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(ShadowTravelCard.CHIPS.get(SERIAL).contains(loadId));
        Pass_DTO card = shadowOf(screen).getResultIntent().getParcelableExtra("cardData");
        assertEquals(1, card.getTransactions().size());
        assertEquals("Passe Cidade Mensal", card.getTransactions().get(0).getProductName());
    }

    /** What a purchase leaves on the back-end: the card charge started, paid by the test, and the fare registered. */
    static String buyPaid(StandIns standIns, String productId) throws Exception {
        String uid = FirebaseAuth.getInstance().getUid();
        post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
        String fare = "\"productId\":\"" + productId + "\",\"cardSerialNumber\":\"" + SERIAL + "\"";
        post("/v1/passes/user/fare/register", "{" + fare + ",\"cardToken\":\"tok\"}", uid);
        List<String> payments = standIns.backend.paymentIds();
        String payment = payments.get(payments.size() - 1);
        standIns.backend.markPaid(payment);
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
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

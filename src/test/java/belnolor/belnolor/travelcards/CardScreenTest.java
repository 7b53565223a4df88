package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.DownloadInvoiceActivity;
import belnolor.belnolor.travelCards.MiFareTravelCardActivity;
import belnolor.belnolor.travelCards.PurchaseDetailsActivity;
import belnolor.belnolor.travelCards.PurchaseHistoryActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

/** From the card's screen: purchase history, removing the card, switching it to digital. */
@RunWith(RobolectricTestRunner.class)
public class CardScreenTest {
    @Rule
    public StandIns standIns = new StandIns();

    private String uid;

    @Before
    public void signedInWithACard() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("card" + System.nanoTime() + "@example.com", "Secret123!");
        uid = FirebaseAuth.getInstance().getUid();
        // Each test starts with the user's card already linked on the back-end.
        CardOverNfcTest.post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
    }

    /** The wallet, with its cards shown and kept on the phone. */
    static WalletActivity wallet() {
        // The wallet is made visible and settled, so its cards are loaded and saved on the phone.
        WalletActivity wallet = StandIns.launch(WalletActivity.class, new Intent(ApplicationProvider.getApplicationContext(), WalletActivity.class)).visible().get();
        StandIns.settle();
        return wallet;
    }

    /** The list's first row, bound as the list shows it. */
    static RecyclerView.ViewHolder firstRow(RecyclerView list) {
        return row(list, 0);
    }

    /**
     * Creates and binds a new holder for the position, so the row reflects what binding produces
     * rather than what was laid out.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The card's screen, opened by tapping the wallet's first card. */
    static TravelCardActivity openCard() {
        WalletActivity wallet = wallet();
        firstRow(wallet.findViewById(R.id.travelCardsRV)).itemView.performClick();
        StandIns.settle();
        Intent next;
        // Skips started intents that are not the card screen's. The loop stops at null when
        // nothing more was started.
        do {
            next = StandIns.nextStarted(wallet);
        } while (next != null && !TravelCardActivity.class.getName().equals(next.getComponent().getClassName()));
        TravelCardActivity card = StandIns.launch(TravelCardActivity.class, next).visible().get();
        StandIns.settle();
        return card;
    }

    @Test
    public void thePurchaseHistoryListsTheCardsPurchases() throws Exception {
        CardOverNfcTest.buyPaid(standIns, "P-1-10V");
        TravelCardActivity card = openCard();
        card.findViewById(R.id.purchaseLayout).performClick();
        Intent next = StandIns.nextStarted(card);
        assertEquals(PurchaseHistoryActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<PassFare_DTO> fares = next.getParcelableArrayListExtra("passFares");
        assertEquals(1, fares.size());
        assertEquals("10 viagens", fares.get(0).getProductName());
        PurchaseHistoryActivity history = StandIns.launch(PurchaseHistoryActivity.class, next).get();
        StandIns.settle();
        // Each history row is a month, and its own faresRV lists that month's purchases.
        RecyclerView.ViewHolder month = firstRow(history.findViewById(R.id.historyRV));
        String bought = ((TextView) firstRow(month.itemView.findViewById(R.id.faresRV)).itemView.findViewById(R.id.dateTV)).getText().toString();
        // A purchase made today is dated "Today, " with no unfilled format placeholder left.
        assertTrue(bought, bought.startsWith("Today, ") && !bought.contains("%"));

        Intent details = new Intent(card, PurchaseDetailsActivity.class); // the history's tap on the purchase
        details.putExtra("travelCard", (Pass_DTO) next.getParcelableExtra("travelCard"));
        details.putExtra("passFare", fares.get(0));
        PurchaseDetailsActivity purchase = StandIns.launch(PurchaseDetailsActivity.class, details).get();
        StandIns.settle();
        purchase.findViewById(R.id.downloadTV).performClick();
        StandIns.settle();
        Intent invoice = StandIns.nextStarted(purchase);
        assertEquals(DownloadInvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // The invoice address ends with the purchase's pick transaction id.
        assertTrue(invoice.getStringExtra(DownloadInvoiceActivity.EXTRA_INVOICE_URL).endsWith("/invoices/" + fares.get(0).getPickTransactionId()));
    }

    @Test
    public void aHistoryReloadAnsweredWithAnotherCodeEndsTheWaitWithAnError() throws Exception {
        CardOverNfcTest.buyPaid(standIns, "P-1-10V");
        TravelCardActivity card = openCard();
        card.findViewById(R.id.purchaseLayout).performClick();
        PurchaseHistoryActivity history = StandIns.launch(PurchaseHistoryActivity.class, StandIns.nextStarted(card)).get();
        StandIns.settle();
        // The refusing server still answers the user's cards with the real list fetched just
        // before, so only the other calls fail.
        HttpServer refusing = CardOverNfcTest.refusing(standIns, CardOverNfcTest.post("/travelCards/user/get", "{}", uid));
        try {
            firstRow(firstRow(history.findViewById(R.id.historyRV)).itemView.findViewById(R.id.faresRV)).itemView.performClick();
            // the purchase's details closed after a change, as after cancelling it
            shadowOf(history).receiveResult(StandIns.nextStarted(history), Activity.RESULT_OK, new Intent().putExtra(PurchaseHistoryActivity.UPDATED_EXTRA, true));
            StandIns.settle();
            assertEquals(View.GONE, history.findViewById(R.id.loadingLayout).getVisibility());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void aCardIsRemovedFromTheWallet() throws Exception {
        TravelCardActivity card = openCard();
        card.findViewById(R.id.removeCardTV).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirmTV).performClick();
        StandIns.settle();
        // Confirming removal finishes the card screen, and the serial disappears from the user's
        // cards on the back-end.
        assertTrue(card.isFinishing());
        assertFalse(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains("0412A7B2C3"));
    }

    @Test
    public void aPhysicalCardIsSwitchedToDigital() throws Exception {
        wallet();
        // Reads the cards the wallet kept in shared preferences and opens the first one on the
        // MiFare card screen.
        SharedPreferences prefs = ApplicationProvider.getApplicationContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, 0);
        List<Pass_DTO> kept = TravelCardsPersistence_DAL.getTravelCards(prefs);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MiFareTravelCardActivity.class);
        intent.putExtra("travelCard", kept.get(0));
        MiFareTravelCardActivity card = StandIns.launch(MiFareTravelCardActivity.class, intent).visible().get();
        StandIns.settle();
        card.findViewById(R.id.digitalLayout).performClick();
        StandIns.settle();
        // After digitalLayout, tryAgainTV is clicked before the server shows the card's type as
        // digital.
        card.findViewById(R.id.tryAgainTV).performClick();
        StandIns.settle();
        assertTrue(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains("\"type\":\"digital\""));
    }
}

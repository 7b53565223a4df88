package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.NFCNotSupportedActivity;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.ScanCompletedActivity;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

/** The wallet's travel cards, and adding one by scanning it or by the holder's id number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTravelCard.class)
public class WalletCardsTest {
    @Rule
    public StandIns standIns = new StandIns();

    private String uid;

    @Before
    public void signedIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("wallet" + System.nanoTime() + "@example.com", "Secret123!");
        uid = FirebaseAuth.getInstance().getUid();
    }

    private WalletActivity wallet() {
        // made visible so that its pager lays out the cards page
        WalletActivity screen = StandIns.launch(WalletActivity.class, new Intent(ApplicationProvider.getApplicationContext(), WalletActivity.class)).visible().get();
        StandIns.settle();
        return screen;
    }

    @Test
    public void theWalletListsTheUsersCards() throws Exception {
        CardOverNfcTest.post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
        WalletActivity screen = wallet();
        RecyclerView cards = screen.findViewById(R.id.travelCardsRV);
        assertEquals(1, cards.getAdapter().getItemCount());
    }

    /** The wallet's add flow up to the city card's options: add, the city's card. */
    private RecyclerView cityCardOptions(WalletActivity screen) {
        screen.findViewById(R.id.addNewCardTV).performClick();
        StandIns.settle();
        RecyclerView zones = screen.getSupportFragmentManager().findFragmentById(R.id.root_frame_travels).getView().findViewById(R.id.cityRV);
        CardScreenTest.firstRow(CardScreenTest.firstRow(zones).itemView.findViewById(R.id.methodsRV)).itemView.performClick();
        StandIns.settle();
        DialogFragment options = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TravelCardsBottomSheet");
        return options.getDialog().findViewById(R.id.travelCardsRV);
    }

    /** The wallet's add flow up to its scan: the city card's "Passe mensal" option, the warning's go-ahead. */
    private Intent startScan(WalletActivity screen) {
        CardScreenTest.firstRow(cityCardOptions(screen)).itemView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmTV).performClick();
        return StandIns.nextStarted(screen);
    }

    @Test
    public void aCardIsAddedByScanningIt() throws Exception {
        CardOverNfcTest.withNfc();
        Intent scan = startScan(wallet());
        assertEquals(ScanCardActivity.class.getName(), scan.getComponent().getClassName());
        ScanCardActivity scanning = StandIns.launch(ScanCardActivity.class, scan).get();
        CardOverNfcTest.tap(scanning, CardOverNfcTest.SERIAL);
        Intent completed = StandIns.nextStarted(scanning);
        assertEquals(ScanCompletedActivity.class.getName(), completed.getComponent().getClassName());
        ScanCompletedActivity done = StandIns.launch(ScanCompletedActivity.class, completed).visible().get();
        done.findViewById(R.id.positiveTV).performClick(); // add to wallet
        StandIns.settle();
        assertTrue(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains(CardOverNfcTest.SERIAL));
    }

    @Test
    public void anExpiredScannedCardIsNotAddedOnOk() throws Exception {
        Pass_DTO expired = Pass_DTO.parse(new JSONObject().put("cardID", "CARD-X").put("serialNumber", "0477E1D2C3")
                .put("holderName", "Ana Silva").put("expiryDate", "2020-01-31T23:59:59"), false);
        Intent completed = new Intent(ApplicationProvider.getApplicationContext(), ScanCompletedActivity.class)
                .putExtra(ScanCompletedActivity.CARD_DATA_EXTRA, expired).setAction(ScanCompletedActivity.SCAN_CARD_NORMAL_ACTION);
        ScanCompletedActivity done = StandIns.launch(ScanCompletedActivity.class, completed).visible().get();
        done.findViewById(R.id.positiveTV).performClick(); // "OK" on the expired-card sheet
        StandIns.settle();
        assertFalse(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains("0477E1D2C3"));
    }

    @Test
    public void withoutNfcThePhoneCannotScan() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(NFCNotSupportedActivity.class.getName(), startScan(wallet()).getComponent().getClassName());
    }

    @Test
    public void aCardIsAddedByTheHoldersIdNumber() throws Exception {
        WalletActivity screen = wallet();
        CardScreenTest.row(cityCardOptions(screen), 2).itemView.performClick(); // "Identificar pelo número"
        StandIns.settle();
        View identify = screen.getSupportFragmentManager().findFragmentById(R.id.root_frame_travels).getView();
        ((EditText) identify.findViewById(R.id.containerId).findViewById(R.id.editText)).setText("12345678");
        identify.findViewById(R.id.addBtn).performClick();
        StandIns.settle();
        String cards = CardOverNfcTest.post("/travelCards/user/get", "{}", uid);
        assertTrue(cards, cards.contains("0412A7B2C3"));
    }

    @Test
    public void anUnknownIdNumberIsRefused() throws Exception {
        WalletActivity screen = wallet();
        screen.btnClickIdentifyPass("00000000", 1, null);
        StandIns.settle();
        assertEquals("Cartão não encontrado", ((TextView) screen.findViewById(R.id.titleTV)).getText().toString());
    }
}

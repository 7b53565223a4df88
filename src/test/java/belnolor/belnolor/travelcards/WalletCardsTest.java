package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.StandIns;

/** Jobs 44 and 45: the wallet's travel cards, and adding one by the holder's id number. */
@RunWith(RobolectricTestRunner.class)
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

    @Test
    public void aCardIsAddedByTheHoldersIdNumber() throws Exception {
        WalletActivity screen = wallet();
        screen.btnClickIdentifyPass("12345678", 1, null);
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

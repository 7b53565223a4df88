package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.enterprise.RevokePlanActivity;
import belnolor.belnolor.travelCards.enterprise.SelectCardActivity;

/** Job 51: a company's mobility plan: accepting its invitation with a card, then revoking it. */
@RunWith(RobolectricTestRunner.class)
public class MobilityPlanTest {
    @Rule
    public StandIns standIns = new StandIns();

    private String uid;

    @Before
    public void signedInWithACardOnThePhone() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plan" + System.nanoTime() + "@example.com", "Secret123!");
        uid = FirebaseAuth.getInstance().getUid();
        CardOverNfcTest.post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
        CardScreenTest.wallet();
    }

    private SelectCardActivity acceptWithFirstCard(String inviteId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SelectCardActivity.class);
        intent.setAction(SelectCardActivity.SELECT_CARD_ACTION);
        intent.putExtra("inviteId", inviteId);
        SelectCardActivity screen = StandIns.launch(SelectCardActivity.class, intent).get();
        screen.findViewById(R.id.addBtn).performClick();
        StandIns.settle();
        return screen;
    }

    @Test
    public void anInvitationIsAcceptedWithACardAndThePlanRevoked() throws Exception {
        assertTrue(acceptWithFirstCard("INV-1").isFinishing());
        assertTrue(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains("Empresa Exemplo"));

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), RevokePlanActivity.class);
        intent.putExtra("cardSerialNumber", "0412A7B2C3");
        RevokePlanActivity revoke = StandIns.launch(RevokePlanActivity.class, intent).get();
        revoke.findViewById(R.id.revokeTV).performClick();
        StandIns.settle();
        assertTrue(revoke.isFinishing());
        assertFalse(CardOverNfcTest.post("/travelCards/user/get", "{}", uid).contains("Empresa Exemplo"));
    }

    @Test
    public void anUnknownInvitationKeepsTheScreenWithAnError() {
        assertFalse(acceptWithFirstCard("INV-404").isFinishing());
    }
}

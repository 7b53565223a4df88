package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.PickFirebaseMessagingService;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;
import belnolor.belnolor.travelCards.enterprise.OnBoardEnterpriseAddCardActivity;
import belnolor.belnolor.travelCards.enterprise.RevokePlanActivity;
import belnolor.belnolor.travelCards.enterprise.SelectCardActivity;

/** A company's mobility plan: its invitation pushed, accepted with a card, then revoked. */
@RunWith(RobolectricTestRunner.class)
public class MobilityPlanTest {
    @Rule
    public StandIns standIns = new StandIns();

    private String uid;
    private WalletActivity wallet;

    @Before
    public void signedInWithACardOnThePhone() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plan" + System.nanoTime() + "@example.com", "Secret123!");
        uid = FirebaseAuth.getInstance().getUid();
        CardOverNfcTest.post("/travelCards/identify", "{\"idNumber\":\"12345678\",\"scannablePassId\":\"1\"}", uid);
        wallet = CardScreenTest.wallet();
    }

    /** The company's invitation arriving by FCM while the app is open: its sheet is shown on the open screen. */
    private InvitationBottomSheetDialog pushInvitation() {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putString("topic", "mobility_plan_invite");
        message.putString("title", "Plano de mobilidade");
        message.putString("body", "A Empresa Exemplo convida-o para o seu plano de mobilidade");
        message.putString("inviteId", "INV-1");
        message.putString("company", "Empresa Exemplo");
        Robolectric.setupService(PickFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        StandIns.settle();
        return (InvitationBottomSheetDialog) wallet.getSupportFragmentManager().findFragmentByTag("InvitationAlert");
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
    public void aPushedInvitationIsAcceptedWithACardAndThePlanRevoked() throws Exception {
        pushInvitation().getDialog().findViewById(R.id.acceptBtn).performClick();
        Intent onBoard = StandIns.nextStarted(wallet);
        assertEquals(OnBoardEnterpriseAddCardActivity.class.getName(), onBoard.getComponent().getClassName());
        OnBoardEnterpriseAddCardActivity addCard = StandIns.launch(OnBoardEnterpriseAddCardActivity.class, onBoard).get();
        addCard.findViewById(R.id.alreadyTV).performClick(); // the card is already in the wallet
        shadowOf(wallet).receiveResult(onBoard, shadowOf(addCard).getResultCode(), shadowOf(addCard).getResultIntent());
        Intent select = StandIns.nextStarted(wallet);
        SelectCardActivity screen = StandIns.launch(SelectCardActivity.class, select).get();
        screen.findViewById(R.id.addBtn).performClick();
        StandIns.settle();
        assertTrue(screen.isFinishing());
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
    public void theAddCardScreenKeepsItsContentClearOfTheSystemBars() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), OnBoardEnterpriseAddCardActivity.class)
                .setAction(OnBoardEnterpriseAddCardActivity.ADD_CARD_ACTION).putExtra("company", "Empresa Exemplo");
        View root = StandIns.launch(OnBoardEnterpriseAddCardActivity.class, intent).get().findViewById(R.id.rootLayout);
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 42)).build());
        assertEquals(63, root.getPaddingTop());
    }

    @Test
    public void anUnknownInvitationKeepsTheScreenWithAnError() {
        assertFalse(acceptWithFirstCard("INV-404").isFinishing());
    }

    @Test
    public void aScreenOpenedWithoutAnActionKeepsItselfWithAnError() {
        SelectCardActivity screen = StandIns.launch(SelectCardActivity.class, new Intent(ApplicationProvider.getApplicationContext(), SelectCardActivity.class)).get();
        screen.findViewById(R.id.addBtn).performClick();
        StandIns.settle();
        assertFalse(screen.isFinishing());
    }
}

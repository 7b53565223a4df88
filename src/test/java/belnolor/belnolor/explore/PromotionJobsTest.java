/*
 * Drives the promotions, offers-and-rewards, campaign detail, routes and event landing screens
 * under Robolectric. Most tests launch a screen, tap a view, then open the activity that screen
 * started, taken from StandIns.nextStarted, as the next screen. The open and row helpers are
 * shared by every UI test: open launches the screen, makes it visible and settles, and row lays a
 * list out before it reads a view holder. Two tests skip the UI and round-trip the offer DTOs
 * through their JSON encoding. The last test changes the backend's reply through the rule before
 * any screen opens.
 */
package belnolor.belnolor.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.CampaignDetailActivity;
import belnolor.belnolor.home.promotion.OffersAndRewardsActivity;
import belnolor.belnolor.home.promotion.PromotionActivity;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;
import belnolor.belnolor.rockInRio.RockInRioLandingPageActivity;
import belnolor.belnolor.testing.StandIns;

/** Promotions, offers and rewards, and the event landing page. */
@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest {
    /**
     * JUnit builds this rule anew for each test, and the last test calls useBackendWith on it, so
     * it is kept as an instance field.
     */
    @Rule
    public StandIns standIns = new StandIns();

    @Before
    public void signedIn() {
        // Runs before each test, so every test starts signed up under the same address; the task
        // this call returns is dropped and nothing here waits on it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("promo@example.com", "Secret123!");
    }

    /**
     * The intent is usually the one the previous screen started; settling before returning lets
     * callers read views only after the screen's startup work has run.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = StandIns.launch(type, intent).visible().get();
        StandIns.settle();
        return activity;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has not been laid out, so
     * ExploreTestSupport.row lays the list out first and the holder is read after that.
     */
    private static RecyclerView.ViewHolder row(Activity activity, int list, int position) {
        RecyclerView rv = activity.findViewById(list);
        ExploreTestSupport.row(rv, position);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Each call builds a new pair of screens over the same data, which is how the stale-screen
     * test gets two separate offers screens.
     */
    private static OffersAndRewardsActivity offersFromPromotions() {
        PromotionActivity promotions = open(PromotionActivity.class, new Intent());
        promotions.findViewById(R.id.offerAndRewardCV).performClick();
        return open(OffersAndRewardsActivity.class, StandIns.nextStarted(promotions));
    }

    /**
     * The shareTV label is read as the offer's state, e.g. the to-claim string before a claim and
     * the claimed string after it.
     */
    private static String action(OffersAndRewardsActivity offers, int position) {
        return ((TextView) row(offers, R.id.offerAndRewardRV, position).itemView.findViewById(R.id.shareTV)).getText().toString();
    }

    @Test
    public void showsAnActivePromotionsDetail() {
        PromotionActivity promotions = open(PromotionActivity.class, new Intent());
        // The backend's default data is expected to hold exactly one campaign.
        assertEquals(1, ((RecyclerView) promotions.findViewById(R.id.campaignsRV)).getAdapter().getItemCount());
        row(promotions, R.id.campaignsRV, 0).itemView.performClick();

        CampaignDetailActivity detail = open(CampaignDetailActivity.class, StandIns.nextStarted(promotions));
        assertEquals("Metro a metade do preço", ((TextView) detail.findViewById(R.id.titleTV)).getText().toString());
    }

    @Test
    public void claimsAnOfferAndSeesItClaimed() {
        OffersAndRewardsActivity offers = offersFromPromotions();
        assertEquals(2, ((RecyclerView) offers.findViewById(R.id.offerAndRewardRV)).getAdapter().getItemCount());
        assertEquals(offers.getString(R.string.offer_and_reward_to_claim), action(offers, 1));

        // Claiming row 1 finishes this screen, and the reloaded list is the next activity that it
        // started.
        row(offers, R.id.offerAndRewardRV, 1).itemView.findViewById(R.id.shareBtn).performClick();
        StandIns.settle();
        assertTrue(offers.isFinishing());
        OffersAndRewardsActivity reloaded = open(OffersAndRewardsActivity.class, StandIns.nextStarted(offers));
        assertEquals(offers.getString(R.string.offer_and_reward_claimed), action(reloaded, 1));
    }

    @Test
    public void claimingFromAStaleScreenSaysAlreadyClaimed() {
        // Both screens load while the offer is still unclaimed; once the first claims it, the
        // stale one still offers the claim but the claim is refused.
        OffersAndRewardsActivity first = offersFromPromotions();
        OffersAndRewardsActivity stale = offersFromPromotions();
        row(first, R.id.offerAndRewardRV, 1).itemView.findViewById(R.id.shareBtn).performClick();
        StandIns.settle();

        row(stale, R.id.offerAndRewardRV, 1).itemView.findViewById(R.id.shareBtn).performClick();
        StandIns.settle();
        // A refused claim keeps the screen open and shows a dialog whose title says the offer was
        // already claimed.
        assertTrue(!stale.isFinishing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.titleTV);
        assertEquals(stale.getString(R.string.offer_already_claimed), title.getText().toString());
    }

    @Test
    public void anOfferToGiveIsSharedByItsCode() {
        OffersAndRewardsActivity offers = offersFromPromotions();
        // Row 0 holds an offer to give, so its button starts an ACTION_SEND share carrying the
        // offer's code as text rather than making a claim.
        row(offers, R.id.offerAndRewardRV, 0).itemView.findViewById(R.id.shareBtn).performClick();
        Intent share = StandIns.nextStarted(offers);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("offer-welcome", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEncodedOfferDecodesWithItsEndTimeStatusAndContent() throws Exception {
        OffersAndRewards_DTO offer = new OffersAndRewards_DTO();
        // fromBelnolorPlatform reads the platform's JSON, getJSONObject encodes it, and decode
        // reads it back from a reparsed string, so decode works from text rather than from the
        // same JSONObject.
        offer.fromBelnolorPlatform(new JSONObject("{\"name\": \"Boas-vindas\", \"endDate\": {\"time\": 1700000000, \"timezone\": \"Europe/Lisbon\"},"
                + " \"status\": {\"type\": \"TO_GIVE\"}, \"content\": [{\"title\": \"Como usar\", \"text\": \"Resgate a oferta.\"}]}"));
        OffersAndRewards_DTO back = new OffersAndRewards_DTO();
        back.decode(new JSONObject(offer.getJSONObject().toString()));
        assertEquals("Boas-vindas", back.getName());
        // The endDate object's time and timezone come back through getTime().
        assertEquals(1700000000, back.getTime().getTimes());
        assertEquals("Europe/Lisbon", back.getTime().getTimezone());
        assertEquals(OffersAndRewards_DTO.Status.Type.TO_GIVE, back.getStatus().getType());
        assertEquals("Resgate a oferta.", back.getDescriptionContentList().get(0).getText());
    }

    @Test
    public void anEncodedClaimedOfferDecodesWithItsEndDate() throws Exception {
        ClaimedOffersAndRewards_DTO claimed = new ClaimedOffersAndRewards_DTO();
        // Here endDate is a plain string, unlike the object form above, and it comes back
        // unchanged through getTime_.
        claimed.fromBelnolorPlatform(new JSONObject("{\"name\": \"Boas-vindas\", \"endDate\": \"1700000000\"}"));
        ClaimedOffersAndRewards_DTO back = new ClaimedOffersAndRewards_DTO();
        back.decode(new JSONObject(claimed.getJSONObject().toString()));
        assertEquals("1700000000", back.getTime_());
    }

    @Test
    public void eventLandingPageOpensTheTicketsPage() {
        // A route search from Chiado to the Oceanário, each place given as a name and coordinates
        // in the FROM and TO extras.
        Intent search = new Intent()
                .putExtra(RoutesActivity.FROM_KEY, "{\"name\":\"Chiado\",\"latitude\":38.7108,\"longitude\":-9.1425}")
                .putExtra(RoutesActivity.TO_KEY, "{\"name\":\"Oceanário de Lisboa\",\"latitude\":38.7635,\"longitude\":-9.0937}");
        // Unlike open, this launch does not make the screen visible; only its views are read
        // afterwards.
        RoutesActivity routes = StandIns.launch(RoutesActivity.class, search).get();
        StandIns.settle();
        assertEquals(View.VISIBLE, routes.findViewById(R.id.promoLayout).getVisibility()); // the event's card
        routes.findViewById(R.id.promoLayout).performClick();
        RockInRioLandingPageActivity landing = open(RockInRioLandingPageActivity.class, StandIns.nextStarted(routes));

        // The buy label opens the address in rir_tickets_url as an ACTION_VIEW intent, and the
        // close image finishes the landing page.
        landing.findViewById(R.id.buyTV).performClick();
        Intent page = StandIns.nextStarted(landing);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(landing.getString(R.string.rir_tickets_url), page.getDataString());
        landing.findViewById(R.id.closeIV).performClick();
        assertTrue(landing.isFinishing());
    }

    @Test
    public void promotionWithAnotherActionTypeIsListedAndOpens() throws Exception {
        // the platform names an action other than "learn more" for the promotion
        standIns.useBackendWith("\"type\": \"MORE\"", "\"type\": \"SHARE\"");

        // Even with the other action type the campaign is listed once, and its detail opens with
        // the same title.
        PromotionActivity promotions = open(PromotionActivity.class, new Intent());
        assertEquals(1, ((RecyclerView) promotions.findViewById(R.id.campaignsRV)).getAdapter().getItemCount());
        row(promotions, R.id.campaignsRV, 0).itemView.performClick();
        CampaignDetailActivity detail = open(CampaignDetailActivity.class, StandIns.nextStarted(promotions));
        assertEquals("Metro a metade do preço", ((TextView) detail.findViewById(R.id.titleTV)).getText().toString());
    }
}

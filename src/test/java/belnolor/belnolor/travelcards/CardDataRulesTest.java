/*
 * Checks, without any screen, how the travel card DTOs read what the card service sends and what
 * the app derives from it. Read and load answers come as JSON whose "data" field holds escaped
 * XML, which escaped builds from plain XML. Ticket balances come from a card's "tickets" array,
 * and a card's state comes from its expiry date measured against the current time, with inDays
 * building dates relative to now. The last test writes a card to a Parcel and reads it back to see
 * an option's unavailable flag survive. The tests share no state and can run in any order.
 */
package belnolor.belnolor.travelcards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.dal.dto.LoadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ReadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO.TravelCardState;

/** The rules the card jobs rest on: reading the card service's answers, balances, and a card's state by its expiry. */
@RunWith(RobolectricTestRunner.class)
public class CardDataRulesTest {
    /**
     * The pattern carries no time zone, and negative days give a past date; the tests use whole
     * days well clear of each threshold, so the seconds spent running them do not change the
     * outcome.
     */
    private static String inDays(long days) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
    }

    /**
     * The ampersand is replaced first: doing it last would turn the "&lt;" just written into
     * "&amp;lt;", so "<a>" must come out as "&lt;a&gt;".
     */
    private static String escaped(String xml) {
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Test
    public void anEscapedReadAnswerTellsTheCardsFromTheProfilesExpiry() throws Exception {
        // The XML holds two ExpireDate elements, the card's own and one nested inside the profile,
        // so the test checks that the parser keeps them apart.
        String xml = "<a:CardReadOutput xmlns:a=\"urn:x\"><a:BlackListed>TRUE</a:BlackListed><a:Progress>100</a:Progress><a:ErrorCode>RESULT_OK</a:ErrorCode>"
                + "<a:CardData><a:SerialNumber>0412A7B2C3</a:SerialNumber><a:HolderName>Ana Silva</a:HolderName><a:ExpireDate>2031-01-31T00:00:00</a:ExpireDate>"
                + "<a:CardReadOutput.VivaCard.Profile><a:Name>Estudante</a:Name><a:ExpireDate>2027-09-30T00:00:00</a:ExpireDate></a:CardReadOutput.VivaCard.Profile>"
                + "</a:CardData></a:CardReadOutput>";
        // The XML is passed escaped inside the JSON, so parseDom must unescape it before reading
        // its elements.
        ReadCardAnswer_DTO answer = ReadCardAnswer_DTO.parseDom(new JSONObject().put("sessionID", "s").put("correlationID", "c").put("data", escaped(xml)));
        assertTrue(answer.isBlackListed());
        assertEquals(100, answer.getProgress());
        Pass_DTO card = answer.getCardData();
        assertEquals("Ana Silva", card.getHolder().getName());
        // Both dates are formatted date-only, so the time of day is ignored in the comparison.
        assertEquals("2031-01-31", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(card.getExpireDate().getDate()));
        assertEquals("2027-09-30", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(card.getProfile().getExpireDate().getDate()));
    }

    @Test
    public void aTicketsBalanceIsReadInCentsOnlyFromText() throws Exception {
        // The three tickets differ on one point each: a quantity as text, a quantity as a number,
        // and no name at all.
        JSONArray tickets = new JSONArray()
                .put(new JSONObject().put("name", "Zapping").put("qty", "250"))
                .put(new JSONObject().put("name", "Zapping numeric").put("qty", 250))
                .put(new JSONObject().put("qty", "100"));
        Pass_DTO card = Pass_DTO.parse(new JSONObject().put("cardID", "C").put("tickets", tickets), false);
        assertEquals(2, card.getTransactions().size()); // a ticket without a name is left out
        // A quantity given as the text "250" reads as a balance of 250, and that ticket counts as
        // active.
        assertEquals(250, card.getTransactions().get(0).getBalanceDetails().getCurrentBalance(), 0.0001);
        assertTrue(TravelCardsUtils.isTransactionActive(card.getTransactions().get(0)));
        // A numeric quantity yields no balance details at all, not a zero balance, and such a
        // ticket is not active.
        assertNull(card.getTransactions().get(1).getBalanceDetails());
        assertFalse(TravelCardsUtils.isTransactionActive(card.getTransactions().get(1)));
    }

    @Test
    public void aCardIsExpiringWithinThirtyDaysOfItsExpiry() throws Exception {
        // A card one day past its expiry is expired, one 29 days from expiry is expiring, and one
        // 31 days away is fine; exactly 30 days is not tested.
        assertEquals(TravelCardState.EXPIRED, TravelCardsUtils.getCardStateType(Pass_DTO.parse(new JSONObject().put("expiryDate", inDays(-1)), false)));
        assertEquals(TravelCardState.EXPIRING, TravelCardsUtils.getCardStateType(Pass_DTO.parse(new JSONObject().put("expiryDate", inDays(29)), false)));
        assertEquals(TravelCardState.OK, TravelCardsUtils.getCardStateType(Pass_DTO.parse(new JSONObject().put("expiryDate", inDays(31)), false)));
    }

    @Test
    public void aLoadAnswerCarriesTheProductWrittenOnTheCard() throws Exception {
        String xml = "<a:CardLoadOutput xmlns:a=\"urn:x\"><a:Progress>100</a:Progress><a:ErrorCode>RESULT_OK</a:ErrorCode>"
                + "<a:CardLoadOutput.LoadTransaction><a:ProductName>10 viagens</a:ProductName><a:ID>load-1</a:ID>"
                + "<a:TransactionStatus>TRANSACTION_STATUS_IN_CARD</a:TransactionStatus></a:CardLoadOutput.LoadTransaction></a:CardLoadOutput>";
        // The cardLoadID matches the ID in the XML's load transaction, and the input has no APDU
        // list, yet the parser still returns an empty list rather than null.
        LoadCardAnswer_DTO answer = LoadCardAnswer_DTO.parse(new JSONObject().put("sessionID", "s").put("correlationID", "c")
                .put("cardLoadID", "load-1").put("productLoaded", true).put("data", escaped(xml)));
        assertTrue(answer.getApduList().isEmpty());
        assertEquals("10 viagens", answer.getProducts().get(0).getProductName());
        assertTrue(answer.getProducts().get(0).isTransactionInCard());
    }

    @Test
    public void aCardsUnavailableOptionStaysUnavailableWhenParcelled() throws Exception {
        TravelCard_DTO.Card_DTO card = new TravelCard_DTO.Card_DTO();
        card.fromBelnolorPlatform(new JSONObject().put("name", "Cartão Cidade").put("options", new JSONArray()
                .put(new JSONObject().put("label", "Passe mensal").put("serviceUnavailable", new JSONObject().put("id", "card_unavailable").put("title", "Indisponível")))));
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // The position must go back to 0 after writing, or createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);
        TravelCard_DTO.Options_DTO option = TravelCard_DTO.Card_DTO.CREATOR.createFromParcel(parcel).getOptions().get(0);
        parcel.recycle();
        assertTrue(option.hasErrors());
        // The option's name comes from the card's name, not from the option's own label.
        assertEquals("Cartão Cidade", option.getName());
    }
}

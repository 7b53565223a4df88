/*
 * Holds one travel card notification and converts it to and from JSON. The data is an expiry date,
 * a card id, a product name and two state enums from TravelCardsState_DTO. getJSONObject writes
 * only non-null fields, stores each enum as its ordinal and nests the date using RouteDate_DTO's
 * own JSON. decode reads back only the keys present and leaves the other fields as they were.
 * equals and hashCode both cover all five fields.
 */
package belnolor.belnolor.travelCards.dal.dto;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO.TravelCardFareState;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO.TravelCardState;

public class TravelCardNotification_DTO {

    private RouteDate_DTO expireDate;
    private String cardId;
    private String productName;
    private TravelCardFareState travelCardFareState;
    private TravelCardState travelCardState;

    /**
     * Starts with every field null, which suits a following decode call.
     */
    public TravelCardNotification_DTO() {
    }

    public TravelCardNotification_DTO(RouteDate_DTO expireDate, String cardId, String productName, TravelCardFareState travelCardFareState, TravelCardState travelCardState) {
        this.expireDate = expireDate;
        this.cardId = cardId;
        this.productName = productName;
        this.travelCardFareState = travelCardFareState;
        this.travelCardState = travelCardState;
    }

    public RouteDate_DTO getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(RouteDate_DTO expireDate) {
        this.expireDate = expireDate;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public TravelCardFareState getTravelCardFareState() {
        return travelCardFareState;
    }

    public void setTravelCardFareState(TravelCardFareState travelCardFareState) {
        this.travelCardFareState = travelCardFareState;
    }

    public TravelCardState getTravelCardState() {
        return travelCardState;
    }

    public void setTravelCardState(TravelCardState travelCardState) {
        this.travelCardState = travelCardState;
    }

    /**
     * Any JSONException is printed and the partly filled object is still returned, so callers
     * never see the failure.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();

        try {

            if (expireDate != null) {
                json.put("expireDate", expireDate.getJSONObject());
            }
            if (cardId != null) {
                json.put("cardId", cardId);
            }
            if (productName != null) {
                json.put("productName", productName);
            }
            if (travelCardState != null) {
                // The enum is stored by position: TravelCardState.values()[0] is written as 0.
                // Reordering or inserting constants changes how values already stored are read
                // back by decode.
                json.put("travelCardState", travelCardState.ordinal());
            }
            if (travelCardFareState != null) {
                json.put("travelCardFareState", travelCardFareState.ordinal());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public void decode(JSONObject json) {
        try {
            if (json.has("expireDate")) {
                // Builds an anonymous subclass of RouteDate_DTO whose instance initializer runs
                // after the base constructor and then fills it from the nested "expireDate"
                // object.
                expireDate = new RouteDate_DTO() {
                    {
                        decode(json.getJSONObject("expireDate"));
                    }
                };
            }
            if (json.has("cardId")) {
                cardId = json.getString("cardId");
            }
            if (json.has("productName")) {
                productName = json.getString("productName");
            }
            if (json.has("travelCardState")) {
                // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException. The
                // JSONException handler does not catch it, and fields assigned before it keep
                // their new values.
                travelCardState = TravelCardState.values()[json.getInt("travelCardState")];
            }
            if (json.has("travelCardFareState")) {
                travelCardFareState = TravelCardFareState.values()[json.getInt("travelCardFareState")];
            }
        } catch (JSONException e) {
            // On a malformed key the fields set so far stay set and the remaining keys are
            // skipped.
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TravelCardNotification_DTO)) return false;
        TravelCardNotification_DTO that = (TravelCardNotification_DTO) o;
        // Enums are compared by identity. The other fields go through Objects.equals, so two nulls
        // count as equal.
        return Objects.equals(getExpireDate(), that.getExpireDate()) &&
                Objects.equals(getCardId(), that.getCardId()) &&
                Objects.equals(getProductName(), that.getProductName()) &&
                getTravelCardFareState() == that.getTravelCardFareState() &&
                getTravelCardState() == that.getTravelCardState();
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent for
        // hash-based collections.
        return Objects.hash(getExpireDate(), getCardId(), getProductName(), getTravelCardFareState(), getTravelCardState());
    }
}

/*
 * Describes one push notification about a travel card, its profile, a fare or a pending recharge.
 * The nested Type enum chooses the localized title and message from Android string resources, and
 * the names held here fill the title's format arguments. Numeric fields use -1 for "unset";
 * getJSONObject omits them and decode fills only the keys present. getRequestCode folds the card
 * index, fare index and type into one integer, and equals/hashCode cover all nine fields.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.content.Context;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class TravelCardPushNotification_DTO {

    private Type type;
    private String cardId;
    private String cardName;
    private String profileName;
    private String fareName;

    /**
     * Zero-based positions, or -1 when unset. getRequestCode adds 1 to each, so an unset index
     * contributes 0.
     */
    private int cardIndex;
    private int fareIndex;

    /**
     * -1 marks a time as unset and keeps it out of the JSON; the code shown never applies a unit
     * to these values.
     */
    private long expireTime;
    private long expireTime2;

    /**
     * Sets the -1 sentinels explicitly; without them the fields would default to 0 and be written
     * to JSON as real values. type and the names stay null.
     */
    public TravelCardPushNotification_DTO() {
        expireTime = -1;
        expireTime2 = -1;
        cardIndex = -1;
        fareIndex = -1;
    }

    public TravelCardPushNotification_DTO(Type type, String cardId, String cardName, String profileName, String fareName, long expireTime, long expireTime2, int cardIndex, int fareIndex) {
        this.type = type;
        this.cardId = cardId;
        this.cardName = cardName;
        this.profileName = profileName;
        this.fareName = fareName;
        this.expireTime = expireTime;
        this.expireTime2 = expireTime2;
        this.cardIndex = cardIndex;
        this.fareIndex = fareIndex;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getFareName() {
        return fareName;
    }

    public void setFareName(String fareName) {
        this.fareName = fareName;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getExpireTime2() {
        return expireTime2;
    }

    public void setExpireTime2(long expireTime2) {
        this.expireTime2 = expireTime2;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(int cardIndex) {
        this.cardIndex = cardIndex;
    }

    public int getFareIndex() {
        return fareIndex;
    }

    public void setFareIndex(int fareIndex) {
        this.fareIndex = fareIndex;
    }

    /**
     * Example: cardIndex 2, fareIndex 0 and FARE_EXPIRED (ordinal 4) give 3*1000 + 1*100 + 4 =
     * 3104. With both indexes -1 and TRAVEL_CARD_EXPIRED the result is 0. Codes stay distinct only
     * while fareIndex is between -1 and 8: cardIndex 0 with fareIndex 9 gives 2000, the same as
     * cardIndex 1 with fareIndex -1. A null type throws NullPointerException.
     */
    public int getRequestCode() {
        return (cardIndex + 1) * 1000 + (fareIndex + 1) * 100 + type.ordinal();
    }

    /**
     * A field holding -1 is omitted even if set on purpose. type is stored as its ordinal, so
     * decode depends on the enum keeping its order.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();

        try {

            if (type != null) {
                json.put("type", type.ordinal());
            }
            if (cardId != null) {
                json.put("cardId", cardId);
            }
            if (cardName != null) {
                json.put("cardName", cardName);
            }
            if (profileName != null) {
                json.put("profileName", profileName);
            }
            if (fareName != null) {
                json.put("fareName", fareName);
            }
            if (expireTime != -1) {
                json.put("expireTime", expireTime);
            }
            if (expireTime2 != -1) {
                json.put("expireTime2", expireTime2);
            }
            if (cardIndex != -1) {
                json.put("cardIndex", cardIndex);
            }
            if (fareIndex != -1) {
                json.put("fareIndex", fareIndex);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Only keys present overwrite fields. Decoding getJSONObject output into a fresh no-arg
     * instance therefore restores the same nine values, because the omitted fields keep their null
     * or -1 defaults.
     */
    public void decode(JSONObject json) {
        try {
            if (json.has("type")) {
                // An ordinal beyond the nine constants throws ArrayIndexOutOfBoundsException,
                // which the JSONException handler does not catch.
                type = Type.values()[json.getInt("type")];
            }
            if (json.has("cardId")) {
                cardId = json.getString("cardId");
            }
            if (json.has("cardName")) {
                cardName = json.getString("cardName");
            }
            if (json.has("profileName")) {
                profileName = json.getString("profileName");
            }
            if (json.has("fareName")) {
                fareName = json.getString("fareName");
            }
            if (json.has("expireTime")) {
                expireTime = json.getLong("expireTime");
            }
            if (json.has("expireTime2")) {
                expireTime2 = json.getLong("expireTime2");
            }
            if (json.has("cardIndex")) {
                cardIndex = json.getInt("cardIndex");
            }
            if (json.has("fareIndex")) {
                fareIndex = json.getInt("fareIndex");
            }
        } catch (JSONException e) {
            // A key holding the wrong kind of value stops decoding there; fields decoded earlier
            // keep their new values.
            e.printStackTrace();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TravelCardPushNotification_DTO)) return false;
        TravelCardPushNotification_DTO that = (TravelCardPushNotification_DTO) o;
        // Primitive fields and the enum are compared with ==, and strings with Objects.equals so
        // that nulls match.
        return getExpireTime() == that.getExpireTime() &&
                getExpireTime2() == that.getExpireTime2() &&
                getCardIndex() == that.getCardIndex() &&
                getFareIndex() == that.getFareIndex() &&
                getType() == that.getType() &&
                Objects.equals(getCardId(), that.getCardId()) &&
                Objects.equals(getCardName(), that.getCardName()) &&
                Objects.equals(getProfileName(), that.getProfileName()) &&
                Objects.equals(getFareName(), that.getFareName());
    }

    @Override
    public int hashCode() {
        // The long and int fields are boxed by Objects.hash; the fields are the same nine that
        // equals uses.
        return Objects.hash(getType(), getCardId(), getCardName(), getProfileName(), getFareName(), getExpireTime(), getExpireTime2(), getCardIndex(), getFareIndex());
    }

    /**
     * The ordinal of each constant is written to JSON and added into getRequestCode, so reordering
     * constants changes both decoded types and request codes.
     */
    public enum Type {
        TRAVEL_CARD_EXPIRED,
        TRAVEL_CARD_EXPIRING,
        PROFILE_EXPIRED,
        PROFILE_EXPIRING,
        FARE_EXPIRED,
        FARE_EXPIRING,
        PENDING_RECHARGE,
        PENDING_RECHARGE_EXPIRED,
        PENDING_FARE_CHANGE;

        /**
         * The card name fills both TRAVEL_CARD titles. The profile name and then the card name
         * fill both PROFILE titles, and the fare name fills the FARE titles and
         * PENDING_RECHARGE_EXPIRED. PENDING_RECHARGE and PENDING_FARE_CHANGE return their resource
         * text unformatted. String.format ignores surplus arguments and uses the default locale.
         */
        public String getTitle(Context context, String cardName, String profileName, String fareName) {
            switch (this) {
                case TRAVEL_CARD_EXPIRED:
                    return String.format(context.getString(R.string.travel_card_expired_title), cardName);
                case TRAVEL_CARD_EXPIRING:
                    return String.format(context.getString(R.string.travel_card_expiring_title), cardName);
                case PROFILE_EXPIRED:
                    return String.format(context.getString(R.string.travel_card_profile_expired_title), profileName, cardName);
                case PROFILE_EXPIRING:
                    return String.format(context.getString(R.string.travel_card_profile_expiring_title), profileName, cardName);
                case FARE_EXPIRED:
                    return String.format(context.getString(R.string.travel_card_fare_expired_msg), fareName);
                case FARE_EXPIRING:
                    return String.format(context.getString(R.string.travel_card_fare_expiring_msg), fareName);
                case PENDING_RECHARGE:
                    return context.getString(R.string.travel_card_fare_not_pending_expiring_title);
                case PENDING_RECHARGE_EXPIRED:
                    return String.format(context.getString(R.string.travel_card_fare_pending_expired_title), fareName);
                case PENDING_FARE_CHANGE:
                    return context.getString(R.string.travel_card_fare_not_expiring_fare_change_title);
                default:
                    // Every constant has its own case, so this empty result is returned only if a
                    // constant is added without one.
                    return "";
            }
        }

        /**
         * Unlike getTitle this takes no names, so each message is fixed resource text. The two
         * TRAVEL_CARD types share one string and the two PROFILE types share another.
         */
        public String getMessage(Context context) {
            switch (this) {
                case TRAVEL_CARD_EXPIRED:
                case TRAVEL_CARD_EXPIRING:
                    return context.getString(R.string.travel_card_expiring_msg);
                case PROFILE_EXPIRED:
                case PROFILE_EXPIRING:
                    return context.getString(R.string.travel_card_profile_expiring_msg);
                case FARE_EXPIRED:
                    return context.getString(R.string.travel_card_fare_not_expired_msg);
                case FARE_EXPIRING:
                    return context.getString(R.string.travel_card_fare_not_expiring_msg);
                case PENDING_RECHARGE:
                    return context.getString(R.string.travel_card_fare_not_pending_expiring_msg);
                case PENDING_RECHARGE_EXPIRED:
                    return context.getString(R.string.travel_card_fare_pending_expired_msg);
                case PENDING_FARE_CHANGE:
                    return context.getString(R.string.travel_card_fare_not_pending_fare_change_expiring_msg);
                default:
                    return "";
            }
        }
    }
}

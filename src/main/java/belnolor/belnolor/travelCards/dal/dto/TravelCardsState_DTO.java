/*
 * Carries one alert for a travel card: the card's position plus either a card-level state or a
 * fare-level state, along with enums that turn each state into localized title, message and button
 * text. The card constructor leaves the fare state null and the fare index at -1, and the fare
 * constructor leaves the card state null. A caller can tell the two kinds apart by which state
 * getter returns non-null, then pass the context and names to that enum's text methods, which
 * return an empty string for states with no text.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.content.Context;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.TimeUtils;

public class TravelCardsState_DTO {

    private TravelCardState travelCardState;

    private TravelCardFareState travelCardFareState;
    private int cardIndex;
    /**
     * -1 marks "no fare"; only the three-argument constructor or the setter replaces it.
     */
    private int cardFareIndex = -1;

    /**
     * Card-level alert: travelCardFareState stays null and cardFareIndex keeps -1.
     */
    public TravelCardsState_DTO(TravelCardState travelCardState, int cardIndex){
        this.travelCardState = travelCardState;
        this.cardIndex = cardIndex;
    }

    /**
     * Fare-level alert: travelCardState stays null, and cardFareIndex picks the fare within the
     * card at cardIndex.
     */
    public TravelCardsState_DTO(TravelCardFareState travelCardFareState, int cardIndex, int cardFareIndex) {
        this.travelCardFareState = travelCardFareState;
        this.cardIndex = cardIndex;
        this.cardFareIndex = cardFareIndex;
    }

    public TravelCardState getTravelCardState() {
        return travelCardState;
    }

    public void setTravelCardState(TravelCardState travelCardState) {
        this.travelCardState = travelCardState;
    }

    public int getCardIndex() {
        return cardIndex;
    }

    public void setCardIndex(int cardIndex) {
        this.cardIndex = cardIndex;
    }

    public TravelCardFareState getTravelCardFareState() {
        return travelCardFareState;
    }

    public void setTravelCardFareState(TravelCardFareState travelCardFareState) {
        this.travelCardFareState = travelCardFareState;
    }

    public int getCardFareIndex() {
        return cardFareIndex;
    }

    public void setCardFareIndex(int cardFareIndex) {
        this.cardFareIndex = cardFareIndex;
    }

    /**
     * Fare-level states; OK has no text in any of the three methods below.
     */
    public enum TravelCardFareState {
        OK,
        EXPIRING,
        EXPIRED,
        PENDING,
        PENDING_MOBILITY,
        PENDING_FARE_CHANGE;

        /**
         * Only PENDING_FARE_CHANGE has a title, with fareName substituted into its resource
         * through String.format.
         */
        public String getTitle(Context ctx, String fareName) {
            switch (this) {
                case OK:
                    return "";
                case EXPIRING:
                    return "";
                case EXPIRED:
                    return "";
                case PENDING:
                    return "";
                case PENDING_MOBILITY:
                    return "";
                case PENDING_FARE_CHANGE:
                    return String.format(ctx.getString(R.string.upgrade_not_title_msg), fareName);
                // Never reached with the declared constants, but the compiler still needs a return
                // after a switch on an enum.
                default:
                    return "";
            }
        }

        /**
         * cardBalanceValue is read only by PENDING and PENDING_FARE_CHANGE, which first pass it
         * through TimeUtils.getTimeStringForAlarm and format the result in. EXPIRING and EXPIRED
         * format fareName instead, and PENDING_MOBILITY uses its resource unformatted, so it
         * ignores both arguments.
         */
        public String getMessage(Context ctx, String fareName, double cardBalanceValue) {
            switch (this) {
                case OK:
                    return "";
                case EXPIRING:
                    return String.format(ctx.getString(R.string.travel_card_fare_expiring_msg), fareName);
                case EXPIRED:
                    return String.format(ctx.getString(R.string.travel_card_fare_expired_msg), fareName);
                case PENDING:
                    return String.format(ctx.getString(R.string.travel_card_fare_pending_msg), TimeUtils.getTimeStringForAlarm(cardBalanceValue));
                case PENDING_MOBILITY:
                    return ctx.getString(R.string.mobility_travel_pending_recharge_msg);
                case PENDING_FARE_CHANGE:
                    return String.format(ctx.getString(R.string.upgrade_not_msg), TimeUtils.getTimeStringForAlarm(cardBalanceValue));
                default:
                    return "";
            }
        }

        /**
         * Text for the alert's main action button; EXPIRING and EXPIRED share the same recharge
         * label, and OK returns an empty string.
         */
        public String getMainOptionText(Context ctx) {
            switch (this) {
                case OK:
                    return "";
                case EXPIRING:
                    return ctx.getString(R.string.recharge_it);
                case EXPIRED:
                    return ctx.getString(R.string.recharge_it);
                case PENDING:
                    return ctx.getString(R.string.save_on_card);
                case PENDING_MOBILITY:
                    return ctx.getString(R.string.save_recharge);
                case PENDING_FARE_CHANGE:
                    return ctx.getString(R.string.scan_card);
                default:
                    return "";
            }
        }
    }

    /**
     * Card-level states; the PROFILE_ ones concern the card's profile rather than the card itself.
     */
    public enum TravelCardState {
        OK,
        PROFILE_EXPIRING,
        PROFILE_EXPIRED,
        EXPIRING,
        EXPIRED;

        /**
         * Profile states pass profileName then cardAlias to String.format, so their resources must
         * take placeholders in that order, while card states pass only cardAlias. For example,
         * PROFILE_EXPIRED with profile "Student" and alias "Work" fills the first placeholder with
         * "Student" and the second with "Work".
         */
        public String getTitle(Context ctx, String cardAlias, String profileName) {
            switch (this) {
                case OK:
                    return "";
                case PROFILE_EXPIRING:
                    return String.format(ctx.getString(R.string.travel_card_profile_expiring_title), profileName, cardAlias);
                case PROFILE_EXPIRED:
                    return String.format(ctx.getString(R.string.travel_card_profile_expired_title), profileName, cardAlias);
                case EXPIRING:
                    return String.format(ctx.getString(R.string.travel_card_expiring_title), cardAlias);
                case EXPIRED:
                    return String.format(ctx.getString(R.string.travel_card_expired_title), cardAlias);
                default:
                    return "";
            }
        }

        /**
         * Only the context is needed because none of these messages has placeholders filled here.
         */
        public String getMessage(Context ctx) {
            switch (this) {
                case OK:
                    return "";
                case PROFILE_EXPIRING:
                    return ctx.getString(R.string.travel_card_profile_expiring_msg);
                case PROFILE_EXPIRED:
                    return ctx.getString(R.string.travel_card_profile_expiring_msg);
                case EXPIRING:
                    return ctx.getString(R.string.travel_card_expiring_msg);
                case EXPIRED:
                    return ctx.getString(R.string.travel_card_expiring_msg);
                default:
                    return "";
            }
        }
    }
}

/*
 * Event name strings: one for a new user sign-in and seven for travel card NFC, wallet, sign-in,
 * scan and fare events. Keeping them here means each name is spelled in one place.
 */
package belnolor.belnolor.firebase;

public class FireBaseEventsConstants {
    public static final String USER_NEW_SIGN_IN = "user_newSignIn";

    public static final String TRAVEL_CARD_NO_NFC = "travelCard_noNFC";
    public static final String TRAVEL_CARD_ADDED_TO_WALLET = "travelCard_addedToWallet";
    public static final String TRAVEL_CARD_REMOVED_FROM_WALLET = "travelCard_removedFromWallet";
    public static final String TRAVEL_CARD_SIGN_IN_REQUIRED = "travelCard_signInRequired";
    public static final String TRAVEL_CARD_SCAN_LOST_CONNECTION_TAG = "travelCardScan_lostConnectionTag";
    public static final String TRAVEL_CARD_FARE_SAVE_LOAD_LATER = "travelCardFare_saveLoadLater";
    public static final String TRAVEL_CARD_FARE_LOADED = "travelCardFare_loaded";
}

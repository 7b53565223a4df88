/*
 * Derives card-level and fare-level warning states for a list of passes by comparing expiry dates
 * and recharge windows with the current time, and records which of those warnings the user has
 * dismissed. getTravelCardsState is the entry point: it runs getCardStateType over every pass
 * first and falls back to getCardFareStateType over each transaction only when no card warning is
 * kept, filtering every candidate through isDismissed. Dismissed warnings are JSON strings in one
 * string set inside a private SharedPreferences file; dismissNotification adds to it, while
 * cleanPassedNotifications and removeCardNotifications rewrite it without entries whose date has
 * passed or whose card id matches.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO.Transaction_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCardNotification_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO.TravelCardFareState;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO.TravelCardState;

public class TravelCardsUtils {

    /**
     * Returns true as soon as one pass has the VIVER_CASCAIS_DIGITAL scannable id; an empty list
     * gives false.
     */
    public static boolean hasMobiCascaisCard(List<Pass_DTO> cards){
        for (Pass_DTO pass : cards) {
            if(pass.getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()){
                return true;
            }
        }

        return false;
    }

    /**
     * Like hasMobiCascaisCard, but the matching pass also needs a transaction whose product name
     * does not contain "30"; a matching pass whose transactions all contain it is passed over and
     * the search goes on to the next pass.
     */
    public static boolean hasMobiCascaisWithBenefit(List<Pass_DTO> cards){
        for (Pass_DTO pass : cards) {
            if(pass.getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue() && pass.getTransactions()!=null && pass.getTransactions().size()>0){
                for (Transaction_DTO t : pass.getTransactions()) {
                    if(!t.getProductName().contains("30")){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the first transaction whose product name lacks "30", or null when every one contains
     * it; unlike hasMobiCascaisWithBenefit it reads getTransactions() without a null check, so the
     * pass must carry a transaction list.
     */
    public static Transaction_DTO getVivaCascaisWithBenefits(Pass_DTO pass){
        for (Transaction_DTO t : pass.getTransactions()) {
            if(!t.getProductName().contains("30")){
                return t;
            }
        }
        return null;
    }

    /**
     * The pass's own expiry is tested before its profile's: EXPIRED if it is before now, EXPIRING
     * if it falls within the next 30 days, and only then PROFILE_EXPIRED or PROFILE_EXPIRING by
     * the same two tests on the profile expiry. A pass expiring in 10 days returns EXPIRING
     * without looking at the profile; one expiring in 40 days with a profile expiring in 5 days
     * returns PROFILE_EXPIRING. A pass with no expiry date skips the profile checks and is OK.
     */
    public static TravelCardState getCardStateType(Pass_DTO pass){
        RouteDate_DTO passExpireDate = pass.getExpireDate();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        if (passExpireDate != null && passExpireDate.getDate() != null) {
            if (passExpireDate.getCalendar().getTimeInMillis() < calendar.getTimeInMillis()) {
                return TravelCardState.EXPIRED;
            } else {
                // Moves the same calendar 30 days ahead, so this second comparison asks whether
                // the expiry lies in [now, now + 30 days).
                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS));
                if (passExpireDate.getCalendar().getTimeInMillis() < calendar.getTimeInMillis()) {
                    return TravelCardState.EXPIRING;
                }
            }
            if (pass.getProfile() != null) {
                RouteDate_DTO profileExpireDate = pass.getProfile().getExpireDate();
                // A fresh calendar is needed because the one above was moved 30 days forward.
                calendar = Calendar.getInstance(TimeZone.getDefault());
                if (profileExpireDate != null && profileExpireDate.getDateWithTz() != null) {
                    if (profileExpireDate.getCalendar().getTimeInMillis() < calendar.getTimeInMillis()) {
                        return TravelCardState.PROFILE_EXPIRED;
                    } else {
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.MILLISECONDS.convert(30, TimeUnit.DAYS));
                        if (profileExpireDate.getCalendar().getTimeInMillis() < calendar.getTimeInMillis()) {
                            return TravelCardState.PROFILE_EXPIRING;
                        }
                    }
                }
            }
        }
        return TravelCardState.OK;
    }

    /**
     * With an expiry date the transaction is active only while that date is after now, whatever
     * its balance; without one it is active only when balance details exist and the current
     * balance is above zero, so a balance of 0 or -1 counts as inactive.
     */
    public static boolean isTransactionActive(Transaction_DTO transaction){
        if (transaction.getExpireDate() != null){
            if (transaction.getExpireDate().getDateWithTz().after(new Date())){
                return true;
            }
        } else {
            if (transaction.getBalanceDetails() != null && transaction.getBalanceDetails().getCurrentBalance() != -1f && transaction.getBalanceDetails().getCurrentBalance() > 0f){
                return true;
            }
        }
        return false;
    }

    public static TravelCardFareState getCardFareStateType(Transaction_DTO transaction){
        TravelCardFareState result = TravelCardFareState.OK;
        // && binds tighter than ||, so this reads pendingLoad != null || (hasIsIssued && !issued
        // && cardLoadId != null): an unissued product with a card load id counts as pending even
        // with no pending load.
        if (transaction.getPendingLoad() != null ||
                (transaction.isHasIsIssued() && !transaction.isIssued() )&& transaction.getCardLoadId() != null) {
            // A mobility plan takes precedence; isPendingFareChange returns false for every
            // transaction, so this branch yields PENDING_MOBILITY or PENDING.
            if (transaction.getMobilityPlan() != null) {
                result = TravelCardFareState.PENDING_MOBILITY;
            } else if (isPendingFareChange(transaction)){
                result = TravelCardFareState.PENDING_FARE_CHANGE;
            } else {
                result = TravelCardFareState.PENDING;
            }
        } else {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            Date expireDate = null;
            // EXPIRED needs both an expiry date and recharge details; without recharge details
            // expireDate stays null, which also rules out EXPIRING below.
            if (transaction.getExpireDate() != null && transaction.getRechargeDetails() != null) {
                expireDate = transaction.getExpireDate().getDateWithTz();
                if (expireDate.before(new Date())){
                    return TravelCardFareState.EXPIRED;
                }
            }

            // EXPIRING when now lies inside the recharge window: on or after rechargeFromDate and,
            // if rechargeUntilDate is set, on or before it, a null until date leaving the window
            // open. With a window from day 1 to day 10, now on day 5 gives EXPIRING and now on day
            // 11 stays OK.
            if(expireDate != null && transaction.getRechargeDetails() != null && transaction.getRechargeDetails().getRechargeFromDate() != null &&
                    calendar.getTimeInMillis() >= transaction.getRechargeDetails().getRechargeFromDate().getCalendar().getTimeInMillis() &&
                    (transaction.getRechargeDetails().getRechargeUntilDate() == null || calendar.getTimeInMillis() <= transaction.getRechargeDetails().getRechargeUntilDate().getCalendar().getTimeInMillis())){
                result = TravelCardFareState.EXPIRING;
            }
        }

        return result;
    }

    /**
     * Fare-level counterpart for a PassFare_DTO: a pending load wins outright, then the recharge
     * window test from getCardFareStateType, with no EXPIRED case. When recharge details are
     * present, rechargeFromDate must be non-null, since it is read without a check.
     */
    public static TravelCardFareState getCardPassFareStateType(PassFare_DTO passFare){
        if(passFare.getPendingLoad() != null){
            return TravelCardFareState.PENDING;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        if(passFare.getRechargeDetails() != null && calendar.getTimeInMillis() >= passFare.getRechargeDetails().getRechargeFromDate().getCalendar().getTimeInMillis() &&
                (passFare.getRechargeDetails().getRechargeUntilDate() == null || calendar.getTimeInMillis() <= passFare.getRechargeDetails().getRechargeUntilDate().getCalendar().getTimeInMillis())){
            return TravelCardFareState.EXPIRING;
        }


        return TravelCardFareState.OK;
    }

    /**
     * Returns false for every transaction, so getCardFareStateType never produces
     * PENDING_FARE_CHANGE.
     */
    public static boolean isPendingFareChange(Transaction_DTO transaction){
        return false;
    }

    /**
     * Returns the single warning to show, or null when nothing applies. Among non-OK, undismissed
     * card states the one declared later in TravelCardState wins, and on a tie the earlier pass
     * index is kept because the comparison is strict. Fare warnings are searched only when no card
     * warning was kept, by the same later-ordinal rule over every transaction of every pass; there
     * each pass's getTransactions() must be non-null.
     */
    public static TravelCardsState_DTO getTravelCardsState(List<Pass_DTO> passList, Context context){
        TravelCardState cardState;
        TravelCardFareState fareState;

        //Card error have prioriy
        TravelCardsState_DTO newTravelCardsState = null;
        for (int i = 0; i < passList.size(); i++) {
            Pass_DTO pass = passList.get(i);
            // The dismissal key for a card state is built from the pass expiry date, card id and
            // card state, with the product and fare slots left null.
            cardState = getCardStateType(pass);

            //is expired or expiring
            if(cardState != TravelCardState.OK &&
                    // Current saved was null or have none
                    (newTravelCardsState == null || (newTravelCardsState.getTravelCardState() != null && newTravelCardsState.getTravelCardState().ordinal() < cardState.ordinal())) &&
                    !isDismissed(context, new TravelCardNotification_DTO(pass.getExpireDate(), pass.getCardId(), null, null, cardState))){

                //Save as error
                newTravelCardsState = new TravelCardsState_DTO(cardState, i);
            }
        }

        //No card error found
        if(newTravelCardsState == null || newTravelCardsState.getTravelCardState() == TravelCardState.OK){

            //Card Fare error have less
            for (int i = 0; i < passList.size(); i++) {
                // Reached only when the card loop kept nothing, so newTravelCardsState starts null
                // here and the first qualifying fare sets it.
                Pass_DTO card = passList.get(i);

                for (int j = 0; j < card.getTransactions().size(); j++) {
                    Transaction_DTO accountEntry = card.getTransactions().get(j);

                    fareState = getCardFareStateType(accountEntry);

                    // A PENDING state reached only through the unissued-with-card-load-id path has
                    // no pending load and is skipped; PENDING_MOBILITY is not held to this rule.
                    if(fareState != TravelCardFareState.OK &&
                            // Current saved was null or have none
                            (newTravelCardsState == null || (newTravelCardsState.getTravelCardFareState() != null && newTravelCardsState.getTravelCardFareState().ordinal() < fareState.ordinal())) &&
                            // Pending state should have a recharge plan attached
                            ( fareState != TravelCardFareState.PENDING || accountEntry.getPendingLoad() != null) ){

                        //If fare is expiring or pending then use date of pending else use current product date
                        RouteDate_DTO fareDate = ((fareState == TravelCardFareState.PENDING ||
                                fareState == TravelCardFareState.PENDING_MOBILITY ||
                                fareState == TravelCardFareState.PENDING_FARE_CHANGE) && accountEntry.getPendingLoad() != null ) ?
                                accountEntry.getPendingLoad().getExpireDate() : accountEntry.getExpireDate();
                        // Dismissal is checked against the date chosen above: a pending state with
                        // a pending load uses that load's expiry, anything else the transaction's
                        // own expiry; the card-state slot is null.
                        if(!isDismissed(context, new TravelCardNotification_DTO(fareDate, card.getCardId(), accountEntry.getProductName(), fareState, null))){

                            //A pending fare only counts while its date has not passed
                            if(fareState == TravelCardFareState.PENDING){
                                // A PENDING fare whose pending date is missing or already past is
                                // ignored and the search goes on; other fare states are taken
                                // without a date check.
                                if(fareDate != null && fareDate.getDateWithTz().after(new Date())){
                                    newTravelCardsState = new TravelCardsState_DTO(fareState, i, j);
                                }
                            }else{
                                newTravelCardsState =  new TravelCardsState_DTO(fareState, i, j);
                            }
                        }
                    }
                }
            }
        }

        return newTravelCardsState;
    }

    /**
     * Name of the private SharedPreferences file holding the dismissals, and below it the key of
     * the string set of JSON-encoded notifications inside that file.
     */
    public static String CARDS_NOTIFICATIONS_PREFS = "cardsNotPrefs";
    public static String CARDS_NOTIFICATIONS = "cardsNotifications";

    public static boolean isDismissed(Context ctx, final TravelCardNotification_DTO checkCardNotification) {

        SharedPreferences prefs = ctx.getSharedPreferences(CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        // A missing set reads as empty, so nothing counts as dismissed.
        Set<String> set = prefs.getStringSet(CARDS_NOTIFICATIONS, new HashSet<>());

        for (String item : set) {
            try {
                // The anonymous subclass's initializer block decodes the stored JSON into the new
                // instance; an entry that fails to parse is logged and skipped rather than ending
                // the search.
                TravelCardNotification_DTO notification = (new TravelCardNotification_DTO(){{decode(new JSONObject(item));}});
                // The match relies on TravelCardNotification_DTO.equals against the notification
                // built by the caller.
                if(notification.equals(checkCardNotification)){
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static void dismissNotification(Context ctx, TravelCardNotification_DTO travelCardNotification) {
        SharedPreferences prefs = ctx.getSharedPreferences(CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // The editor applies clear() before its puts whatever the call order, so after commit the
        // file holds only the rewritten notifications key.
        edit.clear();

        Set<String> set = prefs.getStringSet(CARDS_NOTIFICATIONS, new HashSet<>());
        // Adding an identical JSON string again leaves the set unchanged, so dismissing the same
        // notification twice stores one entry.
        set.add(travelCardNotification.getJSONObject().toString());
        edit.putStringSet(CARDS_NOTIFICATIONS, set);

        // commit() writes synchronously rather than in the background.
        edit.commit();
    }

    public static void cleanPassedNotifications(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        Set<String> set = prefs.getStringSet(CARDS_NOTIFICATIONS, new HashSet<>());
        Date now = new Date();
        Set<String> newSet = new HashSet<>();
        for (String item : set) {
            try {
                TravelCardNotification_DTO notification = (new TravelCardNotification_DTO(){{decode(new JSONObject(item));}});
                // Keeps entries whose expiry is now or later; entries that fail to parse are never
                // copied into newSet, so this rewrite drops them too.
                if (!notification.getExpireDate().getDateWithTz().before(now)) {
                    newSet.add(notification.getJSONObject().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        edit.putStringSet(CARDS_NOTIFICATIONS, newSet);
        edit.commit();
    }

    public static void removeCardNotifications(Context ctx, String cardId) {
        SharedPreferences prefs = ctx.getSharedPreferences(CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        Set<String> set = prefs.getStringSet(CARDS_NOTIFICATIONS, new HashSet<>());
        Set<String> newSet = new HashSet<>();
        for (String item : set) {
            try {
                TravelCardNotification_DTO notification = (new TravelCardNotification_DTO(){{decode(new JSONObject(item));}});
                // Removes every entry for the given card id, matched ignoring case; unparseable
                // entries are dropped as in cleanPassedNotifications.
                if (!notification.getCardId().equalsIgnoreCase(cardId)) {
                    newSet.add(notification.getJSONObject().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        edit.putStringSet(CARDS_NOTIFICATIONS, newSet);
        edit.commit();
    }
}

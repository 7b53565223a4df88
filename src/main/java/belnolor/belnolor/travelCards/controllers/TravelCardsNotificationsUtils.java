/*
 * Keeps travel-card reminder notifications as JSON strings in a SharedPreferences string set, and
 * mirrors them as AlarmManager alarms aimed at TravelCardsReminderReceiver.
 * updateTravelCardNotifications works out the reminders one card should have, cancels that card's
 * stale alarms, schedules the new ones and rewrites the stored set. The other methods read, search
 * or prune that same set. Matching between old and new reminders relies on
 * TravelCardPushNotification_DTO equality, and cancelling relies on cancelNotification rebuilding
 * the same intent and request code that scheduleNotification used.
 */
package belnolor.belnolor.travelCards.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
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
import belnolor.belnolor.travelCards.TravelCardsReminderReceiver;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;

public class TravelCardsNotificationsUtils {

    private static final String TAG = "TravelCardNotificationsUtils";

    /**
     * Key of the JSON string set inside the preferences file named by
     * TRAVEL_CARDS_NOTIFICATIONS_PREFS; every method here reads and writes through this pair.
     */
    public static String TRAVEL_CARDS_NOTIFICATIONS = "travelCardsNotifications";
    public static String TRAVEL_CARDS_NOTIFICATIONS_PREFS = "travelCardsNotificationPrefs";


    /**
     * Replaces the whole stored set with the given list, one JSON string per notification; entries
     * whose JSON text is identical collapse into one because a set is stored.
     */
    public static void saveTravelCardsNotifications(List<TravelCardPushNotification_DTO> notifications, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TRAVEL_CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // On commit, clear is applied before the puts whatever their order, so the file ends up
        // holding only the new set.
        editor.clear();

        Set<String> toSave = new HashSet<>();
        for (TravelCardPushNotification_DTO notification : notifications) {
            toSave.add(notification.getJSONObject().toString());
        }

        editor.putStringSet(TRAVEL_CARDS_NOTIFICATIONS, toSave);
        // commit writes synchronously, so a read right after this call already sees the new set.
        editor.commit();
    }



    /**
     * Decodes each stored string into a DTO and returns an empty list when nothing is stored;
     * order follows the set's iteration and is not defined.
     */
    public static ArrayList<TravelCardPushNotification_DTO> getTravelCardsNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TRAVEL_CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        ArrayList<TravelCardPushNotification_DTO> ret =  new ArrayList<>();

        Set<String> toRead = prefs.getStringSet(TRAVEL_CARDS_NOTIFICATIONS, new HashSet<String>());
        // The try wraps the whole loop, so the first malformed entry ends decoding: entries
        // decoded before it are returned and the rest are left out.
        try {
            // decode is called in the initializer of the anonymous subclass when it is created.
            for (final String travelCardNotString : toRead) {
                ret.add(new TravelCardPushNotification_DTO() {
                    {
                        decode(new JSONObject(travelCardNotString));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Changes only the stored set: decodes all entries, drops the first one equal to notification,
     * and writes the list back; any alarm already scheduled for it stays armed.
     */
    public static void removeTravelCardNotification(Context context, TravelCardPushNotification_DTO notification) {
        List<TravelCardPushNotification_DTO> notifications = getTravelCardsNotifications(context);
        notifications.remove(notification);
        saveTravelCardsNotifications(notifications, context);
    }

    /**
     * Cancels and drops every stored reminder whose card id equals cardId ignoring case, keeping
     * all others; an entry with no card id, or every entry when cardId is null, is cancelled too.
     */
    public static void removeCardNotifications(Context context, String cardId) {
        SharedPreferences prefs = context.getSharedPreferences(TRAVEL_CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The clear is only staged in the editor, so the read below still returns the committed
        // set until commit runs.
        editor.clear();


        Set<String> toRead = prefs.getStringSet(TRAVEL_CARDS_NOTIFICATIONS, new HashSet<String>());
        Set<String> toSave = new HashSet<>();
        for (final String travelCardNotString : toRead) {
            try {
                // decode is called in the initializer of the anonymous subclass when it is created.
                TravelCardPushNotification_DTO storedNotification = new TravelCardPushNotification_DTO() {
                    {
                        decode(new JSONObject(travelCardNotString));
                    }
                };

                // Example: cardId "ab12" matches a stored "AB12", so that reminder's alarm is
                // cancelled and the entry is not copied into toSave.
                if ((storedNotification.getCardId() == null || cardId == null) || storedNotification.getCardId().equalsIgnoreCase(cardId)) {
                    cancelNotification(context, storedNotification);
                    continue;
                }

                // Entries are re-encoded from the DTO rather than copied as the original string;
                // an entry that fails to decode is skipped and so vanishes from the rewritten set.
                toSave.add(storedNotification.getJSONObject().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        editor.putStringSet(TRAVEL_CARDS_NOTIFICATIONS, toSave);
        editor.commit();
    }

    /**
     * Linear scan that decodes each stored entry and compares it with equals; unlike
     * getTravelCardsNotifications, a malformed entry is only logged and skipped, and an empty
     * store gives false.
     */
    public static boolean hasCardNotifications(Context context, TravelCardPushNotification_DTO notification) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(TRAVEL_CARDS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        Set<String> notifications = sharedPreferences.getStringSet(TRAVEL_CARDS_NOTIFICATIONS, new HashSet<String>());
        for (final String s : notifications) {
            try {
                TravelCardPushNotification_DTO notificationDTO= new TravelCardPushNotification_DTO() {
                    {
                        decode(new JSONObject(s));
                    }
                };

                if (notificationDTO.equals(notification)){
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Builds every reminder the card currently needs, then reconciles them with the stored set.
     * Card-level and profile-level reminders carry -1 as transaction index, transaction reminders
     * carry their position in getTransactions(), and all carry cardIndexInWallet.
     */
    public static void updateTravelCardNotifications(Pass_DTO travelCard, int cardIndexInWallet, Context context) {
        List<TravelCardPushNotification_DTO> toSave = new ArrayList<>();
        // Comparisons below go through getTime(), so they compare instants and the default time
        // zone does not shift them.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // **************************************************
        // Prepare new notifications
        // **************************************************
        // Card updates
        // **************************************************
        RouteDate_DTO cardExpire = travelCard.getExpireDate();
        if (cardExpire != null && cardExpire.getDate() != null) {
            Calendar startReminders = cardExpire.getCalendar();
            // Thirty days is 2,592,000,000 ms. Example: expiry 40 days ahead gives an EXPIRING
            // reminder at day 10 and an EXPIRED one at day 40; expiry 20 days ahead gives only
            // EXPIRED, because day -10 is past.
            startReminders.setTimeInMillis(startReminders.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(30L, TimeUnit.DAYS));
            if (cardExpire.getDateWithTz().after(now.getTime())) {
                // Both time arguments here are the expiry instant, while the EXPIRING entry below
                // passes the reminder moment first and the expiry second.
                toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.TRAVEL_CARD_EXPIRED, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, null, cardExpire.getCalendar().getTimeInMillis(), cardExpire.getCalendar().getTimeInMillis(), cardIndexInWallet, -1));
            }

            if (startReminders.getTime().after(now.getTime())) {
                toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.TRAVEL_CARD_EXPIRING, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, null, startReminders.getTimeInMillis(), cardExpire.getCalendar().getTimeInMillis(), cardIndexInWallet, -1));
            }
        }

        // **************************************************
        // Profile updates
        // **************************************************
        if (travelCard.getProfile() != null && travelCard.getProfile().getExpireDate() != null && travelCard.getProfile().getExpireDate().getDate() != null) {
            RouteDate_DTO profileExpire = travelCard.getProfile().getExpireDate();
            Calendar startReminders = profileExpire.getCalendar();
            startReminders.setTimeInMillis(startReminders.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(30L, TimeUnit.DAYS));

            if (profileExpire.getDateWithTz().after(now.getTime())) {
                toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.PROFILE_EXPIRED, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, null, profileExpire.getCalendar().getTimeInMillis(), profileExpire.getCalendar().getTimeInMillis(), cardIndexInWallet, -1));
            }

            if (startReminders.getTime().after(now.getTime())) {
                toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.PROFILE_EXPIRING, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, null, startReminders.getTimeInMillis(), profileExpire.getCalendar().getTimeInMillis(), cardIndexInWallet, -1));
            }
        }


        // **************************************************
        // Transaction updates
        // **************************************************
        for (int transactionIndex = 0; transactionIndex < travelCard.getTransactions().size(); transactionIndex++) {
            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(transactionIndex);
            // Only a pending load that has no card load id yet and has an expiry date yields
            // reminders.
            if (transaction.getPendingLoad() != null && transaction.getPendingLoad().getCardLoadId() == null && transaction.getPendingLoad().getExpireDate() != null) {
                // Notify when the pending load expires.
                RouteDate_DTO inTime = transaction.getPendingLoad().getExpireDate();
                if (inTime.getDateWithTz().after(now.getTime())) {
                    // For a pending fare change the product name comes from the pending load;
                    // otherwise it comes from the transaction itself.
                    toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, !TravelCardsUtils.isPendingFareChange(transaction) ? transaction.getProductName() : transaction.getPendingLoad().getProductName(), inTime.getCalendar().getTimeInMillis(), inTime.getCalendar().getTimeInMillis(), cardIndexInWallet, transactionIndex));
                }

                //Pending activation notification, 10 minutes before the pending load expires.
                long pendingActivation = inTime.getCalendar().getTimeInMillis() - TimeUnit.MILLISECONDS.convert(10L, TimeUnit.MINUTES);
                if (pendingActivation > System.currentTimeMillis()) {
                    // isPendingFareChange chooses between PENDING_FARE_CHANGE and PENDING_RECHARGE
                    // as the type.
                    toSave.add(new TravelCardPushNotification_DTO(!TravelCardsUtils.isPendingFareChange(transaction) ? TravelCardPushNotification_DTO.Type.PENDING_RECHARGE : TravelCardPushNotification_DTO.Type.PENDING_FARE_CHANGE, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, !TravelCardsUtils.isPendingFareChange(transaction) ? transaction.getProductName() : transaction.getPendingLoad().getProductName(), pendingActivation, inTime.getCalendar().getTimeInMillis(), cardIndexInWallet, transactionIndex));
                }
            }

            if (transaction.getExpireDate() != null && transaction.getExpireDate().getDate() != null) {
                RouteDate_DTO fareExpire = transaction.getExpireDate();
                if (fareExpire.getDateWithTz().after(now.getTime())) {
                    toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.FARE_EXPIRED, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, transaction.getProductName(), fareExpire.getCalendar().getTimeInMillis(), fareExpire.getCalendar().getTimeInMillis(), cardIndexInWallet, transactionIndex));
                }

                // Show notification if the transaction has recharge details, and the date five days before card expiration is not passed yet.
                if (transaction.getRechargeDetails() != null && cardExpire != null && cardExpire.getDate() != null) {
                    Date cardExpireDate = cardExpire.getDate();
                    Date deductFiveDays = new Date(cardExpireDate.getTime() - 432000000L);
                    if (deductFiveDays.after(now.getTime())) {
                        // Notify almost expired.
                        toSave.add(new TravelCardPushNotification_DTO(TravelCardPushNotification_DTO.Type.FARE_EXPIRING, travelCard.getCardId(), travelCard.getLayout(), travelCard.getProfile() != null ? travelCard.getProfile().getName() : null, transaction.getProductName(), deductFiveDays.getTime(), deductFiveDays.getTime(), cardIndexInWallet, transactionIndex));
                    }
                }
            }
        }

        // **************************************************
        // Compare with saved notifications and update.
        // **************************************************
        List<TravelCardPushNotification_DTO> saved = getTravelCardsNotifications(context);
        for (TravelCardPushNotification_DTO saveNotification : saved) {
            // Entries of other cards, or with no card id, are copied into toSave untouched; this
            // card's saved entries are not copied and drop out unless regenerated above.
            if (saveNotification == null || saveNotification.getCardId() == null || travelCard == null || travelCard.getCardId() == null || !saveNotification.getCardId().equalsIgnoreCase(travelCard.getCardId())) {
                toSave.add(saveNotification); //Let other cards notifications be saved.
                continue;
            }

            //Cancel the notifications of this card that are no longer needed.
            if (!toSave.contains(saveNotification) && saveNotification.getExpireTime() > System.currentTimeMillis()) {
                cancelNotification(context, saveNotification);
            }
        }


        for (TravelCardPushNotification_DTO notification : toSave) {
            // Reminders equal to a saved one are not scheduled again, which includes every entry
            // copied over from other cards.
            if (!saved.contains(notification)) {
                scheduleNotification(context, notification);
            }
        }

        // Rewrites the set as the other cards' entries plus this card's freshly computed
        // reminders.
        saveTravelCardsNotifications(toSave, context);

    }

    /**
     * Arms an RTC_WAKEUP alarm at getExpireTime(), a wall-clock millisecond instant that wakes the
     * device. The extras carry that time and the JSON so the receiver can rebuild the
     * notification. Because the intents differ only in extras, the request code keeps reminders
     * apart; an alarm set with an equal PendingIntent replaces the earlier one.
     */
    public static void scheduleNotification(Context context, TravelCardPushNotification_DTO notification) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no AlarmManager service nothing is scheduled and no error is reported.
        if (alarmManager != null) {
            Intent notificationIntent = new Intent(context, TravelCardsReminderReceiver.class);
            notificationIntent.putExtra("TIME", notification.getExpireTime());
            notificationIntent.putExtra("notification", notification.getJSONObject().toString());
            PendingIntent pendingReminderIntent = belnolor.belnolor.utils.Utils.createPendingIntentGetBroadCast(context, notification.getRequestCode(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            //Schedule new notification.
            if (Build.VERSION.SDK_INT >= 31) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingReminderIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingReminderIntent);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingReminderIntent);
            }
        }
    }


    /**
     * Cancels the scheduled pending recharge expired notifications of the given card.
     *
     * @param context      application/applicationContext.
     * @param cardMetaCode Id of the travel card whose notifications are cancelled.
     */
    public static void cancelThisNotification(Context context, String cardMetaCode) {
        // Only PENDING_RECHARGE_EXPIRED entries whose card id matches ignoring case are cancelled.
        // The stored set is left unchanged, so a later updateTravelCardNotifications that
        // regenerates an equal reminder treats it as already saved and does not schedule it again.
        List<TravelCardPushNotification_DTO> travelCardPushNotificationDTOS = getTravelCardsNotifications(context);
        for (TravelCardPushNotification_DTO notification : travelCardPushNotificationDTOS) {
            if (notification != null && notification.getCardId() != null && notification.getCardId().equalsIgnoreCase(cardMetaCode) && notification.getType() == TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED) {
                cancelNotification(context, notification);
            }
        }
    }


    /**
     * Cancels the scheduled notification.
     *
     * @param context      application/applicationContext.
     * @param notification Notification to cancel.
     */
    public static void cancelNotification(Context context, TravelCardPushNotification_DTO notification) {
        // AlarmManager.cancel matches by Intent.filterEquals, which ignores extras, plus the
        // request code. The request code and receiver class must therefore match those used in
        // scheduleNotification. The stored entry is left in place.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent notificationIntent = new Intent(context, TravelCardsReminderReceiver.class);
            notificationIntent.putExtra("TIME", notification.getExpireTime());
            notificationIntent.putExtra("notification", notification.getJSONObject().toString());
            PendingIntent pendingReminderIntent = belnolor.belnolor.utils.Utils.createPendingIntentGetBroadCast(context, notification.getRequestCode(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            //Cancel notification.
            alarmManager.cancel(pendingReminderIntent);
        }
    }
}

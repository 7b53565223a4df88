/*
 * Handles a scheduled travel-card reminder broadcast. It decodes the notification JSON from the
 * "notification" extra and passes the DTO to
 * TravelCardsNotificationsUtils.removeTravelCardNotification. Unless the reminder is stale, it
 * posts a high-priority notification that opens ScheduleNotificationActivity. It then vibrates and
 * sends a broadcast under the travel_card_notification_action string with the type, card id and
 * fare name. The vibration and that broadcast still happen when the notification itself is held
 * back because the app is in the foreground.
 */
package belnolor.belnolor.travelCards;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.ScheduleNotificationActivity;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;
import belnolor.belnolor.utils.AppLifecycleObserver;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Utils;

public class TravelCardsReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A JSON error is printed, and the DTO keeps whatever decode had set before it failed.
        TravelCardPushNotification_DTO dto = new TravelCardPushNotification_DTO() {{
            try{
                decode(new JSONObject(intent.getStringExtra("notification")));
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }};

        // This call runs before the staleness check, so it also runs for stale reminders.
        TravelCardsNotificationsUtils.removeTravelCardNotification(context, dto);

        //Only add notification if the event is < 10 seconds
        if(dto.getExpireTime() != -1 &&
            (Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() > dto.getExpireTime2() + 10*1000)) return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, context.getString(R.string.app_name))
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true")
                        ? R.drawable.ic_mobi_icon
                        : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(dto.getType().getTitle(context, dto.getCardName(), dto.getCardName(), dto.getFareName()))
                .setContentText(dto.getType().getMessage(context))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(0);

        Intent contentIntent = new Intent(context, ScheduleNotificationActivity.class);
        contentIntent.putExtra("goToTravelCard", true);
        contentIntent.putExtra("cardId", dto.getCardId());
        contentIntent.putExtra("productName", dto.getFareName());
        // The type is sent as its ordinal, so the receiving side must map it back using the same
        // enum order.
        contentIntent.putExtra("TYPE", dto.getType().ordinal());
        // The request code is the low 28 bits of the current time, which keeps it a non-negative
        // int and gives reminders posted at different moments separate PendingIntents instead of
        // one intent updated by FLAG_UPDATE_CURRENT.
        builder.setContentIntent(Utils.createPendingIntentGetActivity(context,  (int) (System.currentTimeMillis() & 0xfffffff), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The channel is created before notify, because on Android 8 and later a notification
        // needs an existing channel.
        NotificationsUtils.createChannel((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                context.getString(R.string.app_name),
                context.getString(R.string.app_name) + " is running",
                ContextCompat.getColor(context, R.color.colorPrimaryDark),
                NotificationManager.IMPORTANCE_HIGH);

        NotificationManager mNotify = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is held back only when the app is in the foreground and the type is
        // PENDING_RECHARGE_EXPIRED.
        if (mNotify != null &&
                !(AppLifecycleObserver.getInstance().isOnForeground() && (dto.getType() == TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED))) {
            // The id is the current time in seconds, so two reminders posted within the same
            // second replace each other.
            mNotify.notify((int) (System.currentTimeMillis() / 1000L), builder.build());
        }
        Utils.vibrate(context);

        // The broadcast is sent whether or not the notification was posted, but not for stale
        // reminders, which return earlier.
        Intent unavailableCardsInTravelCardActivityIntent = new Intent(context.getString(R.string.travel_card_notification_action));
        unavailableCardsInTravelCardActivityIntent.putExtra("TYPE", dto.getType().ordinal());
        unavailableCardsInTravelCardActivityIntent.putExtra("cardId", dto.getCardId());
        unavailableCardsInTravelCardActivityIntent.putExtra("productName", dto.getFareName());
        context.sendBroadcast(unavailableCardsInTravelCardActivityIntent);
    }
}

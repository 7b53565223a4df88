/*
 * Handles a parking reminder alarm. It decodes the reminder from the intent and drops it if it
 * fires too late, otherwise removes it from the stored reminders. It then posts a high-priority
 * notification, vibrates and sends a broadcast carrying the same reminder data.
 * ParkUtils.scheduleNotification puts the JSON under the "notification" extra read here.
 */
package belnolor.belnolor.home.park;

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
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Utils;

public class ParksReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ParkNotification_DTO parkNotification = new ParkNotification_DTO() {{
            try {
                // A decode failure is only logged, leaving the DTO with the values its no-argument
                // constructor sets.
                decode(new JSONObject(intent.getStringExtra("notification")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        // Late alarms are ignored: once now is more than 10000 ms past getExpireTime2() the method
        // returns, unless getExpireTime() is -1, and a skipped reminder stays in storage.
        if(parkNotification.getExpireTime() != -1 && Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis() > parkNotification.getExpireTime2() + 10000L){
            return;
        }

        // Removing the reminder before posting keeps the stored list free of a reminder that has
        // already fired.
        ParkUtils.removeParkNotification(context, parkNotification);

        // The channel id is app_name, the same id createChannel receives below, so the
        // notification goes to that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(new long[] { 1000, 1000 })
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(parkNotification.getParkState().getTitle(context))
                .setContentText(parkNotification.getParkState().getMessage(context, parkNotification.getVehicle(), parkNotification.getTimeUntil()))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(0);

        Intent notIntent = new Intent(context, ScheduleNotificationActivity.class);
        notIntent.putExtra("parkNot", true);
        notIntent.putExtra("expireTime",parkNotification.getExpireTime());
        notIntent.putExtra("vehicle",parkNotification.getVehicle());
        notIntent.putExtra("parkId",parkNotification.getParkingId());
        notIntent.putExtra("TYPE",parkNotification.getParkState().ordinal());

        // The cast applies before the mask, which keeps the low 28 bits and yields a non-negative
        // code from 0 to 268435455 that varies between calls, so each notification gets its own
        // PendingIntent.
        int requestID = (int) System.currentTimeMillis() & 0xfffffff;
        builder.setContentIntent(Utils.createPendingIntentGetActivity(context, requestID, notIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only in an existing channel, so the channel is
        // created before notify.
        NotificationsUtils.createChannel(notificationManager, context.getString(R.string.app_name), context.getString(R.string.app_name) + " is running",  ContextCompat.getColor(context, R.color.colorPrimaryDark), NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager01 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager01 != null)
            notificationManager01.notify((int)(System.currentTimeMillis() /1000L), builder.build());

        Utils.vibrate(context);

        // Carries the same extras as the notification intent, for receivers registered for this
        // action.
        Intent local = new Intent(context.getString(R.string.park_notification_action));
        local.putExtra("TYPE",parkNotification.getParkState().ordinal());

        local.putExtra("expireTime",parkNotification.getExpireTime());
        local.putExtra("vehicle",parkNotification.getVehicle());
        local.putExtra("parkId",parkNotification.getParkingId());
        context.sendBroadcast(local);
    }
}

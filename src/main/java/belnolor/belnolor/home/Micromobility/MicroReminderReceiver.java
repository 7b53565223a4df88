/*
 * Turns a scheduled micromobility reminder broadcast into a system notification. onReceive
 * rebuilds the reminder DTO from the JSON "notification" extra and removes it from the stored
 * reminders through MicromobilityUtils. It returns early if the reminder went stale. Otherwise it
 * posts a high-priority notification whose tap opens ScheduleNotificationActivity with the
 * reminder's fields, vibrates, and sends the same fields in a broadcast under the
 * micro_notification_action string so listening parts of the app can react.
 */
package belnolor.belnolor.home.Micromobility;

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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.ScheduleNotificationActivity;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Utils;

public class MicroReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The anonymous subclass decodes the JSON inside its instance initializer, so the DTO is
        // filled during construction; a malformed JSON string is only logged and the DTO keeps
        // whatever its fields start with.
        MicromobilityNotification_DTO notification = new MicromobilityNotification_DTO() {{
            try {
                decode(new JSONObject(intent.getStringExtra("notification")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        // Removal runs before the staleness check, so a stale reminder is still cleared from
        // storage even though nothing is shown.
        MicromobilityUtils.removeMicroNotification(context, notification);

        // Skip reminders that expired more than ten seconds ago
        if (notification.getExpireTime() != -1) {
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            long currentTime = now.getTimeInMillis();
            if (currentTime > (notification.getExpireTime2() + 10000L))
                return;
        }

        // The channel id is the app name, the same id created just before notify, so the
        // notification lands in that high-importance channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(notification.getMicroState().getTitle(context))
                .setContentText(notification.getMicroState().getMessage(context, notification.getVehicle(), TimeUnit.MINUTES.convert(notification.getExpireTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS)))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(android.app.Notification.PRIORITY_HIGH)
                .setNumber(0);

        Intent notificationIntent = new Intent(context, ScheduleNotificationActivity.class);
        notificationIntent.putExtra("microNot", true);
        notificationIntent.putExtra("expireTime", notification.getExpireTime());
        notificationIntent.putExtra("vehicle", notification.getVehicle());
        notificationIntent.putExtra("microId", notification.getMicromobilityId());
        // The state travels as its enum ordinal, so the receiving screen must map it back with the
        // same enum order.
        notificationIntent.putExtra("TYPE", notification.getMicroState().ordinal());

        // The request code is the low 28 bits of the current time, so successive reminders get
        // distinct PendingIntents instead of FLAG_UPDATE_CURRENT overwriting an earlier reminder's
        // extras.
        PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(context, (int) (System.currentTimeMillis() & 0xfffffff), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationsUtils.createChannel(mNManager, context.getString(R.string.app_name), context.getString(R.string.app_name) + " is running", ContextCompat.getColor(context, R.color.colorPrimaryDark), NotificationManager.IMPORTANCE_HIGH);
        mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNManager != null) {
            // The id is the current epoch second: reminders fired in different seconds stack, two
            // in the same second replace each other.
            mNManager.notify((int) (System.currentTimeMillis() / 1000L), builder.build());
        }
        Utils.vibrate(context);

        Intent broadcastIntent = new Intent(context.getString(R.string.micro_notification_action));
        broadcastIntent.putExtra("TYPE", notification.getMicroState().ordinal());
        broadcastIntent.putExtra("expireTime", notification.getExpireTime());
        broadcastIntent.putExtra("vehicle", notification.getVehicle());
        broadcastIntent.putExtra("microId", notification.getMicromobilityId());
        context.sendBroadcast(broadcastIntent);
    }
}

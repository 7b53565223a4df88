/*
 * Builds and shows a scheduled reminder notification from the "TIME" and "TYPE" extras of the
 * incoming intent, then vibrates and broadcasts the ticket notification action. The type decides
 * the message text. Trip reminders are always posted, while the other types are only posted while
 * the app is not in the foreground.
 */
package belnolor.belnolor.travels;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.AppLifecycleObserver;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Utils;

/**
 * <p>Broadcast receiver responsible to display the scheduled reminder notifications, such as the
 * trip reminder.</p>
 */
public class TravelReminderReceiver extends BroadcastReceiver {

    private static String TAG = "TravelReminderReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The trip start time comes from the TIME extra in milliseconds, falling back to the
        // current time, and is formatted as HH:mm for the trip reminder message.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(intent.getExtras().getLong("TIME", System.currentTimeMillis()));
        String startHour = hourFormat.format(c.getTime());
        // TYPE holds an enum ordinal and defaults to TRIP_REMINDER. The chain below maps
        // TRIP_REMINDER, both sightseeing types and TICKET_NOT_USED_REMINDER to their own strings;
        // any other type gets the transfer message.
        NotificationsUtils.NotificationType notificationType = NotificationsUtils.NotificationType.values()[intent.getExtras().getInt("TYPE", NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal())];
        NotificationCompat.Builder tripReminderNotificationBuilder = NotificationsUtils.createScheduledNotificationBuilder(context.getString(R.string.app_name),
                context.getString(R.string.reminder_notif_title),
                notificationType == NotificationsUtils.NotificationType.TRIP_REMINDER ?
                                String.format(context.getString(R.string.trip_scheduled_notif_message), startHour)
                        : notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER ?
                                                                        context.getString(R.string.sightseeing_expiring_msg)
                                        : notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER ?
                                                                        context.getString(R.string.sightseeing_expired_msg)
                                                    : context.getString(
                                            notificationType == NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER ?
                                                                                                            R.string.ticket_not_used
                                                                                                            : R.string.transfer_msg
                                                                                                        ),
                4,
                0, true, false, context);

        // show the notification when the app is in background, or always for trip reminders
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is TIME converted to whole seconds, so a TIME of 125000 ms gives id
        // 125. If TIME is missing, getLong returns 0 and the id is 0.
        if (notificationManager != null && (!AppLifecycleObserver.getInstance().isOnForeground() || notificationType == NotificationsUtils.NotificationType.TRIP_REMINDER))
            notificationManager.notify((int)(intent.getExtras().getLong("TIME") / 1000), tripReminderNotificationBuilder.build());

        // The device vibrates whether or not a notification was posted.
        Utils.vibrate(context);

        Intent intentAction = new Intent(context.getString(R.string.ticket_notification_action));
        if (notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER ||
                notificationType == NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER ||
                notificationType == NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER ||
            notificationType == NotificationsUtils.NotificationType.TRANSFER_REMINDER){
            // Only the sightseeing, unused-ticket and transfer types add TYPE to the broadcast, so
            // a receiver finding no TYPE can treat it as a trip reminder.
            intentAction.putExtra("TYPE", notificationType.ordinal()); // to differ msg
        }
        context.sendBroadcast(intentAction);
    }
}

/*
 * Schedules a trip reminder through NotificationsUtils and checks both outcomes of the exact-alarm
 * permission. With the permission, the alarm lands at the requested trigger time. Firing its
 * PendingIntent by hand then posts a notification under the given id, whose text is the reminder
 * string filled with the departure as HH:mm. Without the permission, no alarm is scheduled.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import belnolor.belnolor.R;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.NotificationsUtils;

/** A trip reminder set for a departure fires as a notification naming the departure time. */
@RunWith(RobolectricTestRunner.class)
public class TripReminderJobTest {

    @Test
    public void reminderAlarmShowsTheDepartureTime() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long departure = System.currentTimeMillis() + 3_600_000L;
        // The departure is one hour ahead and the reminder fires 600000 ms (ten minutes) before
        // it. The id is the departure in whole seconds: for example 1700000000000 ms gives
        // 1700000000, which still fits in an int, and the lookup below reuses it.
        NotificationsUtils.scheduleNotification(context, departure, departure - 600_000L, (int) (departure / 1000),
                NotificationsUtils.NotificationType.TRIP_REMINDER);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(departure - 600_000L, alarm.getTriggerAtMs());
        // Sending the alarm's operation stands in for the alarm going off, and settling lets the
        // posted work run before the notification is read.
        alarm.operation.send();
        StandIns.settle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification((int) (departure / 1000));
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(String.format(context.getString(R.string.trip_scheduled_notif_message),
                new SimpleDateFormat("HH:mm").format(new Date(departure))), text);
    }

    @Test
    public void withoutExactAlarmPermissionNoReminderIsSet() {
        Context context = ApplicationProvider.getApplicationContext();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long departure = System.currentTimeMillis() + 3_600_000L;
        // The same future trigger is given as above, yet nothing may be scheduled; the id 7 is
        // never looked up.
        NotificationsUtils.scheduleNotification(context, departure, departure - 600_000L, 7, NotificationsUtils.NotificationType.TRIP_REMINDER);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}

/*
 * Stores micromobility reminder notifications in SharedPreferences as a string set of JSON
 * objects, one per reminder, and schedules or cancels exact alarms that deliver each reminder to
 * MicroReminderReceiver. updateMicroNotifications builds up to three reminders for the active
 * rental: 15 minutes before the end, 5 minutes before the end, and at the end. It schedules the
 * new ones, cancels the stale ones and saves the merged list. Scheduling and cancelling build the
 * same intent with the reminder's request code, so a cancel matches the alarm that was set
 * earlier.
 */
package belnolor.belnolor.home.Micromobility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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

import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.utils.Utils;

public class MicromobilityUtils {

    public static String MICROMOBILITY_NOTIFICATIONS_PREFS = "micromobilityNotPrefs";
    public static String MICROMOBILITY_NOTIFICATIONS = "micromobilityNotifications";


    /**
     * Replaces everything in this prefs file with the given list. Reminders with identical JSON
     * collapse into one entry, and commit writes synchronously.
     */
    public static void saveMicroNotifications(List<MicromobilityNotification_DTO> arrayList, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MICROMOBILITY_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        Set<String> set = new HashSet<>();

        for(MicromobilityNotification_DTO n: arrayList){
            set.add(n.getJSONObject().toString());
        }
        editor.putStringSet(MICROMOBILITY_NOTIFICATIONS, set);
        editor.commit();
    }

    /**
     * Each stored string is decoded through an anonymous subclass's initializer. A JSONException
     * stops the loop and returns only the entries decoded before it. The list order follows the
     * set and is not defined.
     */
    public static ArrayList<MicromobilityNotification_DTO> getMicroNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MICROMOBILITY_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        ArrayList<MicromobilityNotification_DTO> newList = new ArrayList<>();

        Set<String> set = prefs.getStringSet(MICROMOBILITY_NOTIFICATIONS, new HashSet<>());
        try {
            for(String storedNotification: set){
                MicromobilityNotification_DTO notification = new MicromobilityNotification_DTO() {
                    {
                        decode(new JSONObject(storedNotification));
                    }
                };
                newList.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newList;
    }

    /**
     * Relies on the DTO's equals to find the entry. The alarm for the removed reminder is not
     * cancelled here.
     */
    public static void removeMicroNotification(Context c, MicromobilityNotification_DTO microInfo){
        List<MicromobilityNotification_DTO> list = getMicroNotifications(c);
        list.remove(microInfo);
        saveMicroNotifications(list, c);
    }

    /**
     * Cancels the alarm and drops the entry of every reminder with the given id, and keeps all the
     * others. clear() only affects the editor, so the read below still sees the stored set. An
     * entry that fails to decode is not re-added, so it is dropped as well.
     */
    public static void removeMicroNotifications(Context c, int microId) {
        SharedPreferences prefs = c.getSharedPreferences(MICROMOBILITY_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        Set<String> set = prefs.getStringSet(MICROMOBILITY_NOTIFICATIONS, new HashSet<>());
        Set<String> keptNotifications = new HashSet<>();

        for(String storedNotification: set){
            try {
                MicromobilityNotification_DTO notification = new MicromobilityNotification_DTO() {
                    {
                        decode(new JSONObject(storedNotification));
                    }
                };
                if(!(notification.getMicromobilityId() == microId)){
                    keptNotifications.add(notification.getJSONObject().toString());
                } else {
                    cancelNotification(c, notification);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putStringSet(MICROMOBILITY_NOTIFICATIONS, keptNotifications);
        editor.commit();
    }

    /**
     * The end timestamp is in seconds, so it is multiplied by 1000. For example, an end 10 minutes
     * from now adds EXPIRED (at the end) and EXPIRING (5 minutes before), while the 15-minute
     * reminder is skipped because that moment has passed. The active rental always uses id 1. With
     * no end timestamp, no reminders are built, and the loop below cancels and drops any stored
     * id-1 reminders that are still ahead.
     */
    public static void updateMicroNotifications(ActiveMicromobility_DTO activeMicromobility, Context context) {
        List<MicromobilityNotification_DTO> arrayList = new ArrayList<>();
        Date date;
        Calendar calendarNow = Calendar.getInstance(TimeZone.getDefault());

        if(activeMicromobility.getEndTimestamp() != null) {
            date = new Date(Long.parseLong(activeMicromobility.getEndTimestamp()) * 1000);

            Calendar calendarFifteen = Calendar.getInstance(TimeZone.getDefault());
            calendarFifteen.setTime(date);
            Calendar calendarFive = Calendar.getInstance(TimeZone.getDefault());
            calendarFive.setTime(date);

            calendarFifteen.setTimeInMillis(calendarFifteen.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES));
            calendarFive.setTimeInMillis(calendarFive.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

            // Cancels and removes every stored id-1 reminder before rebuilding, so oldList below
            // no longer holds any of them.
            removeMicroNotifications(context, 1);

            if(date.after(calendarNow.getTime())) {
                arrayList.add(new MicromobilityNotification_DTO(MicromobilityNotification_DTO.MicroState.EXPIRED, date.getTime(), date.getTime(), activeMicromobility.getName(), Integer.parseInt("1")));
            }
            if(calendarFifteen.after(calendarNow)) {
                arrayList.add(new MicromobilityNotification_DTO(MicromobilityNotification_DTO.MicroState.EXPIRING_15, calendarFifteen.getTimeInMillis(), date.getTime(), activeMicromobility.getName(), Integer.parseInt("1")));
            }
            if(calendarFive.after(calendarNow)) {
                arrayList.add(new MicromobilityNotification_DTO(MicromobilityNotification_DTO.MicroState.EXPIRING, calendarFive.getTimeInMillis(), date.getTime(), activeMicromobility.getName(), Integer.parseInt("1")));
            }
        }

        List<MicromobilityNotification_DTO> oldList = getMicroNotifications(context);

        // Schedules only the reminders that are not already stored, compared with equals.
        for(MicromobilityNotification_DTO micromobility_DTO: arrayList){
            if(!oldList.contains(micromobility_DTO)) {
                scheduleNotification(context, micromobility_DTO);
            }
        }

        // Carries reminders with other ids into the saved list. An id-1 reminder missing from the
        // new list is dropped, and its alarm is cancelled only if its time is still in the future.
        for (int i = 0; i < oldList.size(); i = i + 1) {
            MicromobilityNotification_DTO micromobility_DTO = oldList.get(i);
            if(micromobility_DTO.getMicromobilityId() == 1) {
                if (!arrayList.contains(micromobility_DTO) && micromobility_DTO.getExpireTime() > System.currentTimeMillis()) {
                    cancelNotification(context, micromobility_DTO);
                }
            } else {
                arrayList.add(micromobility_DTO);
            }
        }

        saveMicroNotifications(arrayList, context);
    }

    /**
     * Sets an exact wall-clock alarm that fires even in Doze. getRequestCode keeps each reminder's
     * PendingIntent separate, and FLAG_ONE_SHOT lets it be used only once.
     */
    public static void scheduleNotification(Context context, MicromobilityNotification_DTO micromobility) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            Intent alarmIntent = new Intent(context, MicroReminderReceiver.class);
            alarmIntent.putExtra("TIME", micromobility.getExpireTime());
            alarmIntent.putExtra("notification", micromobility.getJSONObject().toString());

            PendingIntent alarmPendingIntent = Utils.createPendingIntentGetBroadCast(context, micromobility.getRequestCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, micromobility.getExpireTime(), alarmPendingIntent);
        }
    }

    /**
     * PendingIntent matching compares the request code and the intent's class, and ignores extras.
     * The extras here must still describe the reminder that was scheduled.
     */
    public static void cancelNotification(Context context, MicromobilityNotification_DTO micromobility) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            Intent alarmIntent = new Intent(context, MicroReminderReceiver.class);
            alarmIntent.putExtra("TIME", micromobility.getExpireTime());
            alarmIntent.putExtra("notification", micromobility.getJSONObject().toString());
            PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(context, micromobility.getRequestCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
            am.cancel(pendingIntent);
        }
    }

}

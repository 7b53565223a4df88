/*
 * Keeps parking reminders as JSON strings in a SharedPreferences string set and mirrors them with
 * AlarmManager alarms that deliver to ParksReminderReceiver. updateParkNotifications is the main
 * path. It builds the reminders wanted for one parking, cancels stored alarms of that parking that
 * are no longer wanted, schedules only reminders not already stored and then rewrites the whole
 * set. scheduleNotification and cancelNotification build their PendingIntent the same way, so a
 * cancel matches an earlier schedule of an equal reminder.
 */
package belnolor.belnolor.home.park;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.Utils;

public class ParkUtils {

    public static String PARKS_NOTIFICATIONS_PREFS = "parksNotPrefs";
    public static String PARKS_NOTIFICATIONS = "parksNotifications";

    public static void saveParksNotifications(List<ParkNotification_DTO> parks, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(PARKS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE).edit();
        // clear() empties the whole preferences file, so the new set replaces every stored
        // reminder; commit() writes synchronously before returning.
        editor.clear();

        // A set keeps only one copy of reminders whose JSON strings are identical.
        Set<String> cardsJson = new HashSet<>();

        for(ParkNotification_DTO parkNotification_dto : parks){
            cardsJson.add(parkNotification_dto.getJSONObject().toString());
        }

        editor.putStringSet(PARKS_NOTIFICATIONS, cardsJson);
        editor.commit();
    }

    public static ArrayList<ParkNotification_DTO> getParksNotifications(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PARKS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        ArrayList<ParkNotification_DTO> cards = new ArrayList<>();
        // The empty default makes a first run return an empty list.
        Set<String> parks = preferences.getStringSet(PARKS_NOTIFICATIONS, new HashSet<>());

        try {
            for (String travelCardNotString : parks) {
                // Each entry is decoded into a new DTO inside an instance initializer, so a
                // JSONException from decode reaches the catch below.
                cards.add(new ParkNotification_DTO(){{
                    decode(new JSONObject(travelCardNotString));
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cards;
    }

    public static void removeParkNotification(Context context, ParkNotification_DTO parkNotification){
        List<ParkNotification_DTO> notifications = getParksNotifications(context);
        // Removal relies on the DTO's equals matching the stored copy, and the rewritten set then
        // lacks it; no alarm is cancelled here.
        notifications.remove(parkNotification);
        saveParksNotifications(notifications, context);
    }

    public static void removeParkNotifications(Context context, String parkId){
        SharedPreferences preferences = context.getSharedPreferences(PARKS_NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() on the editor only takes effect at commit(), so the read below still sees the
        // stored set.
        editor.clear();

        Set<String> parks = preferences.getStringSet(PARKS_NOTIFICATIONS, new HashSet<>());
        Set<String> parksList = new HashSet<>();

        // Entries of other parkings are kept as re-encoded JSON. Entries of parkId have their
        // alarm cancelled and are left out, and entries that fail to parse are dropped too.
        for (String notString : parks) {
            try {
                ParkNotification_DTO dto = new ParkNotification_DTO(){{
                    decode(new JSONObject(notString));
                }};
                if(!Objects.equals(dto.getParkingId(), parkId)){
                    parksList.add(dto.getJSONObject().toString());
                }else{
                    cancelNotification(context, dto);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putStringSet(PARKS_NOTIFICATIONS, parksList);
        editor.commit();
    }

    /**
     * Example: with the end at 18:00 and now at 17:52, this gives an EXPIRED reminder at 18:00 and
     * a 5-minute one at 17:55; the 15-minute one (17:45) is already past and is not created. With
     * no end date no reminder is created, so every future stored reminder of this parking is
     * cancelled below.
     */
    public static void updateParkNotifications(ActiveParking_DTO parking, Context context) {
        List<ParkNotification_DTO> newParksNotifications = new ArrayList<>();
        Calendar calendarNow = Calendar.getInstance(TimeZone.getDefault());
        RouteDate_DTO endTime = parking.getEndDate();

        if(endTime != null && endTime.getDate() != null){
            // This calendar is moved 15 minutes before the end below, matching the EXPIRING_15
            // state and the 15 passed as time until.
            Calendar calendarEnd10min = Calendar.getInstance(TimeZone.getDefault());
            calendarEnd10min.setTime(endTime.getDateWithTz());
            calendarEnd10min.setTimeZone(TimeZone.getTimeZone(endTime.getTimezone()));
            Calendar calendarEnd5min = Calendar.getInstance(TimeZone.getDefault());
            calendarEnd5min.setTime(endTime.getDateWithTz());
            calendarEnd5min.setTimeZone(TimeZone.getTimeZone(endTime.getTimezone()));

            calendarEnd10min.setTimeInMillis(calendarEnd10min.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES));
            calendarEnd5min.setTimeInMillis(calendarEnd5min.getTimeInMillis() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));

            // Each of the three reminders is created only while its fire time is still in the
            // future, and all three carry the end time as their second time value.
            if(endTime.getCalendar().getTime().after(calendarNow.getTime())){
                newParksNotifications.add(
                        new ParkNotification_DTO(
                                ParkNotification_DTO.ParkState.EXPIRED,
                                endTime.getCalendar().getTimeInMillis(),
                                endTime.getCalendar().getTimeInMillis(),
                                0,
                                parking.getVehicle().getLicensePlate(),
                                parking.getParkingId(),
                                parking.getProviderID())
                );
            }

            if (calendarEnd10min.getTime().after(calendarNow.getTime())) {
                newParksNotifications.add(
                        new ParkNotification_DTO(
                                ParkNotification_DTO.ParkState.EXPIRING_15,
                                calendarEnd10min.getTimeInMillis(),
                                endTime.getCalendar().getTimeInMillis(),
                                15,
                                parking.getVehicle().getLicensePlate(),
                                parking.getParkingId(),
                                parking.getProviderID())
                );
            }

            if (calendarEnd5min.getTime().after(calendarNow.getTime())) {
                newParksNotifications.add(
                        new ParkNotification_DTO(
                                ParkNotification_DTO.ParkState.EXPIRING,
                                calendarEnd5min.getTimeInMillis(),
                                endTime.getCalendar().getTimeInMillis(),
                                5,
                                parking.getVehicle().getLicensePlate(),
                                parking.getParkingId(),
                                parking.getProviderID())
                );
            }
        }

        List<ParkNotification_DTO> persistenceStorageParks = ParkUtils.getParksNotifications(context);


        // Delete old parks
        for(ParkNotification_DTO parkNotification : persistenceStorageParks){
            // Stored reminders of other parkings are carried over into the new list so the final
            // save keeps them.
            if(Objects.equals(parkNotification.getParkingId(), parking.getParkingId())){
                // A stored reminder of this parking that is no longer in the new list (by the
                // DTO's equals) and still lies ahead gets its alarm cancelled; past ones are only
                // dropped from storage.
                if(!newParksNotifications.contains(parkNotification) && parkNotification.getExpireTime() > System.currentTimeMillis()){
                    cancelNotification(context, parkNotification);
                }
            }else{
                newParksNotifications.add(parkNotification);
            }
        }

        // Add new parks, after the old ones are cancelled: an old and a new reminder of one state
        // share getRequestCode(), so a cancel after scheduling would remove the new alarm.
        for(ParkNotification_DTO parkNotification : newParksNotifications){
            // Reminders already stored keep their existing alarm, and that includes every
            // carried-over reminder of other parkings.
            if(!persistenceStorageParks.contains(parkNotification)){
                scheduleNotification(context, parkNotification);
            }
        }

        ParkUtils.saveParksNotifications(newParksNotifications, context);
    }


    public static void scheduleNotification(Context context, ParkNotification_DTO notification){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            Intent intentAlarm = new Intent(context, ParksReminderReceiver.class);
            // The receiver decodes the reminder from the "notification" extra; "TIME" carries the
            // fire time alongside it.
            intentAlarm.putExtra("TIME", notification.getExpireTime());
            intentAlarm.putExtra("notification", notification.getJSONObject().toString());
            // getRequestCode() identifies this alarm's PendingIntent; FLAG_ONE_SHOT lets it be
            // sent once.
            PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(context, notification.getRequestCode(), intentAlarm, PendingIntent.FLAG_ONE_SHOT);

            // From API 31, exact alarms need permission. Without it an inexact alarm is set, so
            // the stored reminder still fires.
            if (Build.VERSION.SDK_INT >= 31) {
                if(alarmManager.canScheduleExactAlarms()){
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the
                    // AllowWhileIdle variant lets the alarm fire in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingIntent);
                }
            } else{
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getExpireTime(), pendingIntent);
            }
        }
    }

    public static void cancelNotification(Context context, ParkNotification_DTO notification){
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            // AlarmManager.cancel matches by PendingIntent, which compares request code and intent
            // target but not extras, so reusing getRequestCode() is what lets this hit the alarm
            // set in scheduleNotification.
            Intent intentAlarm = new Intent(context, ParksReminderReceiver.class);
            intentAlarm.putExtra("TIME", notification.getExpireTime());
            intentAlarm.putExtra("notification", notification.getJSONObject().toString());
            PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(context, notification.getRequestCode(), intentAlarm, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.cancel(pendingIntent);
        }
    }
}

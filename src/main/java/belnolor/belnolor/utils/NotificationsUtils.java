/*
 * Schedules and cancels the app's timed notifications, keeps a local record of trip notifications,
 * and builds the notification objects that get shown. Alarms go through AlarmManager to
 * AlarmRealtimeNotificationsReceiver or TravelReminderReceiver, and a delayed job goes through
 * JobScheduler to StartNotificationJobService. Each cancel method has to rebuild the same receiver
 * intent and request code as its schedule method, or the PendingIntent will not match. Trip
 * notifications are stored as JSON strings in one string set in the notificationPrefs file, which
 * the save, read, remove, lookup and clear methods all share. Each builder method creates or
 * refreshes its notification channel and returns a builder that the caller still has to post.
 */
package belnolor.belnolor.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.ScheduleNotificationActivity;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.realtime.AlarmRealtimeNotificationsReceiver;
import belnolor.belnolor.travels.StartNotificationJobService;
import belnolor.belnolor.travels.TravelReminderReceiver;

/**
 * Holds only static helpers and keeps no per-instance state.
 */
public class NotificationsUtils {


    private static final String TAG = "NotificationsUtils";
    /**
     * Name of the private SharedPreferences file that holds the trip notification set; the clear
     * calls in this class wipe every key in this file, not only the set.
     */
    public static String NOTIFICATIONS_PREFS = "notificationPrefs";
    /**
     * Key of the string set in which each element is one TripNotifications_DTO encoded with
     * getJSONObject().toString(), so identical JSON strings collapse into a single entry.
     */
    public static String TRIPS_NOTIFICATIONS = "tripNotifications";



    /**
     * Sets one exact wake-up alarm per requestCode that delivers navMessage as TIME and topic as
     * TOPIC to AlarmRealtimeNotificationsReceiver. On Android 12 and later, if exact alarms are
     * not allowed it schedules nothing and gives the caller no signal.
     */
    public static void scheduleGeneralTopicAlarm(Context context, long navMessage, int requestCode, String topic){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager != null){

            // Alarm fires 30 days after the given time
            long alarmTime = navMessage + TimeUnit.MILLISECONDS.convert(30,TimeUnit.DAYS);
            // Worked value: with navMessage 1,000,000 the alarm time is 1,000,000 + 2,592,000,000
            // = 2,593,000,000 ms, because 30 days are 2,592,000,000 ms.
            Log.d(TAG, "scheduleTopicAlarm: Schedule Alarm for " + topic + " on time " + alarmTime);

            Intent finishIntent = new Intent(context, AlarmRealtimeNotificationsReceiver.class);
            finishIntent.putExtra("TIME", navMessage);
            finishIntent.putExtra("TOPIC", topic);
            // Android matches PendingIntents without looking at extras, so for the same receiver
            // it is the request code that tells two alarms apart.
            PendingIntent sender = Utils.createPendingIntentGetBroadCast(context, requestCode, finishIntent, PendingIntent.FLAG_ONE_SHOT);
            // canScheduleExactAlarms exists only from API 31, hence the version split.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
                if(alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
                }
            }
            else{
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
            }
        }

    }

    /**
     * Cancels the alarm set by scheduleGeneralTopicAlarm with the same requestCode, rebuilding the
     * intent for the same receiver so the PendingIntent matches.
     */
    public static void cancelGeneralTopicAlarm(Context context, long navMessage, int requestCode, String topic){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            Intent finishIntent = new Intent(context, AlarmRealtimeNotificationsReceiver.class);
            finishIntent.putExtra("TIME", navMessage);
            finishIntent.putExtra("TOPIC", topic);
            PendingIntent sender = Utils.createPendingIntentGetBroadCast(context, requestCode, finishIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.cancel(sender);
        }
    }

    /**
     * Sets an exact wake-up alarm at the absolute wall-clock time alarmTime in ms, with no offset
     * added, passing navMessage as TIME and the type as TYPE to TravelReminderReceiver. The same
     * exact-alarm permission check applies on Android 12 and later.
     */
    public static void scheduleNotification(Context context, long navMessage, long alarmTime, int requestCode, NotificationType notificationType) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            Intent finishIntent = new Intent(context, TravelReminderReceiver.class);
            finishIntent.putExtra("TIME", navMessage);
            // The type travels as its ordinal, so the receiver has to map it back using
            // NotificationType's declaration order.
            finishIntent.putExtra("TYPE", notificationType.ordinal());
            PendingIntent sender = Utils.createPendingIntentGetBroadCast(context, requestCode, finishIntent, PendingIntent.FLAG_ONE_SHOT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, sender);
            }
        }
    }

    /**
     * Cancels the alarm that scheduleNotification set with the same requestCode, rebuilding the
     * intent for TravelReminderReceiver so the PendingIntent matches.
     */
    public static void cancelNotification(Context context, long navMessage , NotificationType notificationType, long triggerTime, int requestCode){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            Intent finishIntent = new Intent(context, TravelReminderReceiver.class);
            finishIntent.putExtra("TIME", navMessage);
            finishIntent.putExtra("TYPE",notificationType.ordinal());
            PendingIntent sender = Utils.createPendingIntentGetBroadCast(context,requestCode,finishIntent, PendingIntent.FLAG_ONE_SHOT);
            alarmManager.cancel(sender);
        }
    }

    /**
     * Schedules a job that runs StartNotificationJobService at about the wall-clock time id,
     * passing topic as the TIME extra. requestCode is the job id, so scheduling again with the
     * same code replaces the pending job.
     */
    public static void scheduleNotificationJob(Context context, long topic, long id, int requestCode){
        ComponentName componentName = new ComponentName(context, StartNotificationJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(requestCode, componentName);
        // The delay is relative to now: for id = now + 60,000, the job may run no sooner than
        // 60,000 ms and must run by 63,000 ms, so the 3,000 ms latency gives the scheduler a small
        // window.
        long timeDiff = id - System.currentTimeMillis();
        long latency = 3000;
        builder.setMinimumLatency(timeDiff);
        builder.setOverrideDeadline(timeDiff+latency);
        Log.d(TAG, "scheduleNotificationJob: MinDelay: "+timeDiff+ " MaxDelay: "+(timeDiff+latency));
        PersistableBundle bundle = new PersistableBundle();
        bundle.putLong("TIME", topic);
        builder.setExtras(bundle);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        if(jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }


    /**
     * Adds one trip notification to the stored set and writes it synchronously with commit. The
     * editor's clear is applied before the put on commit, so every other key in notificationPrefs
     * is erased and only the trips set remains.
     */
    public static void saveTripNotifications(TripNotifications_DTO newNotifications, Context context){
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // The set is read from the stored values, which clear has not touched yet, so existing
        // entries survive and the new JSON is added to them.
        Set<String> setofNotifications = prefs.getStringSet(TRIPS_NOTIFICATIONS, new HashSet<>());
        setofNotifications.add(newNotifications.getJSONObject().toString());
        editor.putStringSet(TRIPS_NOTIFICATIONS, setofNotifications);
        editor.commit();
    }

    /**
     * Decodes every stored JSON string into a TripNotifications_DTO, in the set's iteration order,
     * which need not match the order they were saved in.
     */
    public static ArrayList<TripNotifications_DTO> getTripsNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        ArrayList<TripNotifications_DTO> notificationsToReturn = new ArrayList<>();

        Set<String> setofNotifications = prefs.getStringSet(TRIPS_NOTIFICATIONS, new HashSet<>());
        try {
            for (String notification : setofNotifications) {
                // An anonymous subclass lets decode run in an instance initializer right after
                // construction; a JSONException thrown there leaves the surrounding try.
                TripNotifications_DTO notification_dto = new TripNotifications_DTO() {
                    {
                        decode(new JSONObject(notification));
                    }
                };
                notificationsToReturn.add(notification_dto);
            }
        }catch (JSONException e) {
            // One malformed entry ends the whole loop, so the returned list holds only the entries
            // decoded before it, and nothing is thrown to the caller.
            e.printStackTrace();
        }
        return notificationsToReturn;
    }

    /**
     * Removes the first stored entry whose startTime and type match notificationToRemove, then
     * writes the set back asynchronously with apply; as in save, the clear erases every other key
     * in the file.
     */
    public static void removeTripNotifications(Context context, TripNotifications_DTO notificationToRemove) {
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        Set<String> notificationsMessages = prefs.getStringSet(TRIPS_NOTIFICATIONS, new HashSet<>());
        boolean found = false;
        Iterator<String> iterator = notificationsMessages.iterator();
        while (!found && iterator.hasNext()){
            try {
                String jsonDTO = iterator.next();
                JSONObject jsonObject = new JSONObject(jsonDTO);
                // An entry without a type field counts as TRIP_REMINDER. An entry missing
                // startTime throws; the exception is logged and the loop moves on to the next
                // entry.
                if(notificationToRemove.getStartTime() == jsonObject.getLong("startTime") && notificationToRemove.getType().ordinal() == jsonObject.optInt("type", NotificationType.TRIP_REMINDER.ordinal())){
                    found = true;
                    // The loop condition stops iteration right after this removal, so the iterator
                    // is never advanced over the changed set.
                    notificationsMessages.remove(jsonDTO);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putStringSet(TRIPS_NOTIFICATIONS, notificationsMessages);
        editor.apply();
    }

    /**
     * Reports whether any stored entry matches tripNotification by startTime and type, using the
     * same rule as removeTripNotifications, including the TRIP_REMINDER default; entries that fail
     * to parse are skipped, and nothing is written.
     */
    public static boolean hasTripNotifications(Context context, TripNotifications_DTO tripNotification) {

        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        Set<String> notificationsMessages = prefs.getStringSet(TRIPS_NOTIFICATIONS, new HashSet<>());
        boolean found = false;
        Iterator<String> iterator = notificationsMessages.iterator();
        while (!found && iterator.hasNext()){
            try {
                String jsonDTO = iterator.next();
                JSONObject jsonObject = new JSONObject(jsonDTO);
                if(tripNotification.getStartTime() == jsonObject.getLong("startTime") && tripNotification.getType().ordinal() == jsonObject.optInt("type", NotificationType.TRIP_REMINDER.ordinal())){
                    found = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * Empties notificationPrefs entirely, since clear removes every key including the trips set,
     * and writes the change asynchronously.
     */
    public static void clearScheduledTripsNotifications(Context context){
        SharedPreferences prefs = context.getSharedPreferences(NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.remove(TRIPS_NOTIFICATIONS);
        editor.apply();
    }

    /**
     * Makes sure a channel with channelId exists at the given importance; channelId is also used
     * as the visible channel name, and channelName becomes its description.
     */
    public static void createChannel(NotificationManager notificationManager,
                                  String channelId,
                                  String channelName,
                                  int color,
                                  int importance){
        // An existing channel with a different importance is removed so it can be recreated
        if(notificationManager.getNotificationChannel(channelId) != null && notificationManager.getNotificationChannel(channelId).getImportance() != importance){
            try {
                notificationManager.deleteNotificationChannel(channelId);
            } catch (SecurityException e) {
                Log.d("fail","failed to remove notification");
            }
        }

        // Android keeps an existing channel's importance when the same id is created again, which
        // is why a mismatched channel is deleted first; if deletion throws, creation still runs
        // and the old importance stays.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);

        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(color);
        channel.enableVibration(true);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns a builder with title, text, sound and vibration whose tap opens the app's launcher
     * activity, and creates or refreshes the channel on every call.
     */
    public static NotificationCompat.Builder createNotificationBuilder(String channelId , String title, String message, int importance, int number, Context context){
        Intent intent;
        // The small icon depends on whether the isCascais string resource equals "true" in any
        // letter case. PRIORITY_HIGH matters only below Android 8; from Android 8 on, the
        // importance passed to createChannel decides.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true")?R.drawable.ic_mobi_icon:R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(new long[]{1000,1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(number);

        PendingIntent pendingIntent;

        String mPackage = context.getPackageName();
        // Because of NEW_TASK with RESET_TASK_IF_NEEDED, the launcher intent brings the app's
        // existing task to the front instead of starting a second copy.
        intent = context.getPackageManager().getLaunchIntentForPackage(mPackage);
        intent.setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with no flags means every notification from this builder shares one
        // PendingIntent for the launch intent.
        pendingIntent = Utils.createPendingIntentGetActivity(context, 0, intent, 0);

        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager, channelId,context.getString(R.string.app_name) + " is running",ContextCompat.getColor(context, R.color.colorPrimaryDark), importance);
        return notificationBuilder;
    }

    /**
     * Works like createNotificationBuilder, except that a tap opens ScheduleNotificationActivity
     * with isOn as isScheduled and requestodeActive as goToWallet.
     */
    public static NotificationCompat.Builder createScheduledNotificationBuilder(String channelId , String title, String message, int importance, int number, boolean isOn, boolean requestodeActive, Context context){
        Intent intent;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true")?R.drawable.ic_mobi_icon:R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(new long[]{1000,1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setNumber(number);
        PendingIntent pendingIntent;

        intent = new Intent(context , ScheduleNotificationActivity.class);
        intent.putExtra("isScheduled", isOn);
        intent.putExtra("goToWallet", requestodeActive);
        long time = System.currentTimeMillis();
        // Keeps the low 28 bits of the time, giving a non-negative int from 0 to 268,435,455; for
        // example, 0x12345678ABC masks to 0x5678ABC = 90,671,804, so builds at different
        // milliseconds get separate PendingIntents.
        int requestCode = (int) (time & 0xfffffff);
        // If two codes collide, FLAG_UPDATE_CURRENT gives the PendingIntent the newest extras
        // instead of stale ones.
        pendingIntent = Utils.createPendingIntentGetActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel(notificationManager, channelId,context.getString(R.string.app_name) + " is running",ContextCompat.getColor(context, R.color.colorPrimaryDark), importance);
        return notificationBuilder;
    }

    /**
     * Builds the notification from custom layouts rather than a title and text: the collapsed view
     * shows the title, message and icon, and the expanded view adds a tappable area.
     */
    public static NotificationCompat.Builder createServiceNotification(String channelId , String title, String message, int importance, int number, Context context) {

        Intent finishIntent = new Intent(context,  MyBroadcastReceiver.class);
        // Tapping actionLayout in the expanded view broadcasts FinishNotificationAction to
        // MyBroadcastReceiver; the collapsed view has no such action.
        finishIntent.setAction("FinishNotificationAction");
        PendingIntent finishPendingIntent = Utils.createPendingIntentGetBroadCast(context, 0, finishIntent, 0);

        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
        expandedView.setTextViewText(R.id.messageTV, message);
        expandedView.setTextViewText(R.id.subTitleTV, title);
        expandedView.setOnClickPendingIntent(R.id.actionLayout, finishPendingIntent);
        expandedView.setImageViewResource(R.id.iconIV,context.getString(R.string.isCascais).equalsIgnoreCase("true")?R.drawable.ic_mobi_icon:R.drawable.ic_stat_pickicon);

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        smallView.setTextViewText(R.id.messageTV, message);
        smallView.setTextViewText(R.id.subTitleTV, title);
        smallView.setImageViewResource(R.id.iconIV,context.getString(R.string.isCascais).equalsIgnoreCase("true")?R.drawable.ic_mobi_icon:R.drawable.ic_stat_pickicon);

        Intent intent;
        PendingIntent pendingIntent;

        String mPackage = context.getPackageName();
        intent = context.getPackageManager().getLaunchIntentForPackage(mPackage);
        intent.setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        pendingIntent = Utils.createPendingIntentGetActivity(context, 0, intent, 0);

        // Unlike the other builders, this one sets no title, text or priority; the custom views
        // carry the content.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setCustomContentView(smallView)
                .setCustomBigContentView(expandedView)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setSmallIcon(context.getString(R.string.isCascais).equalsIgnoreCase("true")?R.drawable.ic_mobi_icon:R.drawable.ic_stat_pickicon)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setNumber(number)
                .setContentIntent(pendingIntent);



        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createChannel(notificationManager, channelId,context.getString(R.string.app_name) + " is running",ContextCompat.getColor(context, R.color.colorPrimaryDark), importance);

        return notificationBuilder;
    }


    /**
     * Values are kept as ordinals: in the TYPE intent extra and in the type field compared by the
     * stored-set lookups, where TRIP_REMINDER (ordinal 0) is the fallback. Adding or reordering
     * constants therefore changes how existing values are read.
     */
    public enum NotificationType {
        TRIP_REMINDER,
        SIGHTSEEING_EXPIRING_REMINDER,
        SIGHTSEEING_EXPIRED_REMINDER,
        TICKET_NOT_USED_REMINDER,
        TRANSFER_REMINDER,
        REALTIME_ALERT
    }
}

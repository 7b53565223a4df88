/*
 * Handles incoming FCM messages. A data payload is routed by the component in its appDisplay JSON,
 * or by its sender topic or data topic. Each route either broadcasts an intent carrying title,
 * body and data when the app is foregrounded, or posts a system notification whose tap opens a
 * matching activity. A message that no route consumes and that carries a notification part ends in
 * a generic notification opening MainActivity. foregrounded() both returns the process importance
 * check and stores it in state, which a later check reads. The four notification builders share
 * one channel id and style but differ in target activity, request code and notification id.
 */
package belnolor.belnolor.firebase;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.MobilityPlanAlertActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.RealtimeAlertActivity;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.home.promotion.PromotionActivity;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.PaymentCreditCard;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.utils.Utils;

public class PickFirebaseMessagingService extends FirebaseMessagingService {

    private static String TAG = "PickFirebaseMessagingService";

    private LocalBroadcastManager broadcaster;
    PaymentMethodListener mCallback;
    Payment_Method_Firebase paymentMethod;
    String cardNumber;
    PaymentCreditCard paymentCreditCard;

    /**
     * Set by foregrounded() to whether the app was in the foreground at the last check.
     */
    private boolean state = false;
    PendingIntent pendingIntent;
    /**
     * Holds the url data value of the last message from one of the six fixed topics checked in
     * onMessageReceived.
     */
    String url;


    /**
     * The order of checks matters. The appDisplay routes run first and return once they handle a
     * message. Next come the fixed sender topics, then the mobility plan invite topic, and last
     * any notification part is shown generically.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "GET FROM" + remoteMessage.getFrom());


            scheduleJob();

            //Handles the notifications banner, dialogs and toasts

            try {
                // The appDisplay routes apply only when the message also has a notification part,
                // because their title and body are read from it.
                if (remoteMessage.getNotification() != null) {
                    // JSONObject(Map) wraps the data map, and appDisplay is a JSON string inside
                    // it, so it is parsed a second time. A missing appDisplay key throws
                    // JSONException, which is caught below, and processing goes on to the topic
                    // checks.
                    JSONObject data = new JSONObject(remoteMessage.getData());
                    JSONObject appDisplay = new JSONObject(data.getString("appDisplay"));
                    // banner, dialog and toaster are treated alike. The broadcast carries the
                    // whole data JSON, so the component value still reaches the receiver.
                    if (appDisplay.has("component") &&
                            (appDisplay.getString("component").equals("banner") ||
                                    (appDisplay.getString("component").equals("dialog")) || appDisplay.getString("component").equals("toaster"))) {
                        // In the foreground the message becomes a broadcast whose action comes
                        // from general_notification_action. Otherwise a notification opening
                        // PromotionActivity is posted.
                        if (foregrounded()) {
                            String title = remoteMessage.getNotification().getTitle();
                            String body = remoteMessage.getNotification().getBody();

                            Intent intent = new Intent(this.getString(R.string.general_notification_action));
                            intent.putExtra("body", body);
                            intent.putExtra("title", title);
                            intent.putExtra("data", data.toString());
                            sendBroadcast(intent);
                            return;
                        } else {
                            String title = remoteMessage.getNotification().getTitle();
                            sendPromotionNotification(remoteMessage.getNotification().getBody(), title);
                        }
                        // Both branches end processing, so a banner, dialog or toaster message
                        // never reaches the generic notification at the end.
                        return;
                    }
                    if (appDisplay.has("component") && appDisplay.getString("component").equals("service_alert")){
                        // A missing topic key makes getString throw JSONException. The catch below
                        // absorbs it, and the later topic checks still run.
                        String topic = appDisplay.getString("topic");

                        // Only topics starting with live_trip, scheduled_trip or general_info are
                        // handled here. For example, scheduled_trip_42 matches, while any other
                        // service_alert topic falls through to the later checks.
                        if (topic != null && (topic.startsWith("live_trip") || topic.startsWith("scheduled_trip") || topic.startsWith("general_info"))) {
                            String title = remoteMessage.getNotification().getTitle();
                            String body = remoteMessage.getNotification().getBody();
                            boolean fromGeneralTopic = false;
                            // fromGeneralTopic is true only for the general_info prefix and
                            // travels as a boolean extra in the foreground broadcast.
                            if (topic.startsWith("general_info"))
                                fromGeneralTopic = true;
                            else
                                fromGeneralTopic = false;

                            JSONObject fullData = new JSONObject(remoteMessage.getData());

                            // The notifications job starts whether or not the app is visible. In
                            // the background the schedule job is also started before the
                            // notification is posted.
                            BackgroundUtils.startNotificationsJob(getApplicationContext());

                            // A visible app gets a broadcast with the
                            // realtime_alert_notification_action action. Otherwise the alert
                            // becomes a notification that opens RealtimeAlertActivity.
                            if (foregrounded()) {
                                Intent intent = new Intent(this.getString(R.string.realtime_alert_notification_action));
                                intent.putExtra("body", body);
                                intent.putExtra("title", title);
                                intent.putExtra("data", fullData.toString());
                                intent.putExtra("fromGeneralTopic", fromGeneralTopic);
                                sendBroadcast(intent);
                            } else {
                                BackgroundUtils.startScheduleJob(getApplicationContext());

                                sendTripAlertNotification(title, body, fullData);
                            }
                            return;
                        }
                    }
                }
            } catch (NullPointerException | JSONException e) {
                // Parse errors and null values are only printed. The message then continues to the
                // sender and topic checks below.
                e.printStackTrace();
            }




            // Messages from these six fixed senders (new route or general, each in pt, en or es)
            // are dropped when the app is foregrounded. In the background they continue to the
            // checks below and may end in the generic notification.
            if (remoteMessage.getFrom().equals("/topics/pick_newRoute_android_pt") ||
                    remoteMessage.getFrom().equals("/topics/pick_newRoute_android_en") ||
                    remoteMessage.getFrom().equals("/topics/pick_newRoute_android_es") ||
                    remoteMessage.getFrom().equals("/topics/pick_general_android_pt") ||
                    remoteMessage.getFrom().equals("/topics/pick_general_android_en") ||
                    remoteMessage.getFrom().equals("/topics/pick_general_android_es")) {
                url = remoteMessage.getData().get("url");
                Log.d("URL FIREBASE MESG", String.valueOf(url));

                //CHECKS IF APP IS IN THE FOREGROUND OR BACKGROUND
                Log.d("STATE ANTES", String.valueOf(state));
                // Called for its side effect on state, which the next test reads.
                foregrounded();
                Log.d("STATE DEPOIS", String.valueOf(state));
                if (state) { //FOREGROUND
                    return;
                }
            }


                // Here topic is a top-level key of the data map, not the appDisplay field used
                // above.
                if (remoteMessage.getData() != null && remoteMessage.getData().get("topic") != null) {
                    String topic = remoteMessage.getData().get("topic");
                    String title, body;

                    // Title and body may come in the notification part or in the data part.

                    if (topic.equalsIgnoreCase("mobility_plan_invite")) {
                        // The notification part takes precedence. Without one, title and body are
                        // read from the data keys of the same names and may be null if those keys
                        // are absent.
                        if (remoteMessage.getNotification() != null) {
                            title = remoteMessage.getNotification().getTitle();
                            body = remoteMessage.getNotification().getBody();
                        } else {
                            title = remoteMessage.getData().get("title");
                            body = remoteMessage.getData().get("body");
                        }

                        JSONObject data = new JSONObject(remoteMessage.getData());

                        // The invitations job is started before either branch, so it runs whether
                        // or not the app is visible.
                        BackgroundUtils.startInvitationsJob(getApplicationContext());

                        // A visible app gets a broadcast with the
                        // mobility_plan_notification_action action. Otherwise a notification
                        // opening MobilityPlanAlertActivity is posted.
                        if (foregrounded()) {
                            Intent intent = new Intent(this.getString(R.string.mobility_plan_notification_action));
                            intent.putExtra("body", body);
                            intent.putExtra("title", title);
                            intent.putExtra("data", data.toString());
                            sendBroadcast(intent);
                        } else {
                            sendMobilityAlertNotification(title, body, data);
                        }

                        return;                 // The body of this FCM needs to be handled by this class. Doesn't need to go any further.
                    }
                }


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Reached by any message with a notification part that no route above consumed,
            // including messages with no data at all.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Body is passed first and title second, matching the sendNotification signature.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
        }
    }


    private void scheduleJob() {

    }


    /**
     * FOREGROUND or VISIBLE importance counts as shown; any other importance gives false.
     */
    public boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the given info object for the calling process. The result is both
        // stored in state and returned.
        ActivityManager.getMyMemoryState(appProcessInfo);
        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            state = true;
        } else {
            state = false;
        }
        return state;
    }

    private void addPaymentMethod() {
        String franchising_id = paymentMethod.getDetail();
        Firebase_DAL.getInstance().addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), franchising_id, paymentMethod, s -> {
            Log.d(TAG, "onSuccess: Payment method added with id: " + franchising_id);
            paymentMethod.setId(franchising_id);
        });
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Posts a notification that opens PromotionActivity. It uses request code 0 and notification
     * id 0, the same as sendNotification, so each post replaces the last one shown by either
     * method.
     */
    private void sendPromotionNotification(String messageBody, String messageTitle) {

        Intent intent = new Intent(this, PromotionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        // Vibration pattern: no delay, then vibrate for 500 ms.
        long[] pattern = {0, 500};
        // The isCascais string resource picks the small icon. Any case of true, such as TRUE,
        // selects ic_mobi_icon; any other value selects ic_stat_pickicon.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(this.getApplicationContext().getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setColorized(true)
                        .setVibrate(pattern)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        String notificationChannelName = getString(R.string.default_notification_channel_name);
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this runs before every notification.
        NotificationChannel channel = new NotificationChannel(channelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(notificationChannelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);

        // A fixed id of 0 means a newer generic or promotion notification replaces the one already
        // shown.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts the generic fallback notification, which opens MainActivity when tapped.
     */
    private void sendNotification(String messageBody, String messageTitle) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        long[] pattern = {0, 500};
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(this.getApplicationContext().getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setColorized(true)
                        .setVibrate(pattern)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        String notificationChannelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(notificationChannelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Posts a mobility plan notification that opens MobilityPlanAlertActivity, passing the data
     * JSON plus title and body as extras.
     */
    private void sendMobilityAlertNotification(String title, String body, JSONObject data) {
        Intent intent = new Intent(this, MobilityPlanAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            // put adds or overwrites title and body in the caller's JSONObject, so the data extra
            // carries them too. A JSONException is only printed, and the intent is still sent.
            data.put("body", body);
            data.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("data", data.toString());
        intent.putExtra("body", body);
        intent.putExtra("title", title);

        // Masking with 0xFFFFFFF keeps the low 28 bits, giving a non-negative int that wraps about
        // every 3.1 days. For example, low bits 0xABCDEF1 give request code 180150001. Distinct
        // request codes keep each alert's pending intent separate, because extras alone do not
        // distinguish pending intents.
        int currTimeInt = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, currTimeInt, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        long[] pattern = {0, 500};
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(this.getApplicationContext().getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setColorized(true)
                        .setVibrate(pattern)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        String notificationChannelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(notificationChannelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);

        // The id is the current time in seconds, so alerts keep separate notifications. Two alerts
        // posted within the same second share an id, and the later one replaces the earlier.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000) /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts a trip alert that opens RealtimeAlertActivity. Only the data JSON is passed as an
     * extra; title and body appear in the notification itself.
     */
    private void sendTripAlertNotification(String title, String body, JSONObject data) {
        Intent intent = new Intent(this, RealtimeAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", data.toString());

        // Same 28-bit time mask as the mobility alert, giving each trip alert its own pending
        // intent.
        int currTimeInt = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, currTimeInt, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        long[] pattern = {0, 500};
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(this.getApplicationContext().getString(R.string.isCascais).equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setColorized(true)
                        .setVibrate(pattern)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        String notificationChannelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                notificationChannelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(notificationChannelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);

        // A per-second id, as in the mobility alert, so alerts stack unless two arrive within the
        // same second.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000) /* ID of notification */, notificationBuilder.build());
    }
}

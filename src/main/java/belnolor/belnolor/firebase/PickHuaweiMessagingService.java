/*
 * Receives Huawei push tokens and messages and turns each message into either an in-app broadcast
 * or a status-bar notification. onNewToken forwards a non-empty token to a backend store only when
 * a user is signed in and HMS, but not Google Play services, is available. onMessageReceived tries
 * its cases in a fixed order: appDisplay components, topic senders, mobility-plan invites,
 * payment-card results, then a plain notification. A matched case that returns stops the later
 * ones. foregrounded() decides between broadcasting to a running screen and posting a
 * notification, and also records its answer in the state field. The four notification builders
 * share one channel id and differ in target activity, extras and notification id.
 */
package belnolor.belnolor.firebase;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.MobilityPlanAlertActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.RealtimeAlertActivity;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.home.promotion.PromotionActivity;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.utils.Utils;

public class PickHuaweiMessagingService extends HmsMessageService {

    /**
     * Set by foregrounded() to whether the app was in the foreground at the last check.
     */
    private boolean state = false;
    private static final String TAG = "PickHuaweiIDService";
    /**
     * Card number from the latest message. It is assigned before the code check, so it changes
     * even when "code" is missing or non-zero.
     */
    private String cardNumber;
    /**
     * Set from the "url" data entry of messages sent to one of the four topic paths checked in
     * onMessageReceived.
     */
    private String url;
    /**
     * Card built from a zero-code payment result. addPaymentMethod reads this field, and its
     * completion callback sets the id on it.
     */
    private Payment_Method_Firebase paymentMethod;

    /**
     * When the app's token changes, it will be called here. In this method is where the token should be sent to the server
     *
     * @param token the new push token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.i(TAG, "received refresh token:" + token);

        // send the token to your APP Server.
        if (!TextUtils.isEmpty(token)) {
            // TextUtils.isEmpty treats null and "" alike, so neither reaches the server call.
            refreshedTokenToServer(token, getApplicationContext());
        }
    }

    /**
     * Once a message was sent via API, it will be received here; this method listens to those messages and creates the notification to be shown on the status bar
     *
     * @param message remote message object received by BelnoLor
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "onMessageReceived");

        JSONObject appDisplay = null;
        boolean isWithin10s = false;
        // The flag is set to true just before the test, so processWithin10s, which only logs, runs
        // for every message.
        isWithin10s = true;
        if (isWithin10s) {
            processWithin10s(message);
        } else {
            startWorkManagerJob(message);
        }
        // Check if message contains a notification payload.
        try {
            // Only messages with a notification part go through the appDisplay cases. Data-only
            // messages go straight to the topic checks below.
            if (message.getNotification() != null) {

                JSONObject data = null;
                try {
                    // The data is copied into JSON, and its "appDisplay" entry is itself parsed as
                    // a JSON string, e.g. {"appDisplay":"{\"component\":\"banner\"}"}. If that
                    // entry is absent or not JSON, the JSONException is swallowed here and
                    // appDisplay stays null. The next test then throws NullPointerException, which
                    // the outer catch takes, and processing falls through to the topic checks.
                    data = new JSONObject(message.getData());
                    appDisplay = new JSONObject(data.getString("appDisplay"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // has("component") guards only the banner test. For dialog or toaster, a missing
                // key makes getString throw JSONException, which the outer catch also absorbs. Any
                // of the three components ends handling at the return below.
                if ((appDisplay.has("component") && appDisplay.getString("component").equals("banner")) || appDisplay.getString("component").equals("dialog")
                || appDisplay.getString("component").equals("toaster")){
                    if(foregrounded()){
                        //do something if the app is in foreground state
                        String title = message.getNotification().getTitle();
                        String body =message.getNotification().getBody();
                        // setPackage limits the broadcast to this app's own receivers. The "data"
                        // extra carries the whole data payload as a JSON string.
                        Intent generalNotificationIntent = new Intent(PickHuaweiMessagingService.this.getString(R.string.general_notification_action));
                        generalNotificationIntent.setPackage(getPackageName());
                        generalNotificationIntent.putExtra("body", body);
                        generalNotificationIntent.putExtra("title", title);
                        generalNotificationIntent.putExtra("data", data.toString());
                        this.sendBroadcast(generalNotificationIntent);
                    }
                    else{
                        //do something if the app is in background state
                        String title = message.getNotification().getTitle();
                        String body =message.getNotification().getBody();
                        // In the background the same title and body become a notification that
                        // opens PromotionActivity.
                        sendPromotionNotification(body,title);
                    }

                    return;
                }

                else if (appDisplay.has("component") && appDisplay.getString("component").equals("service_alert")){
                    // A missing "topic" throws JSONException, caught below. A topic such as
                    // "live_trip_42" matches, but "promo_x" does not, so a service_alert with an
                    // unmatched topic leaves this block without returning and continues to the
                    // later checks.
                    String topic = appDisplay.getString("topic");
                    if(topic != null && (topic.startsWith("live_trip") || topic.startsWith("scheduled_trip") || topic.startsWith("general_info")) ) {
                        String title = message.getNotification().getTitle();
                        String body =message.getNotification().getBody();

                        boolean fromGeneralTopic = false;
                        // Tells the receiver that the alert came from a general_info topic rather
                        // than a trip topic.
                        if(topic.startsWith("general_info"))
                            fromGeneralTopic = true;

                        JSONObject fullData = new JSONObject(message.getData());

                        // The notifications job starts whether the app is in the foreground or
                        // not.
                        BackgroundUtils.startNotificationsJob(getApplicationContext());

                        if(foregrounded()){
                            Intent generalNotificationIntent = new Intent(PickHuaweiMessagingService.this.getString(R.string.realtime_alert_notification_action));
                            generalNotificationIntent.setPackage(getPackageName());

                            generalNotificationIntent.putExtra("body", body);
                            generalNotificationIntent.putExtra("title", title);
                            generalNotificationIntent.putExtra("data", fullData.toString());
                            generalNotificationIntent.putExtra("fromGeneralTopic", fromGeneralTopic);

                            this.sendBroadcast(generalNotificationIntent);
                        }
                        else{
                            // Only in the background is the schedule job also started, before the
                            // trip alert is posted.
                            BackgroundUtils.startScheduleJob(getApplicationContext());
                            sendTripAlertNotification(title,body,fullData);
                        }

                        return;
                    }
                }
            }

        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }
        // Check if message contains a data payload.
        if (message.getFrom().equals("/topics/pick_newRoute_android_pt") || message.getFrom().equals("/topics/pick_newRoute_android_en") || message.getFrom().equals("/topics/pick_general_android_pt") || message.getFrom().equals("/topics/pick_general_android_en")) {
            url = message.getDataOfMap().get("url");
            Log.d("URL FIREBASE MESG", String.valueOf(url));
            Log.d("STATE ANTES", String.valueOf(state));
            foregrounded();
            Log.d("STATE DEPOIS", String.valueOf(state));
            if(state == true) return;
        }

        // getData() is the raw data string; getDataOfMap() gives the same entries as a map, used
        // for the lookups.
        if(message.getData() != null){
            String topic = message.getDataOfMap().get("topic");
            // equalsIgnoreCase lets "Mobility_Plan_Invite" match too. Title and body come from the
            // notification part when present, otherwise from the "title" and "body" data entries.
            if(topic != null && topic.equalsIgnoreCase("mobility_plan_invite")){

                String title;
                String body;
                if(message.getNotification() != null){
                    title = message.getNotification().getTitle();
                    body = message.getNotification().getBody();
                }
                else{
                    title =  message.getDataOfMap().get("title");
                    body =  message.getDataOfMap().get("body");
                }

                JSONObject data = new JSONObject(message.getDataOfMap());
                // The invitations job starts in both foreground and background.
                BackgroundUtils.startInvitationsJob(getApplicationContext());

                if(foregrounded()){
                    Intent generalNotificationIntent = new Intent(PickHuaweiMessagingService.this.getString(R.string.mobility_plan_notification_action));
                    generalNotificationIntent.setPackage(getPackageName());

                    generalNotificationIntent.putExtra("body", body);
                    generalNotificationIntent.putExtra("title", title);
                    generalNotificationIntent.putExtra("data", data.toString());

                    this.sendBroadcast(generalNotificationIntent);
                }
                else{
                    sendMobilityAlertNotification(title,body,data);
                }

                return;
            }
        }
        // Messages not handled above are read as a card-registration result. Entries absent from
        // the data map come back as null, and nothing in this block runs unless "code" is present.
        HashMap<String, HashMap<String, String>> map = new HashMap<>();
        HashMap<String, String> paymentMethodDetails = new HashMap();
        String cardToken = message.getDataOfMap().get("cardToken");
        cardNumber = message.getDataOfMap().get("cardNumber");
        String issuer = message.getDataOfMap().get("issuer");
        String validThru = message.getDataOfMap().get("validThru");
        String code = message.getDataOfMap().get("code");
        if (code != null) {
            Log.d("code_value", code);
            // Example: code "0" stores the card and broadcasts Token=CardToken; code "7"
            // broadcasts Token=Error and stores nothing.
            int value = Integer.parseInt(code);
            if (value != 0) {
                Intent intent = new Intent("teste");
                intent.putExtra("Token", "Error");
                // Both results go through LocalBroadcastManager with action "teste", so only
                // receivers registered with it inside this process see them.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (value == 0) {
                paymentMethodDetails.put("CardNumber", cardNumber);
                paymentMethodDetails.put("CardToken", cardToken);
                paymentMethodDetails.put("issuer", issuer);
                paymentMethodDetails.put("validThru", validThru);
                // The card details sit under key "1" of the outer map. The constructor also gets
                // cardNumber and 1.
                map.put("1", paymentMethodDetails);
                Log.d("issuer", String.valueOf(issuer));
                Log.d("validThru", String.valueOf(validThru));
                paymentMethod = new Payment_Method_Firebase(map, cardNumber, 1);
                addPaymentMethod();
                Intent intent = new Intent("teste");
                intent.putExtra("Token", "CardToken");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }


        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            sendNotification(message.getNotification().getBody(),message.getNotification().getTitle());
        }
    }

    /**
     * Returns true when the process importance is FOREGROUND or VISIBLE. Otherwise it returns
     * false.
     */
    public boolean foregrounded() {
        // getMyMemoryState fills the passed object with this process's state; only its importance
        // is read.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);

        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            // The assignment inside return also updates state, which onMessageReceived reads after
            // calling this method for that side effect.
            return state = true;
        }
        else{
            return state = false;
        }
    }

    private void addPaymentMethod() {
        // The card's getDetail() value serves both as the stored record's id and, in the
        // completion callback, as the id set back on paymentMethod. The uid comes from
        // FirebaseAuth's current user, so a signed-in user is expected here.
        String paymentMethodId = paymentMethod.getDetail();
        Firebase_DAL.getInstance().addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                paymentMethodId,
                paymentMethod, task -> {
                    Log.d(TAG, "onSuccess: Payment method added with id: " + paymentMethodId);
                    paymentMethod.setId(paymentMethodId);
                });
    }

    private void sendPromotionNotification(String body,String title){
        final Intent intent = new Intent(this, PromotionActivity.class);
        // If PromotionActivity is already in the task, the activities above it are closed instead
        // of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT: the pending intent can be used for a single launch.
        final PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        long[] vibrate = {0, 500};
        // The small icon depends on the isCascais string resource equalling "true" in any letter
        // case.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getApplicationContext().getString(R.string.isCascais)
                        .equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(vibrate)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.default_notification_channel_name);
        // The channel is created on every call. Creating a channel whose id already exists does
        // not reset its importance or the user's settings for it.
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);
        // A fixed id of 0 means each new promotion notification replaces the one already shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param messageBody push message body received.
     */
    private void sendNotification(String messageBody, String title){
        // Tapping opens MainActivity with the same CLEAR_TOP, request code 0 and one-shot setup as
        // the promotion notification.
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        long[] vibrate = {0, 500};
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getString(R.string.isCascais)
                        .equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(vibrate)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);
        // Also uses id 0, the same id as sendPromotionNotification, so notifications from the two
        // methods replace each other.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Posts an invite notification whose tap opens MobilityPlanAlertActivity. Title and body are
     * written into the caller's data object and also passed as separate extras.
     */
    private void sendMobilityAlertNotification(String title, String body,JSONObject data){
        final Intent intent = new Intent(this, MobilityPlanAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            data.put("body", body);
            data.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("data",data.toString());
        intent.putExtra("body",body);
        intent.putExtra("title",title);

        // Masking keeps the low 28 bits of the time, so the request code is a non-negative int
        // that differs between calls made at different milliseconds, keeping each alert's pending
        // intent distinct.
        final PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this,
                (int) (System.currentTimeMillis() & 0xfffffff), intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        long[] vibrate = {0, 500};
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getApplicationContext().getString(R.string.isCascais)
                        .equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(vibrate)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);
        // The id is whole seconds cast to int. For example, 5,000,999 ms and 5,000,001 ms both
        // give id 5,000, so two alerts posted in the same second share an id and the later
        // replaces the earlier.
        notificationManager.notify((int)(System.currentTimeMillis() / 1000), notificationBuilder.build());
    }

    private void sendTripAlertNotification(String title, String body, JSONObject data) {
        // Only the data JSON is passed to RealtimeAlertActivity. Title and body appear in the
        // notification but are not extras.
        final Intent intent = new Intent(this, RealtimeAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("data",data.toString());

        final PendingIntent pendingIntent = Utils.createPendingIntentGetActivity(this,
                (int) (System.currentTimeMillis() & 0xfffffff), intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        long[] vibrate = {0, 500};
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getString(R.string.isCascais)
                        .equalsIgnoreCase("true") ? R.drawable.ic_mobi_icon : R.drawable.ic_stat_pickicon)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setColorized(true)
                .setVibrate(vibrate)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);
        // This uses the same seconds-based id as the mobility alert, so a trip alert and an invite
        // posted in the same second replace each other.
        notificationManager.notify((int)(System.currentTimeMillis() / 1000), notificationBuilder.build());
    }

    private void startWorkManagerJob(RemoteMessage message) {
        // Only logs; it never touches the message.
        Log.d(TAG, "Start new job processing.");
    }

    private void processWithin10s(RemoteMessage message) {
        // Only logs; the real handling happens in onMessageReceived.
        Log.d(TAG, "Processing now.");
    }

    private void refreshedTokenToServer(String token,Context context) {
        // All three conditions must hold. A device with both Google Play services and HMS
        // available, or with no signed-in user, sends nothing from here.
        if(FirebaseAuth.getInstance().getCurrentUser() != null
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS
                && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {
            Log.i(TAG, "sending token to server. token:" + token);
            Firebase_DAL.getInstance().addFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(),token, true,getApplicationContext());
        }
    }

}

/*
 * Runs as a WorkManager job that posts an empty JSON body to the platform's notifications
 * endpoint, parses the "notifications" array of the reply into DTOs, stores them in the
 * notifications shared preferences and announces the outcome by broadcast. The network callback
 * and the worker thread share a one-count latch and a success flag. doWork hands both to
 * BackgroundUtils.awaitOutcome and turns the outcome into a success result or a retry.
 */
package belnolor.belnolor.background;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;

public class NotificationsWorker extends Worker {

    private static final String TAG = "NotificationsWorker";
    private static final String WORK_RESULT = "work_result";
    /**
     * The same action string goes out twice: once to in-process receivers through
     * LocalBroadcastManager and once system-wide through the context.
     */
    public static String ACTION_NOTIFICATIONS_UPDATE_OK = "notificationsUpdateOK";
    public static String ACTION_NOTIFICATIONS_UPDATE_FAILED = "notificationsUpdateFailed";
    private List<Notification_WS_DTO> notifications = new ArrayList<>();

    public NotificationsWorker(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean succeeded = new AtomicBoolean(false);
        CommunicationUtils.makePostCallToPlatform(getApplicationContext(), new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                // Rebuilt on each response, so a repeated callback never appends to an earlier
                // list.
                notifications = new ArrayList<>();
                try {
                    JSONArray notificationsArray = response.getResponse().getJSONArray("notifications");
                    for (int i = 0; i < notificationsArray.length(); ++i) {
                        JSONObject notificationObj = notificationsArray.getJSONObject(i);
                        // Each array element fills one DTO through an instance initializer. An
                        // element that is missing or is not an object throws JSONException, which
                        // aborts the whole loop.
                        Notification_WS_DTO notification = new Notification_WS_DTO() {{ fromBelnolorPlatform(notificationObj); }};
                        Log.d(TAG, "onResponse: Notification: " + notificationObj.toString());
                        notifications.add(notification);
                    }
                    //saveNotifications
                    NotificationsPersistence_DAL.saveNotifications(notifications, getApplicationContext().getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
                    // Sent only after saving, so a receiver that reads the preferences on this
                    // action sees the new list.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_NOTIFICATIONS_UPDATE_OK));
                    getApplicationContext().sendBroadcast(new Intent(ACTION_NOTIFICATIONS_UPDATE_OK));
                    succeeded.set(true);
                } catch (JSONException e) {
                    // On a parse error nothing is saved or broadcast and the flag stays false, so
                    // the job ends in a retry.
                    e.printStackTrace();
                } finally {
                    // Counted down in finally so the waiting worker thread is released even when
                    // parsing throws.
                    latch.countDown();
                }
            }

            @Override
            public void onError(String errorMsg, VolleyError errorObject, String endpoint, Exception e) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_NOTIFICATIONS_UPDATE_FAILED));
                getApplicationContext().sendBroadcast(new Intent(ACTION_NOTIFICATIONS_UPDATE_FAILED));
                // Releases the waiting thread with the flag still false, so the failure broadcast
                // is followed by a retry.
                latch.countDown();
            }

            @Override
            public void onListResponse(WSListResponse response) {
                // A list-shaped reply is not parsed. It only releases the latch and leaves the
                // flag false.
                latch.countDown();
            }
        }, new JSONObject(), WSConstants.getInstance().getBelnolorUrl(getApplicationContext()) + "/notifications/get", 5000, 0,String.valueOf(System.currentTimeMillis()));
        // Asks for a retry unless the notifications were fetched and stored.
        if (!BackgroundUtils.awaitOutcome(latch, succeeded)) {
            return Result.retry();
        }
        return Result.success(
                new Data.Builder()
                        .putString(WORK_RESULT, "Jobs Finished")
                        .build());
    }
}

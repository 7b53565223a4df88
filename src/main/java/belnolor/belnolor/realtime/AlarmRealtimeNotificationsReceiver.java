/*
 * Handles an alarm broadcast by removing the topic named in its TOPIC extra from the
 * subscribed-topics preferences through TripPersistence_DAL.removeGeneralTopic.
 */
package belnolor.belnolor.realtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import belnolor.belnolor.trip.TripPersistence_DAL;

public class AlarmRealtimeNotificationsReceiver extends BroadcastReceiver {

    private String TAG = "AlarmRealtimeReceiver";

    public AlarmRealtimeNotificationsReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras returns null for an intent with no extras, so the sender must attach some. If
        // only TOPIC is missing, it falls back to an empty string.
        String topic = intent.getExtras().getString("TOPIC", "");
        Log.d(TAG, "onReceive: Remove "+topic+" topic");
        SharedPreferences sharedPreferences = context.getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE);
        TripPersistence_DAL.removeGeneralTopic(topic,sharedPreferences);
    }
}

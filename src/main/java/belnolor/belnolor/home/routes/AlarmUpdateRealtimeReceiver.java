/*
 * Answers any broadcast it receives by sending a new broadcast with action
 * ALARM_UPDATE_REALTIME_ACTION through the same context. The incoming intent's action and extras
 * are ignored.
 */
package belnolor.belnolor.home.routes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmUpdateRealtimeReceiver extends BroadcastReceiver {
    /**
     * Receivers must register for this exact string; the field is not final, so reassigning it
     * changes what is sent.
     */
    public static String ALARM_UPDATE_REALTIME_ACTION = "updateRealtimeAction";
    private static String TAG = "AlarmUpdateRealtimeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        context.sendBroadcast(new Intent(ALARM_UPDATE_REALTIME_ACTION));
        Log.d(TAG, "onReceive: Sending ALARM TO REFRESH ROUTES");
    }
}

/*
 * Answers any broadcast it receives by sending a new broadcast with action REFRESH_ROUTES_ACTION
 * through the same context. The incoming intent's action and extras are ignored.
 */
package belnolor.belnolor.home.routes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmRefreshRoutesReceiver extends BroadcastReceiver {
    /**
     * Listeners must register for this exact string; the field is public and not final, so
     * reassigning it changes what is sent.
     */
    public static String REFRESH_ROUTES_ACTION = "refreshRoutesAction";
    private static String TAG = "AlarmRefreshRoutesReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        context.sendBroadcast(new Intent(REFRESH_ROUTES_ACTION));
        Log.d(TAG, "onReceive: Sending ALARM TO REFRESH ROUTES");
    }
}

package belnolor.belnolor.home.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Relays the alarm as a new broadcast with DEPARTURE_TIME_ACTION, so any receiver registered for
 * that action is told the departure time has arrived. Nothing from the incoming intent is
 * forwarded.
 */
public class AlarmDepartureTimeReceiver extends BroadcastReceiver {

    // action string in order to launch the sendBroadCast
    public static String DEPARTURE_TIME_ACTION = "departureTimeAction";
    private static String TAG = "AlarmDepartureTimeReceiver";

    /**
     * Broadcaster's onReceive
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //context.sendBroadcast is required for the send Broadcast
        context.sendBroadcast(new Intent(DEPARTURE_TIME_ACTION));
        Log.d(TAG, "onReceive: Sending alarm of departure time");

    }
}

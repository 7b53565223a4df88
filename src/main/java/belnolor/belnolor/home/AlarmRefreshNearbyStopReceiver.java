/*
 * Turns an alarm broadcast into a refreshNearbyStopAction broadcast for any registered listeners
 * to refresh the nearby stop. The incoming intent's contents are ignored.
 */
package belnolor.belnolor.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmRefreshNearbyStopReceiver extends BroadcastReceiver
{
    public static String REFRESH_NEARBY_STOP_ACTION = "refreshNearbyStopAction";

    private static String TAG = "AlarmRefreshNearbyStopReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.sendBroadcast(new Intent(REFRESH_NEARBY_STOP_ACTION));
        Log.d(TAG, "onReceive: Sending ALARM TO REFRESH NEARBY STOP");
    }
}

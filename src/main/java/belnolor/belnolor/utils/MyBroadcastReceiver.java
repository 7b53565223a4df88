package belnolor.belnolor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import belnolor.belnolor.R;

/**
 * Receives the "FinishNotificationAction" of the trip service notification's end button and
 * passes it on inside the app as the finish_notification_action broadcast, which the trip screens
 * listen for to end the trip.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("FinishNotificationAction".equals(intent.getAction())) {
            Intent finish = new Intent(context.getString(R.string.finish_notification_action));
            finish.setPackage(context.getPackageName());
            context.sendBroadcast(finish);
        }
    }
}

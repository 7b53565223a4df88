/*
 * Holds three broadcast receivers, and each answers any broadcast it receives by logging the event
 * and sending a new broadcast with its own fixed action: "bookingAlertAction",
 * "bookingTimeoutAction" or "transportAlertAction". The incoming intent's contents are neither
 * read nor forwarded, so listeners registered for those actions learn only that the event fired.
 * The outer class serves only as a container.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmBookingTimeReceiver {
    public static class AlarmBookingAlertReceiver extends BroadcastReceiver {
        private String TAG = "AlarmBookingAlertReceiver";
        /**
         * Action of the rebroadcast; listeners must register for this exact string.
         */
        public static String BOOKING_ALERT_ACTION = "bookingAlertAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentUpdateBookingAlertRouteLiveData = new Intent(BOOKING_ALERT_ACTION);
            // The new intent names only an action, with no component, package or extras, so it
            // goes out as an implicit broadcast.
            context.sendBroadcast(intentUpdateBookingAlertRouteLiveData);
            Log.d(TAG, "onReceive: Sending ALARM THAT BOOKING IS EXPIRING");
        }
    }

    public static class AlarmBookingTimeoutReceiver extends BroadcastReceiver {
        private String TAG = "AlarmBookingTimeoutReceiver";
        public static String BOOKING_TIMEOUT_ACTION = "bookingTimeoutAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intentUpdateBookingTimeoutRouteLiveData = new Intent(BOOKING_TIMEOUT_ACTION);
            context.sendBroadcast(intentUpdateBookingTimeoutRouteLiveData);
            Log.d(TAG, "onReceive: Sending ALARM THAT BOOKING TIMED OUT");
        }
    }

    public static class AlarmTransportAlertReceiver extends BroadcastReceiver {
        private String TAG = "AlarmTransportAlertReceiver";
        public static String TRANSPORT_ALERT_ACTION = "transportAlertAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent transportAlertIntent = new Intent(TRANSPORT_ALERT_ACTION);
            context.sendBroadcast(transportAlertIntent);
            Log.d(TAG, "onReceive: Sending ALARM THAT TRANSPORT MAY HAVE LEFT");
        }
    }
}

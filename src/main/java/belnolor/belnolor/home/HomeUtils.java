/*
 * Static helpers for the home screen. One flattens route warnings into a list without duplicates.
 * One posts notification ids to the platform to mark them read or delete them. One builds the
 * stored scheduled activities that expire today or later, ordered by expiry time. Only the
 * notification call does network work; its result is just logged.
 */
package belnolor.belnolor.home;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;

public class HomeUtils {

    private static final String TAG = "HomeUtils";

    /**
     * Concatenates every route's warnings in route order, then keeps the first occurrence of each
     * one according to RealtimeWarning_DTO.equals. For example, routes with [w1, w2] and [w2, w3]
     * yield [w1, w2, w3]. An empty route list gives an empty list.
     */
    public static List<RealtimeWarning_DTO> getAllWarnings(List<Route_DTO> routes) {

        List<RealtimeWarning_DTO> allWarnings = new ArrayList<>();
        List<RealtimeWarning_DTO> allWarningsNoDuplicates = new ArrayList<>();

        for (Route_DTO route_dto : routes) {
            allWarnings.addAll(route_dto.getAllRouteWarnings());
        }

        for (RealtimeWarning_DTO realtimeWarning_dto : allWarnings) {
            if (!allWarningsNoDuplicates.contains(realtimeWarning_dto)) {
                allWarningsNoDuplicates.add(realtimeWarning_dto);
            }
        }

        return allWarningsNoDuplicates;
    }


    /**
     * Sends {"notifications": [id, ...]} to the platform's notifications/read path when read is
     * true, or to notifications/delete otherwise. An empty list posts an empty array. The call
     * returns before any response arrives.
     */
    public static void readOrDeleteNotifications(List<Notification_WS_DTO> notifications, boolean read, Context context) {

        JSONObject jsonNotifications = new JSONObject();

        try {

            JSONArray array = new JSONArray();

            for (Notification_WS_DTO notification_dto : notifications) {
                array.put(notification_dto.getId());
            }
            jsonNotifications.put("notifications", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Socket timeout in milliseconds, passed to makePostCallToPlatform.
        int socketTimeout = 5000;

        RESTListener restListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String restCall, @Nullable VolleyError error, String time, Exception e) {
                // Only failures that carry a VolleyError are logged; the exception argument is not
                // used.
                if (error != null) {
                    String errorMessage = "onError: " + restCall + " VolleyError: " + error.getMessage();

                    Log.d(TAG, errorMessage);
                }

            }
        };

        CommunicationUtils.makePostCallToPlatform(
                context,
                restListener,
                jsonNotifications,
                WSConstants.getInstance().getBelnolorUrl(context) + "/notifications/" + (read ? "read" : "delete"),
                socketTimeout,
                0,
                String.valueOf(System.currentTimeMillis())
        );

    }


    /**
     * Loads scheduled activities from their shared preferences. For each one it scans the first
     * fare's ticket validations for the earliest expiry. Every time a validation lowers that
     * minimum and the result falls on today or a later day, it records an index and time pair.
     * Those pairs are then sorted by time and mapped back to activities.
     */
    public static List<ScheduledActivity_DTO> getActivitiesExpiring(Context context) {
        List<ScheduledActivity_DTO> completeScheduledActivities = TripPersistence_DAL.getScheduledActivities(context.getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE),context);
        List<JSONObject> activityTimesIndexes = new ArrayList<>();
        List<ScheduledActivity_DTO> nextActivityToExpire = new ArrayList<>();

        try {
            for (int i = 0; i < completeScheduledActivities.size(); i++) {
                // -1 marks that no validation with a time has been seen for this activity.
                long activityExpiration = -1;
                ScheduledActivity_DTO scheduledActivity_dto = completeScheduledActivities.get(i);


                // Reads only the first fare, so an activity with an empty fare list throws
                // IndexOutOfBoundsException.
                for (final TicketValidation_DTO ticketValidation : scheduledActivity_dto.getFares().get(0).getTicketValidations()) {

                    if (ticketValidation.getTime() != null && ticketValidation.getTime().getDateWithTz() != null) {

                        // Expiry is the validation time plus the first fare's duration in seconds.
                        // For example, 5400 s adds 5,400,000 ms. The sum is computed as a long.
                        if (ticketValidation.getTime().getDateWithTz().getTime() + (long) (scheduledActivity_dto.getFares().get(0).getDuration() * 1000L) < activityExpiration || activityExpiration == -1) {
                            activityExpiration = ticketValidation.getTime().getDateWithTz().getTime() + (long) (scheduledActivity_dto.getFares().get(0).getDuration() * 1000L);
                            //Only activities expiring today or later
                            if (TimeUnit.DAYS.convert(activityExpiration, TimeUnit.MILLISECONDS) >= TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                                final int finalIndex = i;
                                final long finalExpiringTime = activityExpiration;
                                // An activity is added again each time a later validation gives it
                                // a smaller qualifying expiry, so it can show up more than once in
                                // the result.
                                activityTimesIndexes.add(new JSONObject() {{
                                    put("index", finalIndex);
                                    put("time", finalExpiringTime);
                                }});
                            }
                        }
                    }
                }
            }

            // Same list object, not a copy; the sort below reorders it in place.
            List<JSONObject> sortedActivitiesIndexes = activityTimesIndexes;

            // Ascending by expiry. Collections.sort is stable, so equal times keep their scan
            // order.
            Collections.sort(sortedActivitiesIndexes, (o1, o2) -> {
                try {
                    return Long.compare(o1.getLong("time"), o2.getLong("time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            });



            for (JSONObject activityObject : sortedActivitiesIndexes) {
                nextActivityToExpire.add(completeScheduledActivities.get(activityObject.getInt("index")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns null rather than an empty list when nothing qualifies, so callers must check for
        // null. A JSONException part way through returns whatever was collected before it.
        return nextActivityToExpire.size() == 0 ? null : nextActivityToExpire;
    }
}

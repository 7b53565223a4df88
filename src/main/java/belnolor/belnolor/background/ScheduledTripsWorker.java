/*
 * Runs as a WorkManager job that refreshes the signed-in user's scheduled trips and activities
 * from the platform. It first asks Firebase for the user's notification settings, creating and
 * saving defaults when none exist. It then posts the user id to the scheduled-trips URL. The
 * response handler wipes the stored trips and activities and rebuilds each route with its ticket
 * map, per-leg ticket lists and purchase timestamp. For each route it also looks up missing origin
 * and destination places and adds a calendar event. It then saves trips, activities and subscribed
 * topics before broadcasting. A one-count latch and a success flag shared with the callback let
 * doWork block and then choose success or retry.
 */
package belnolor.belnolor.background;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.trip.CalendarEvents;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.ScheduledFragment;
import belnolor.belnolor.travels.dto.Scheduled_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.PlacesUtils;

public class ScheduledTripsWorker extends Worker {

    private String TAG = "ScheduledTripsWorker";
    private static final String WORK_RESULT = "work_result";
    /**
     * Filled by the Firebase callback. addCalendarEvent adds no event while this is still null.
     */
    private Notifications notifications;
    public static String ACTION_SCHEDULED_UPDATE_OK = "scheduleUpdateOK";
    public static String ACTION_SCHEDULED_UPDATE_FAILED = "scheduleUpdateFailed";

    private ArrayList<Scheduled_DTO> scheduledList = new ArrayList<>();
    /**
     * Replaced with a fresh list on each response. During place lookups its last element is read
     * back as the route just added.
     */
    private ArrayList<Route_DTO> scheduledRoutes;
    private ArrayList<ScheduledActivity_DTO> scheduledActivities = new ArrayList<>();

    public ScheduledTripsWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean succeeded = new AtomicBoolean(false);

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Nothing in doWork waits for this callback, so the settings may still be null when
            // routes are processed below.
            Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), snapshot -> {
                notifications = snapshot.toObject(Notifications.class);
                if(notifications == null){
                    // When no stored settings exist, defaults are built and written back so that
                    // later runs find a document.
                    notifications = new Notifications(true, true, Collections.singletonList(600L));
                    Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, v -> {
                    });
                }
            });
        }

        JSONObject body = new JSONObject();
        try {
            // Without a signed-in user the body stays empty and no user field is sent.
            if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                body.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommunicationUtils.makePostCallToPlatform(getApplicationContext(), new RESTListener(){
            @Override
            public void onResponse(WSResponse response) {
                scheduledRoutes = new ArrayList<>();
                scheduledActivities = new ArrayList<>();
                JSONObject jsonResponse = response.getResponse();
                // Both stores are wiped before parsing. If the JSON fails midway, only the routes
                // and activities parsed up to that point are saved below.
                TripPersistence_DAL.clearScheduledTrips(getApplicationContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                TripPersistence_DAL.clearScheduledActivities(getApplicationContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE));
                try {
                    JSONArray scheduledArray = jsonResponse.getJSONObject("data").getJSONArray("scheduled");
                    for(int i = 0; i<scheduledArray.length() ; ++i) {
                        JSONObject scheduledObj = scheduledArray.getJSONObject(i);
                        Route_DTO route = new Route_DTO() {{ fromBelnolorPlatform(scheduledObj); }};
                        Map<String, Ticket_DTO> ticketsMap = new HashMap<>();
                        Map<Integer, List<String>> legsTicketsMap = new HashMap<>();
                        // Stays -1 until a fare reports another value. For example, with fares
                        // reporting -1 then 1200, the loop assigns -1, then 1200, and keeps 1200
                        // for the whole route. A route with no fares at all keeps -1.
                        long boughtTripTimestamp = -1;
                        for(int legIndex = 0; legIndex < route.getLegs().size(); legIndex++) {
                            RouteLeg_DTO leg = route.getLegs().get(legIndex);
                            // Only legs with a non-empty fare list get an entry in legsTicketsMap.
                            // Other legs are left out entirely rather than mapped to an empty
                            // list.
                            if(leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().getFares() != null && leg.getRecommendedTransitDetails().getFares().size() > 0) {
                                List vehicleTypes = new ArrayList();
                                List<Agency_DTO> agencies = new ArrayList<>();
                                List<String> legTickets = new ArrayList<>();
                                RouteStop_DTO depStop = null;
                                // vehicleTypes and agencies grow once per ticketed fare, so a leg
                                // with two ticketed fares lists its vehicle type and agency twice.
                                for(Fare_DTO fare : leg.getRecommendedTransitDetails().getFares()) {
                                    if(boughtTripTimestamp == -1) {
                                        boughtTripTimestamp = fare.getTicketBoughtTimestamp();
                                    }
                                    if (fare.getTicketId() != null) {
                                        String ticketId = fare.getTicketId();
                                        // A fare whose leg has no named first agency is skipped:
                                        // its ticket id is not recorded and no Ticket_DTO is made.
                                        // Its timestamp may already have been taken above.
                                        if (leg.getRecommendedTransitDetails() == null || leg.getRecommendedTransitDetails().getLine() == null ||
                                                leg.getRecommendedTransitDetails().getLine().getAgencies() == null || leg.getRecommendedTransitDetails().getLine().getAgencies().size() <= 0 ||
                                                leg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getName() == null) {
                                            continue;
                                        }
                                        Agency_DTO agency = leg.getRecommendedTransitDetails().getLine().getAgencies().get(0);
                                        RouteStop_DTO arrStop = leg.getRecommendedTransitDetails().getArrivalStop();
                                        vehicleTypes.add(leg.getRecommendedTransitDetails().getVehicleType());
                                        // The departure stop is taken once per leg and reused for
                                        // every ticket of that leg.
                                        if(depStop == null) {
                                            depStop = leg.getRecommendedTransitDetails().getDepartureStop();
                                        }
                                        legTickets.add(ticketId);
                                        if (agency != null) {
                                            agencies.add(agency);
                                        }
                                        // The ticket's name and purchase time come from the
                                        // leg-level fare, while the inspection type and the
                                        // MobiCascais flag come from the current fare in the loop.
                                        // Without a leg-level fare, the id is still listed for the
                                        // leg but gets no entry in ticketsMap.
                                        if(leg.getRecommendedTransitDetails().getFare() != null){
                                            Fare_DTO fareDto = leg.getRecommendedTransitDetails().getFare();
                                            ticketsMap.put(ticketId,
                                                    new Ticket_DTO(ticketId, fareDto.getName(),
                                                            new RouteDate_DTO(){{
                                                                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                                                // The purchase timestamp is read as seconds and
                                                                // scaled to milliseconds, so 1200 becomes 1200000.
                                                                // The resulting date is then expressed in the
                                                                // device's default time zone.
                                                                cal.setTimeInMillis(fareDto.getTicketBoughtTimestamp() * 1000L);
                                                                setDate(cal.getTime());
                                                                setTimezone(TimeZone.getDefault().getID());
                                                            }},
                                                            depStop,
                                                            arrStop,
                                                            fareDto, agencies, vehicleTypes, fare.getInspectionType(), fare.isMobiCascais()));
                                        }
                                    }
                                }
                                // May be an empty list when every fare of the leg lacked a ticket
                                // id or a named agency.
                                legsTicketsMap.put(legIndex, legTickets);
                            }
                        }
                        route.setBoughtTripTimestamp(boughtTripTimestamp);
                        route.setTickets(ticketsMap);
                        route.setLegsTickets(legsTicketsMap);
                        scheduledRoutes.add(route);
                        // For long trips the lookup uses the first transit leg's departure stop
                        // location instead of the route's from point. The result is set on the
                        // route only when a place comes back.
                        if(route.getFromPlace() == null) {
                            PlacesUtils.getPlace(!isScheduledLongTrip(scheduledRoutes.get(scheduledRoutes.size() - 1)) ? route.getFrom() : route.getTransitLegs().get(0).getRecommendedTransitDetails().getDepartureStop().getLocation(), false, getApplicationContext(),
                                    place -> {
                                if(place != null) {
                                    route.setFromPlace(place);
                                }
                            });
                        }
                        // Mirrors the origin lookup, using the last transit leg's arrival stop for
                        // long trips.
                        if(route.getToPlace() == null) {
                            PlacesUtils.getPlace(!isScheduledLongTrip(scheduledRoutes.get(scheduledRoutes.size() - 1)) ? route.getTo() : route.getTransitLegs().get(route.getTransitLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getLocation(), false, getApplicationContext(), place -> {
                                if(place != null) {
                                    route.setToPlace(place);
                                }
                            });
                        }

                        // Uses the place names only if the lookups have already set them.
                        // Otherwise the event title falls back to the route's origin and
                        // destination text.
                        addCalendarEvent(route);
                    }
                    JSONArray scheduledActivitiesArray = jsonResponse.getJSONObject("data").getJSONArray("activities");
                    for(int i = 0; i<scheduledActivitiesArray.length(); ++i) {
                        int finalI = i;
                        // finalI copies the loop index because the anonymous subclass's
                        // initializer needs an effectively final variable.
                        ScheduledActivity_DTO activity = new ScheduledActivity_DTO() {{ fromBelnolor(scheduledActivitiesArray.getJSONObject(finalI), getApplicationContext()); }};
                        scheduledActivities.add(activity);
                    }
                } catch (JSONException e) {
                    // After a parse error the handler still saves, broadcasts and marks success
                    // with whatever was collected before the error.
                    e.printStackTrace();
                }
                TripPersistence_DAL.saveScheduledTrips(scheduledRoutes, getApplicationContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                TripPersistence_DAL.saveScheduledActivities(scheduledActivities, getApplicationContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE));
                // Topic subscriptions are brought in line with the route list just saved.
                TripPersistence_DAL.updateSubscribedTopics(scheduledRoutes, getApplicationContext().getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), getApplicationContext());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SCHEDULED_UPDATE_OK));
                getApplicationContext().sendBroadcast(new Intent(ACTION_SCHEDULED_UPDATE_OK));
                succeeded.set(true);
                // Counted down last, so the worker thread resumes only after storage and both
                // broadcasts are done.
                latch.countDown();
            }

            @Override
            public void onError(String errorMsg, VolleyError errorObject, String endpoint, Exception e) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SCHEDULED_UPDATE_FAILED));
                getApplicationContext().sendBroadcast(new Intent(ACTION_SCHEDULED_UPDATE_FAILED));
                // Nothing is cleared on this path, so previously stored trips and activities stay.
                // The flag stays false, so the job asks for a retry.
                latch.countDown();
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, body, ScheduledFragment.getScheduledTripsUrl(getApplicationContext()), 5000, 1, String.valueOf(System.currentTimeMillis()));
        // Asks for a retry unless the trips were fetched and stored.
        if (!BackgroundUtils.awaitOutcome(latch, succeeded)) {
            return Result.retry();
        }
        return Result.success(
                new Data.Builder()
                        .putString(WORK_RESULT, "Jobs Finished")
                        .build());
    }

    /**
     * Adds a calendar event spanning the first leg's departure to the last leg's arrival. Routes
     * without a schedule id, or with an empty one, use all legs; routes with an id use only
     * transit legs. For example, a scheduled route whose first leg is not transit starts its event
     * at the first transit departure. Reminders come from the user's notification settings, and
     * nothing is added while those are unset.
     */
    private void addCalendarEvent(Route_DTO route) {
        if(notifications != null) {
            String scheduleId = null;
            if(route.getSchedule() != null && route.getSchedule().getId() != null){
                scheduleId = route.getSchedule().getId();
            }
            CalendarEvents.addCalendarEvent(getApplicationContext(),
                    (scheduleId == null || scheduleId.equals("") ? route.getLegs() : route.getTransitLegs()).get(0).getDepartureTime().getDateWithTz().getTime(),
                    (scheduleId == null || scheduleId.equals("") ? route.getLegs() : route.getTransitLegs()).get((scheduleId == null || scheduleId.equals("") ? route.getLegs() : route.getTransitLegs()).size() - 1).getArrivalTime().getDateWithTz().getTime(),
                    String.format(getApplicationContext().getString(R.string.calendar_title_msg), route.getFromPlace() != null ? route.getFromPlace().primaryText() : route.getOrigin(), route.getToPlace() != null ? route.getToPlace().primaryText() : route.getDestination()),
                    notifications.getUpcomingTripReminders(), route.getFromPlace() != null ? route.getFromPlace().primaryText() : route.getOrigin());
        }
    }

    /**
     * Like the route variant, but takes start, end, title and location straight from the activity,
     * with reminders again from the user's settings.
     */
    private void addCalendarEvent(ScheduledActivity_DTO activity) {
        if(notifications != null) {
            CalendarEvents.addCalendarEvent(getApplicationContext(),
                    activity.getDepartureTime().getDateWithTz().getTime(),
                    activity.getArrivalTime().getDateWithTz().getTime(),
                    activity.getOption().getName(),
                    notifications.getUpcomingTripReminders(), activity.getLocation());
        }
    }

    /**
     * True only when every transit leg has a fare with a seat and is a long route. With no transit
     * legs it returns false.
     */
    private boolean isScheduledLongTrip(Route_DTO route) {
        for(RouteLeg_DTO leg: route.getTransitLegs()){
            Fare_DTO fare = leg.getRecommendedTransitDetails() != null ? leg.getRecommendedTransitDetails().getFare() : null;
            if(fare == null || fare.getSeat() == null || !leg.getRecommendedTransitDetails().isLongRoute()) {
                return false;
            }
        }
        return !route.getTransitLegs().isEmpty();
    }

}

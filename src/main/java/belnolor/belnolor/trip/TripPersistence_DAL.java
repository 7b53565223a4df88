/*
 * Keeps the app's trip data on the device in SharedPreferences and keeps Firebase Cloud Messaging
 * topic subscriptions in step with it. Routes, trip states, activities and archived trips are
 * stored as JSON strings, either under a single key or as members of a string set, and read back
 * by decoding each string into a new DTO. Topic names are built from a prod or dev flag and the
 * first agency id of each transit leg. The subscribed names are saved as one set, while each
 * general-info topic also keeps its own key holding the millisecond timestamp used to schedule and
 * later cancel its alarm. The Firebase live-trip check and the activity resume logic both rebuild
 * navigation objects from what is stored here.
 */
package belnolor.belnolor.trip;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.trip.firebase.LiveTrip_DTO;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.Utils;

public class TripPersistence_DAL {


    /**
     * Names of the SharedPreferences files that the SharedPreferences arguments below are expected
     * to come from; TRIP_PREFS and TOPICS_SUBSCRIBED_PREFS are also opened directly in this class
     * with mode 0, which is private mode.
     */
    public static String TRIP_PREFS = "trip_prefs";
    public static String TOPICS_SUBSCRIBED_PREFS = "topics_subscribed_prefs";
    public static String SCHEDULED_TRIP_PREFS = "scheduled_trip_prefs";
    public static String SCHEDULED_ACTIVITIES_PREFS = "scheduled_activities_prefs";
    public static String ARCHIVED_TRIP_PREFS = "archived_trip_prefs";
    public static String BOOKINGS_TO_CANCEL_PREFS = "bookings_cancel_prefs";
    public static String ACTIVITY_TRIP_PREFS = "activity_trip_prefs";


    /**
     * Keys inside those files. The scheduled, topic, archived and booking keys hold string sets,
     * the live-trip keys hold JSON strings, and LIVE_ACTIVITY_TRIP_ROUTE_INDEX_KEY holds an int.
     */
    public static String LIVE_TRIP_KEY = "LiveTrip";
    public static String LIVE_TRIP_STATE_KEY = "LiveTripState";
    public static String SCHEDULED_TRIPS = "ScheduledTrips";
    public static String SCHEDULED_ACTIVITIES = "ScheduledActivities";
    public static String TOPICS_SUBSCRIBED = "TopicsSubscribed";
    public static String ARCHIVED_TRIPS = "archived_trips";
    public static String BOOKINGS_TO_CANCEL = "bookings_cancel";
    public static String LIVE_ACTIVITY_TRIP_KEY = "LiveActivityTrip";
    public static String LIVE_ACTIVITY_TRIP_STATE_KEY = "LiveActivityTripState";
    public static String LIVE_ACTIVITY_TRIP_ROUTE_INDEX_KEY = "LiveActivityTripSelectedRoute";


    /**
     * Stores the route as its JSON text. apply() writes asynchronously, and the state goes in
     * separately through updateLiveTripState, so getLiveTrip returns nothing until both keys
     * exist.
     */
    public static void saveLiveTrip(Route_DTO route, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(LIVE_TRIP_KEY, route.getJSONObject().toString());

        editor.apply();
    }
    /**
     * Refreshes the state's Crashlytics log before serialising it, then replaces only the stored
     * state JSON, leaving the saved route as it is.
     */
    public static void updateLiveTripState(TripState_DTO tripState, SharedPreferences sharedPreferences) {

        tripState.updateCrashlyticsLog();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONObject tripStateJSON = new JSONObject();
        tripState.encode(tripStateJSON);
        editor.putString(LIVE_TRIP_STATE_KEY, tripStateJSON.toString());

        editor.apply();

    }

    /**
     * Rebuilds the navigation object from the stored route and state. It returns null when either
     * key is missing or either JSON string fails to parse, so a route that decodes but has no
     * saved state still gives null.
     */
    public static TripNavigation_DAL getLiveTrip(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences.contains(LIVE_TRIP_KEY)) {
            try {
                Route_DTO route_dto = new Route_DTO();
                route_dto.decode(new JSONObject(sharedPreferences.getString(LIVE_TRIP_KEY,"")));
                if(sharedPreferences.contains(LIVE_TRIP_STATE_KEY)) {
                    return TripNavigation_DAL.getInstance(route_dto, new TripState_DTO( new JSONObject(sharedPreferences.getString(LIVE_TRIP_STATE_KEY,""))), null,context,null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks Firebase for the signed-in user's last live trip and reconciles it with the local copy,
     * reporting through the listener from inside Firebase's callback. When context is null or no
     * user is signed in, nothing is fetched and the listener is never called.
     */
    public static void getLiveTripFromFirebase(Context context, LiveTripNavigationDALFromFirebaseListener listener) {
        if(context != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            Firebase_DAL.getInstance().getLastLiveTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), (LiveTrip_DTO liveTrip_dto) -> {
                boolean existsTrip = false;

                if(liveTrip_dto != null) {
                    SharedPreferences savedRoute = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, 0);

                    if (savedRoute.contains(LIVE_TRIP_KEY)) {

                        try {
                            Route_DTO route_dto = new Route_DTO();
                            route_dto.decode(new JSONObject(savedRoute.getString(LIVE_TRIP_KEY, "")));

                            // The local route counts as the same trip only when its user trip id
                            // equals the Firebase document ID read as an int, for example user
                            // trip id 42 with document ID "42".
                            if (route_dto.getUserTripId() == Integer.parseInt(liveTrip_dto.getDocumentID())) {
                                existsTrip = true;

                                // The state is rebuilt from the Firebase record, not from
                                // LIVE_TRIP_STATE_KEY, so the start time, leg, last stop and
                                // left-station flag all follow the remote copy.
                                TripState_DTO tripState_dto = new TripState_DTO();
                                tripState_dto.setTripStarted(liveTrip_dto.getStartTimestampRaw().getDate());
                                tripState_dto.setLeg(liveTrip_dto.getCurrentLeg());
                                tripState_dto.setLastStop(liveTrip_dto.getLastStop());
                                tripState_dto.setLeftStation(liveTrip_dto.isLeftStation());

                                // The route's start timestamp is also overwritten with the remote
                                // start time in milliseconds before the navigation object is
                                // built.
                                route_dto.setStartTimestamp(liveTrip_dto.getStartTimestampRaw().getCalendar().getTimeInMillis());


                                TripNavigation_DAL tripNavigationDtoFirebase = TripNavigation_DAL.getInstance(route_dto, tripState_dto, liveTrip_dto, context,null);
                                listener.onTripNavigation_DAL(tripNavigationDtoFirebase);
                                existsTrip = true;
                            } else {

                                // A different trip on the server makes the local one stale, so its
                                // keys and its agencies' live and scheduled topics are dropped,
                                // and the listener then receives null below.
                                removeLiveTrip(context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, 0));
                                removeRouteSubscribedTopics(context.getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, 0), route_dto, context);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!existsTrip) {
                        listener.onTripNavigation_DAL(null);
                    }
                } else {
                    // No remote trip: any local live trip is removed together with its topics, and
                    // the listener gets null whether or not a local trip existed.
                    SharedPreferences savedRoute = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, 0);

                    if (savedRoute.contains(LIVE_TRIP_KEY)) {
                        Route_DTO route_dto = new Route_DTO();
                        try {
                            route_dto.decode(new JSONObject(savedRoute.getString(LIVE_TRIP_KEY, "")));

                            removeLiveTrip(context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, 0));
                            removeRouteSubscribedTopics(context.getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, 0), route_dto, context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onTripNavigation_DAL(null);
                }

            });
        }
    }

    /**
     * Receives the rebuilt navigation object, or null when no matching live trip was found.
     */
    public interface LiveTripNavigationDALFromFirebaseListener {
        void onTripNavigation_DAL(TripNavigation_DAL tripNavigation_dal);
    }

    public static boolean hasTripSaved(SharedPreferences sharedPreferences) {
        return sharedPreferences.contains(LIVE_TRIP_KEY);
    }
    public static boolean hasActivityTripSaved(SharedPreferences sharedPreferences) {
        return sharedPreferences.contains(LIVE_ACTIVITY_TRIP_KEY);
    }
    /**
     * commit() writes synchronously, so the trip is gone from storage when this returns; clear()
     * also removes any other key in this file.
     */
    public static void removeLiveTrip(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(LIVE_TRIP_STATE_KEY);
        editor.remove(LIVE_TRIP_KEY);
        editor.commit();
    }
    /**
     * Merges each route's JSON into the set already stored, which is read before the commit, so
     * existing entries stay and an identical string is kept only once.
     */
    public static void saveScheduledTrips(List<Route_DTO> routes, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> scheduledTrips = sharedPreferences.getStringSet(SCHEDULED_TRIPS, new HashSet<String>());

        for(Route_DTO r: routes) {
            scheduledTrips.add(r.getJSONObject().toString());
        }

        editor.putStringSet(SCHEDULED_TRIPS, scheduledTrips);

        editor.commit();
    }
    /**
     * Subscribes to the FCM topic and adds its name to the saved set; the set is read before the
     * commit, so earlier names are kept.
     */
    public static void subscribeTopic(String topic, SharedPreferences sharedPreferences) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        savedTopics.add(topic);

        editor.putStringSet(TOPICS_SUBSCRIBED, savedTopics);

        editor.commit();

    }

    /**
     * Returns all the topics the user is suscribed
     */
    public static List<String> getSubscribedTopics (SharedPreferences sharedPreferences) {
        // The list is a copy of the stored set, so its order is not fixed and changing the list
        // does not change the preferences.
        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        return new ArrayList<String>(savedTopics);
    }

    /**
     * Unsubscribes from FCM whether or not the name was saved, then drops it from the saved set.
     */
    public static void removeSubscribedTopic(String topic, SharedPreferences sharedPreferences) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        boolean removed = false;
        // The removed flag stops the loop right after the set is changed, so the iterator is never
        // advanced over a modified set.
        for(Iterator<String> it = savedTopics.iterator(); !removed && it.hasNext();) {
            String savedTopic = it.next();
            if(topic.equals(savedTopic)) {
                savedTopics.remove(topic);
                removed = true;
            }
        }

        editor.putStringSet(TOPICS_SUBSCRIBED, savedTopics);

        editor.apply();

    }

    /**
     * Unsubscribes every topic in the saved set, then treats every other key in the file as a
     * general-info topic whose value is its alarm timestamp, unsubscribing it and cancelling its
     * alarm.
     */
    public static void clearSubscribedTopics(SharedPreferences sharedPreferences, Context context) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> subscribedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        List<String> topicsStrings = new ArrayList<>(subscribedTopics);
        for(String topic: topicsStrings) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }

        // Key names are copied into a list before looping; removals go through the editor and take
        // effect only on apply().
        Set<String> savedTopics = sharedPreferences.getAll().keySet();
        List<String> savedTopicsStrings = new ArrayList<>(savedTopics);

        for(String atopic: savedTopicsStrings) {

            if(!atopic.equals(TOPICS_SUBSCRIBED)) {
                editor.remove(atopic);
                FirebaseMessaging.getInstance().unsubscribeFromTopic(atopic);

                long lastTimestamp = sharedPreferences.getLong(atopic,Long.valueOf(0));
                // The alarm request code is rebuilt the same way subscribeRouteTopics built it:
                // seconds of the stored timestamp minus the agency id from the last underscore
                // part of the key. For general_info_dev_12 stored at 5000000 ms that is 5000 - 12
                // = 4988. Every such key must end in an integer, or parseInt throws
                // NumberFormatException.
                String[] atopicSplit = atopic.split("_");
                int agency_id = Integer.parseInt(atopicSplit[atopicSplit.length -1]);
                NotificationsUtils.cancelGeneralTopicAlarm(context,lastTimestamp,(int)(lastTimestamp/1000) - agency_id,atopic);

            }
        }
        editor.remove(TOPICS_SUBSCRIBED);

        editor.apply();

    }
    /**
     * Removes the topic's stored timestamp key and unsubscribes it; the saved set under
     * TOPICS_SUBSCRIBED is not edited here.
     */
    public static void removeGeneralTopic(String topic, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(topic);

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

        editor.apply();

    }

    /**
     * For each transit leg, subscribes the agency's live or scheduled topic (schedule picks which)
     * and its general-info topic, then moves that general-info alarm to a new timestamp. The
     * agency id is the first agency of the leg's line, and the prod or dev part comes from
     * WSConstants.
     */
    public static void subscribeRouteTopics(Route_DTO route, SharedPreferences sharedPreferences, Context context, boolean schedule) {


        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        // A snapshot of the names saved before this call; savedTopics is edited inside the loop,
        // so membership checks use this copy.
        List<String> topicsStrings = new ArrayList<>(savedTopics);
        // Subscribe each agency's trip topic unless it is already saved
        for(RouteLeg_DTO routeLeg: route.getTransitLegs()) {

            int agencyId = routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId();

            // For agency 7 in production this gives live_trip_prod_7 or scheduled_trip_prod_7, and
            // general_info_prod_7.
            String topicLive = String.format(!schedule? "live_trip_%s_%d":"scheduled_trip_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",agencyId);
            String topicGeneral = String.format("general_info_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",agencyId);


            boolean alreadySuscribed = false;
            for(String topic: topicsStrings) {

                if(topic.equals(topicLive)) {
                    alreadySuscribed = true;
                    break;
                }
            }

            // Names in the snapshot are not subscribed again. A topic added for an earlier leg in
            // this same loop is not in the snapshot, so it is subscribed again, but the set still
            // keeps one copy.
            if(!alreadySuscribed) {
                FirebaseMessaging.getInstance().subscribeToTopic(topicLive);
                savedTopics.add(topicLive);
            }

            FirebaseMessaging.getInstance().subscribeToTopic(topicGeneral);



            // A non-zero stored timestamp means an alarm was scheduled for this topic; it is
            // cancelled with the same request code formula before the new one is set.
            if (sharedPreferences.getLong(topicGeneral, Long.valueOf(0)) != 0) {
                long lastTimestamp = sharedPreferences.getLong(topicGeneral, Long.valueOf(0));
                NotificationsUtils.cancelGeneralTopicAlarm(context, lastTimestamp, (int) (lastTimestamp / 1000) - agencyId, topicGeneral);
            }

            long currentTimestamp;

            // The bought timestamp is treated as seconds, with -1 meaning none and falling back to
            // the current time. A bought timestamp of 1500 becomes 1500000 ms, giving request code
            // 1500 - 7 = 1493 for agency 7.
            if(route.getBoughtTripTimestamp() != -1) {
                currentTimestamp = route.getBoughtTripTimestamp() * 1000;
            } else {
                currentTimestamp = System.currentTimeMillis();
            }
            editor.putLong(topicGeneral,currentTimestamp);

            NotificationsUtils.scheduleGeneralTopicAlarm(context,currentTimestamp,(int)(currentTimestamp/1000)-agencyId,topicGeneral);

            // A live trip replaces a scheduled one for the same agency, so that agency's scheduled
            // topic is dropped from the set and unsubscribed if it was saved.
            if(!schedule) {
                // Delete scheduled notification of same agency topic

                String topicScheduled = String.format("scheduled_trip_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",agencyId);

                for(String topic: topicsStrings) {

                    if(topic.equals(topicScheduled)) {
                        savedTopics.remove(topic);
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicScheduled);
                        break;
                    }
                }
            }

        }
        editor.putStringSet(TOPICS_SUBSCRIBED, savedTopics);

        editor.apply();
    }

    /**
     * Unsubscribes and drops the saved topics that are the live or scheduled topic of one of this
     * route's agencies. Every other saved topic is kept. General-info keys are not checked here.
     */
    public static void removeRouteSubscribedTopics(SharedPreferences sharedPreferences, Route_DTO route, Context context) {


        SharedPreferences.Editor editor = sharedPreferences.edit();

        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());

        // Loops over a copy because matching names are removed from savedTopics inside the loop.
        List<String> topicsStrings = new ArrayList<>(savedTopics);

        for (String topic : topicsStrings) {
            boolean exists = false;
            for (RouteLeg_DTO routeLeg : route.getTransitLegs()) {


                String topicCompare = String.format("live_trip_%s_%d", WSConstants.getInstance().isProduction(context) ? "prod" : "dev", routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId());
                String scheduledTopicCompare = String.format("scheduled_trip_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId());

                if (topic.equals(topicCompare)|| topic.equals(scheduledTopicCompare)) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                savedTopics.remove(topic);
            }
        }


        editor.putStringSet(TOPICS_SUBSCRIBED, savedTopics);

        editor.apply();
    }

    /**
     * Makes the saved topics match a list of scheduled routes. Saved names that are not the live
     * or scheduled topic of some leg's agency are unsubscribed and dropped. Then each leg's
     * scheduled and general-info topics are subscribed, and the general-info alarms are
     * rescheduled the same way subscribeRouteTopics does it.
     */
    public static void updateSubscribedTopics(List<Route_DTO> routes, SharedPreferences sharedPreferences, Context context) {


        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> savedTopics = sharedPreferences.getStringSet(TOPICS_SUBSCRIBED, new HashSet<String>());
        List<String> topicsStrings = new ArrayList<>(savedTopics);

        // A name survives when any leg of any route yields it; the inner break leaves the leg loop
        // and the outer check leaves the route loop. With an empty routes list every saved name is
        // dropped.
        for (String topic : topicsStrings) {
            boolean exists = false;
            for (Route_DTO route : routes) {
                for (RouteLeg_DTO routeLeg : route.getTransitLegs()) {

                    String topicCompare = String.format("live_trip_%s_%d", WSConstants.getInstance().isProduction(context) ? "prod" : "dev", routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId());
                    String scheduledTopicCompare = String.format("scheduled_trip_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId());

                    if (topic.equals(topicCompare)|| topic.equals(scheduledTopicCompare)) {
                        exists = true;
                        break;
                    }
                }
                if(exists) {
                    break;
                }
            }
            if (!exists) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                savedTopics.remove(topic);
            }
        }
        for(Route_DTO route: routes) {
            for(RouteLeg_DTO routeLeg: route.getTransitLegs()) {
                // Check if the agency's scheduled trip topic is already saved
                int agencyId = routeLeg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getId();

                String topicScheduled = String.format("scheduled_trip_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",agencyId);
                String topicGeneral = String.format("general_info_%s_%d", WSConstants.getInstance().isProduction(context)? "prod":"dev",agencyId);


                boolean alreadySuscribed = false;
                for(String topic: topicsStrings) {

                    if(topic.equals(topicScheduled)) {
                        alreadySuscribed = true;
                        break;
                    }
                }

                // The scheduled topic is subscribed again even when it is already saved; only the
                // set entry is skipped for names in the snapshot.
                FirebaseMessaging.getInstance().subscribeToTopic(topicScheduled);
                if(!alreadySuscribed) {
                    savedTopics.add(topicScheduled);
                }

                FirebaseMessaging.getInstance().subscribeToTopic(topicGeneral);


                if (sharedPreferences.getLong(topicGeneral, Long.valueOf(0)) != 0) {
                    long lastTimestamp = sharedPreferences.getLong(topicGeneral, Long.valueOf(0));
                    NotificationsUtils.cancelGeneralTopicAlarm(context, lastTimestamp, (int) (lastTimestamp / 1000) - agencyId, topicGeneral);
                }

                long currentTimestamp;

                if(route.getBoughtTripTimestamp() != -1) {
                    currentTimestamp = route.getBoughtTripTimestamp() * 1000;
                } else {
                    currentTimestamp = System.currentTimeMillis();
                }

                editor.putLong(topicGeneral,currentTimestamp);

                NotificationsUtils.scheduleGeneralTopicAlarm(context,currentTimestamp,(int)(currentTimestamp/1000)-agencyId,topicGeneral);


            }
        }

        editor.putStringSet(TOPICS_SUBSCRIBED, savedTopics);

        editor.apply();
    }


    /**
     * Adds one route's JSON to the stored set; since the set holds distinct strings, only an
     * identical serialisation is merged.
     */
    public static void scheduleTrip(Route_DTO route, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> scheduledTrips = sharedPreferences.getStringSet(SCHEDULED_TRIPS, new HashSet<String>());

        scheduledTrips.add(route.getJSONObject().toString());

        editor.putStringSet(SCHEDULED_TRIPS, scheduledTrips);

        editor.commit();

    }
    /**
     * Decodes each stored string into a new route. The try wraps the whole loop, so the first
     * entry that fails to parse stops decoding, and the routes decoded so far are returned. Their
     * order follows the set's iteration, not the order they were scheduled in.
     */
    public static ArrayList<Route_DTO> getScheduledTrips(SharedPreferences sharedPreferences) {

        ArrayList <Route_DTO> scheduledTrips = new ArrayList<>();

        Set<String> scheduledTripsJSON = sharedPreferences.getStringSet(SCHEDULED_TRIPS, new HashSet<String>());

        try {
            for(String routeStr: scheduledTripsJSON) {
                Route_DTO route = new Route_DTO();
                route.decode(new JSONObject(routeStr));
                scheduledTrips.add(route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scheduledTrips;

    }
    /**
     * Removes the first stored entry whose userTripId field equals the route's user trip id; no
     * other field is compared.
     */
    public static void removeScheduledTrip(SharedPreferences sharedPreferences, Route_DTO route) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();


        Set<String> scheduledTripsJSON = sharedPreferences.getStringSet(SCHEDULED_TRIPS, new HashSet<String>());

        boolean removed = false;
        for(Iterator <String> it = scheduledTripsJSON.iterator();!removed && it.hasNext();) {
            // An entry that fails to parse or has no userTripId is skipped, and the search goes on
            // with the next one.
            try {
                String scheduledJSONStr = it.next();
                JSONObject scheduledJSON = new JSONObject(scheduledJSONStr);
                if (route.getUserTripId() == scheduledJSON.getInt("userTripId")) {
                    removed = true;
                    scheduledTripsJSON.remove(scheduledJSONStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        editor.putStringSet(SCHEDULED_TRIPS, scheduledTripsJSON);


        editor.apply();
    }
    public static void clearScheduledTrips(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(SCHEDULED_TRIPS);

        editor.apply();
    }


    /**
     * Uses the same merge as saveScheduledTrips: the activities' JSON is added to the set read
     * before the commit.
     */
    public static void saveScheduledActivities(List<ScheduledActivity_DTO> activities, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> schedactivities = sharedPreferences.getStringSet(SCHEDULED_ACTIVITIES, new HashSet<String>());

        for(ScheduledActivity_DTO r: activities) {
            schedactivities.add(r.getJSONObject().toString());
        }

        editor.putStringSet(SCHEDULED_ACTIVITIES, schedactivities);

        editor.commit();

    }
    public static void scheduleActivity(ScheduledActivity_DTO activity, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> scheduledActivities = sharedPreferences.getStringSet(SCHEDULED_ACTIVITIES, new HashSet<String>());

        scheduledActivities.add(activity.getJSONObject().toString());

        editor.putStringSet(SCHEDULED_ACTIVITIES, scheduledActivities);

        editor.commit();

    }

    /**
     * Decodes with decodeNew, which needs the context; as with trips, a parse failure ends the
     * loop and returns what was decoded until then.
     */
    public static ArrayList<ScheduledActivity_DTO> getScheduledActivities(SharedPreferences sharedPreferences, Context context) {

        ArrayList <ScheduledActivity_DTO> scheduledActivities = new ArrayList<>();

        Set<String> scheduledActivitiesJSON = sharedPreferences.getStringSet(SCHEDULED_ACTIVITIES, new HashSet<String>());

        try {
            for(String activityStr: scheduledActivitiesJSON) {
                ScheduledActivity_DTO activity = new ScheduledActivity_DTO();
                activity.decodeNew(new JSONObject(activityStr), context);
                scheduledActivities.add(activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return scheduledActivities;

    }

    /**
     * Matches each stored JSON's bookingId field against the activity's booking id and removes
     * only the first match; entries that fail to parse or lack the field are skipped.
     */
    public static void removeScheduledActivity(SharedPreferences sharedPreferences, ScheduledActivity_DTO activity) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();


        Set<String> scheduledActivityJSON = sharedPreferences.getStringSet(SCHEDULED_ACTIVITIES, new HashSet<String>());

        boolean removed = false;
        for(Iterator <String> it = scheduledActivityJSON.iterator();!removed && it.hasNext();) {
            try {
                String scheduledJSONStr = it.next();
                JSONObject scheduledJSON = new JSONObject(scheduledJSONStr);
                // getBookingId() must not be null, since equals is called on it.
                if (activity.getBookingId().equals(scheduledJSON.getString("bookingId"))) {
                    removed = true;
                    scheduledActivityJSON.remove(scheduledJSONStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        editor.putStringSet(SCHEDULED_ACTIVITIES, scheduledActivityJSON);


        editor.apply();
    }
    public static void clearScheduledActivities(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(SCHEDULED_ACTIVITIES);

        editor.apply();
    }

    /**
     * Adds the saved route's JSON to the archived set and writes it with a synchronous commit.
     */
    public static void archiveTrip(SavedRoute_DTO route, SharedPreferences sharedPreferences) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> archivedTrips = sharedPreferences.getStringSet(ARCHIVED_TRIPS, new HashSet<String>());

        archivedTrips.add(route.getJSONObject().toString());

        editor.putStringSet(ARCHIVED_TRIPS, archivedTrips);

        editor.commit();
    }

    public static void saveArchivedTrips(List<SavedRoute_DTO> trips, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> archivedTrips = sharedPreferences.getStringSet(ARCHIVED_TRIPS, new HashSet<String>());

        for(SavedRoute_DTO r: trips) {
            archivedTrips.add(r.getJSONObject().toString());
        }

        editor.putStringSet(ARCHIVED_TRIPS, archivedTrips);

        editor.commit();

    }

    /**
     * Decodes each archived string; a parse failure ends the loop early and returns the routes
     * read until then.
     */
    public static ArrayList<SavedRoute_DTO> getArchivedTrips(SharedPreferences sharedPreferences) {

        ArrayList <SavedRoute_DTO> archivedTrips = new ArrayList<>();

        Set<String> archivedTripsJSON = sharedPreferences.getStringSet(ARCHIVED_TRIPS, new HashSet<String>());

        try {
            for(String routeStr: archivedTripsJSON) {
                SavedRoute_DTO route = new SavedRoute_DTO();
                route.decode(new JSONObject(routeStr));
                archivedTrips.add(route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return archivedTrips;

    }

    public static void removeArchivedTrip(SharedPreferences sharedPreferences, SavedRoute_DTO route) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();


        Set<String> archivedTripsJSON = sharedPreferences.getStringSet(ARCHIVED_TRIPS, new HashSet<String>());


        // Removal works only if the route serialises to exactly the string that was archived,
        // since the set is matched on the full JSON text.
        String tripString = route.getJSONObject().toString();

        if(archivedTripsJSON.contains(tripString)) {
            archivedTripsJSON.remove(tripString);
        }

        editor.putStringSet(ARCHIVED_TRIPS, archivedTripsJSON);


        editor.apply();
    }
    public static void clearArchivedTrips(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(ARCHIVED_TRIPS);

        editor.apply();
    }

    /**
     * Adds the booking id to the set of ids to cancel; a repeated id is kept once.
     */
    public static void archiveBookingToCancel(String bookingId, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();

        Set<String> activityBookingsIdsToCancel = sharedPreferences.getStringSet(BOOKINGS_TO_CANCEL, new HashSet<String>());

        activityBookingsIdsToCancel.add(bookingId);

        editor.putStringSet(BOOKINGS_TO_CANCEL, activityBookingsIdsToCancel);

        editor.commit();

    }

    /**
     * Returns an array with all the booking ids saved
     * @return array with all the booking ids that needs to be canceled
     */
    public static ArrayList<String> getBookingsToCancel(SharedPreferences sharedPreferences) {

        ArrayList <String> bookingsIds = new ArrayList<>();

        Set<String> activityBookingIds = sharedPreferences.getStringSet(BOOKINGS_TO_CANCEL, new HashSet<String>());

        // The ids come out in the set's iteration order, not the order they were added in.
        for(String bookingId: activityBookingIds) {
            bookingsIds.add(bookingId);

        }

        return bookingsIds;

    }

    public static void clearBookingsToCancel(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(BOOKINGS_TO_CANCEL);

        editor.apply();
    }

    /**
     * Drops the id if it is present; an id that is not stored leaves the set as it was.
     */
    public static void removeBookingToCancel(SharedPreferences sharedPreferences, String bookingId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();


        Set<String> activityBookingIds = sharedPreferences.getStringSet(BOOKINGS_TO_CANCEL, new HashSet<String>());



        if(activityBookingIds.contains(bookingId)) {
            activityBookingIds.remove(bookingId);
        }

        editor.putStringSet(BOOKINGS_TO_CANCEL, activityBookingIds);


        editor.apply();
    }



    /**
     * Stores the activity JSON and the chosen route index side by side; no state is written here,
     * since updateLiveActivityState does that.
     */
    public static void saveLiveActivity(ScheduledActivity_DTO scheduledActivity,int routeIndex, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(LIVE_ACTIVITY_TRIP_KEY, scheduledActivity.getJSONObject().toString());
        editor.putInt(LIVE_ACTIVITY_TRIP_ROUTE_INDEX_KEY,routeIndex);
        editor.apply();
    }
    /**
     * commit() writes synchronously; clear() also drops the stored route index and any other key
     * in this file.
     */
    public static void removeActivityTrip(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.remove(LIVE_ACTIVITY_TRIP_STATE_KEY);
        editor.remove(LIVE_ACTIVITY_TRIP_KEY);
        editor.commit();
    }
    /**
     * Does what updateLiveTripState does, but under the activity state key.
     */
    public static void updateLiveActivityState(TripState_DTO tripState, SharedPreferences sharedPreferences) {

        tripState.updateCrashlyticsLog();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        JSONObject tripStateJSON = new JSONObject();
        tripState.encode(tripStateJSON);
        editor.putString(LIVE_ACTIVITY_TRIP_STATE_KEY, tripStateJSON.toString());

        editor.apply();

    }
    /**
     * Works out where the user is along the scheduled activity's routes from the last known
     * location and returns a navigation object starting there. It returns null when no live
     * activity is stored, when no location is available, or when scheduledActivity is null, since
     * indexes is then null or empty. The stored activity JSON is only checked for presence; the
     * caller's activity is what gets used.
     */
    public static ActivityNavigation_DAL getLiveActivityTrip(ScheduledActivity_DTO scheduledActivity, SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences.contains(LIVE_ACTIVITY_TRIP_KEY)) {

            MyLocation myLocation = Utils.getLastLocation(context,false);
            // Three lists, filled once per route option j: the index of the chosen nearest stop,
            // the smallest stop distance, and how many stops lie within 100 of that smallest
            // distance.
            List<Integer> indexes = null, sameStationDetected = null;
            List<Double> distances = null;
            if(myLocation != null) {
                indexes = new ArrayList<>();
                distances = new ArrayList<>();
                sameStationDetected = new ArrayList<>();

                if(scheduledActivity!= null) {
                    for (int j = 0; j < scheduledActivity.getOption().getRoutes().size(); j++) {
                        List<Double> activityDistances = new ArrayList<>();

                        // A minDistance of -1 marks that no stop has been measured yet.
                        int currentIndex = 0;
                        int correctIndex = 0;
                        double minDistance = -1;
                        for (ActivityStop_DTO stop : scheduledActivity.getOption().getRoutes().get(j).getUsedStops()) {


                            activityDistances.add((double) myLocation.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates())));
                            if (stop.getCoordinates() != null && (myLocation.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates())) < minDistance || minDistance == -1)) {

                                double currentDistance = myLocation.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates()));

                                // The chosen index moves only when a stop beats the current
                                // minimum by more than 200, while minDistance follows every closer
                                // stop. With stops at 500, 400 and 250 the index stays 0: 400 is
                                // not below 500 - 200, and 250 is not below 400 - 200, even though
                                // the minimum ends at 250.
                                if (minDistance == -1 || currentDistance < minDistance - 200) {
                                    correctIndex = currentIndex;
                                }
                                minDistance = myLocation.distanceTo(Utils.parseLatLngToLocation(stop.getCoordinates()));
                            }
                            currentIndex++;
                        }

                        // Counts the stops within 100 of the minimum, the nearest one included;
                        // for distances 250, 300 and 900 that is 2, so a value above 1 means
                        // another stop is about as near.
                        int nearDistances = 0;
                        for (double distance : activityDistances) {
                            if (distance - 100 <= minDistance && minDistance <= distance + 100) {
                                nearDistances++;
                            }
                        }
                        sameStationDetected.add(nearDistances);
                        distances.add(minDistance);
                        indexes.add(correctIndex);
                    }
                }
            }

            if(indexes != null && !indexes.isEmpty()) {




                int currentIndex = 0;
                int routeIndex = 0;
                int totalStations = 0;

                // With several routes, the position comes from the closest point on the option's
                // combined route; its leg is used as the route index and its step as the stop
                // index.
                if(scheduledActivity.getOption().getRoutes().size() > 1) {
                    UserLocation_SM userLocation_sm = new UserLocation_SM();

                    userLocation_sm.newLocation(Utils.getLastLocation(context,false));
                    userLocation_sm.setLegs(scheduledActivity.getOption().toRoute().getLegs());

                    JumpState_DTO jumpState_dto = userLocation_sm.getClosestPointOnRoute(new TripState_DTO(), Double.POSITIVE_INFINITY);
                    int potentialRouteIndex = jumpState_dto.getLeg();
                    int potentialIndex = jumpState_dto.getStep();


                    // CHECK VALIDITY OF JUMP
                    ActivityStop_DTO activityStop_dto = scheduledActivity.getOption().getRoutes().get(potentialRouteIndex).getUsedStops().get(potentialIndex);
                    // Measures from the jumped-to stop back to the last location, to compare it
                    // with that route's smallest stop distance.
                    double distance = Utils.parseLatLngToLocation(activityStop_dto.getCoordinates()).distanceTo(Utils.getLastLocation(context,false));

                    // When the route has more than one stop about as near, and the jump's stop
                    // lies within 100 of that route's minimum, the stop index from the 200 rule
                    // above replaces the jump's step.
                    if (sameStationDetected.get(potentialRouteIndex) > 1 && distance >= distances.get(potentialRouteIndex) - 100 && distance <= distances.get(potentialRouteIndex) + 100) {
                        potentialIndex = indexes.get(potentialRouteIndex);
                    }

                    int legIndex = potentialRouteIndex;

                    // Count the routes that use a stop with the same name
                    for (ActivityOptionsRoutes_DTO active: scheduledActivity.getOption().getRoutes()) {
                        // The break counts each route at most once, so totalStations is a number
                        // of routes, not of stops.
                        for(ActivityStop_DTO stop: active.getUsedStops()) {
                            if(stop.getName().equals(activityStop_dto.getName())) {
                                totalStations++;
                                break;
                            }
                        }
                    }

                    currentIndex = potentialIndex;

                    routeIndex = legIndex;
                } else {
                    // A single route keeps routeIndex 0 and totalStations 0 and takes the stop
                    // index found by the distance scan.
                    if(indexes.get(0) != null) {
                        currentIndex = indexes.get(0);
                    }

                }

                // A stop name shared by more than one route passes -1 instead of a route index.
                // The boolean is true only when the chosen route has several near stops and the
                // stop is neither its first nor its last.
                return ActivityNavigation_DAL.getInstance(scheduledActivity,totalStations > 1 ? -1 : routeIndex,currentIndex, sameStationDetected.get(routeIndex) > 1 && currentIndex != 0 &&currentIndex < scheduledActivity.getOption().getRoutes().get(routeIndex).getUsedStops().size() -1,null,context);
            }
        }
        return null;
    }

}

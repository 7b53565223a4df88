/*
 * Runs one live trip's navigation on the device. The constructor fills in the stops where the user
 * gets off, wraps the route in a Navigation_SM, saves the trip and calls start. start stamps the
 * start time, starts the Google or Huawei location service, registers a receiver for location
 * broadcasts and starts the compass. Each accepted location sample gets the smoothed compass
 * heading and goes to the state machine and then to the listener. The state machine calls back
 * through the NavigationDAL methods, which set the current instruction, notify the listener and
 * push the live trip to Firebase. stopNavigation tears this down, and the static running flag and
 * the ignoreSamples flag control which calls and samples still take effect.
 */
package belnolor.belnolor.trip;

import static android.content.Context.MODE_PRIVATE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RoutesWSListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStep_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.trip.firebase.LiveTripTicketValidation_DTO;
import belnolor.belnolor.trip.firebase.LiveTrip_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.Utils;

public class TripNavigation_DAL implements NavigationDAL, MyCompassAssistant.CompassAssistantListener {
    /**
     * Action names for broadcast intents; this class itself sends ACTION_STOP_NAVIGATION on stop
     * and ACTION_FINISHED_STEP, with EXTRA_INSTRUCTION holding the current instruction as JSON,
     * when a step ends.
     */
    public static String ACTION_STOP_NAVIGATION = "stopNavigation";
    public static String ACTION_FINISHED_STEP = "finishedStep";
    public static String ACTION_GET_OFF = "getOff";
    public static String ACTION_PASSED_STOP = "passedStop";
    public static String ACTION_FINISHED_TRIP = "finishedTrip";
    public static String ACTION_ILLEGAL = "illegal";
    public static String ACTION_START_NAVIGATION = "startNavigation";
    public static String EXTRA_INSTRUCTION = "instruction";

    /**
     * Both fields are static, so they are shared by every object of this class. getInstance reuses
     * instance only while running is true; start sets running and stopNavigation clears it.
     */
    private static TripNavigation_DAL instance;
    private static boolean running;

    private Navigation_SM tripState;

    /**
     * While true, newLocation drops every sample and arrivedAtDestination returns at once. It is
     * set during a walking-leg readjustment and when the trip arrives or stops.
     */
    private boolean ignoreSamples = false;

    /**
     * Filled by the creditsForCancel callback with the credits returned by the server.
     */
    private List<Credit_DTO> credits = new ArrayList<>();

    /**
     * Time of the last accepted sample, written by both the real and the simulated location paths.
     */
    private Date lastGpsUpdate = null;
    private Context context;
    private NavigationListener listener;

    private BroadcastReceiver mServiceBroadcastReceiver;
    private Intent myLocationService;
    /**
     * Tracks whether the location receiver is registered, so unregisterReceiver unregisters only
     * once.
     */
    private boolean isRegistered = false;

    private LiveTrip_DTO liveTrip;
    private PickPlaceFragment placeType;

    private int accelerometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private int magnetometerAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    // Orientation
    private float smoothedDegreesHeading = -1;
    /**
     * Both headings stay at -1 until the compass reports a value. Only the smoothed one is copied
     * onto locations, by updateOrientationAngles.
     */
    private float degreesHeading = -1;

    /**
     * Created in start, so stopNavigation and unregisterReceiver expect start to have run first.
     */
    private MyCompassAssistant compassAssistant;

    public boolean isIgnoreSamples() {
        return ignoreSamples;
    }

    public void setIgnoreSamples(boolean ignoreSamples) {
        this.ignoreSamples = ignoreSamples;
    }

    public LiveTrip_DTO getLiveTrip() {
        return liveTrip;
    }

    public void setLiveTrip(LiveTrip_DTO liveTrip) {
        this.liveTrip = liveTrip;
    }

    private String TAG = "TripNavigation_DAL";

    /**
     * Returns the existing object only when one exists and navigation is running. Otherwise it
     * builds a new one, whose constructor calls start. For example, after stopNavigation clears
     * running, the next call builds a fresh object instead of returning the stopped one.
     */
    public static TripNavigation_DAL getInstance(Route_DTO route, TripState_DTO tripState, LiveTrip_DTO liveTrip, Context ctx, NavigationListener listener) {
        if(instance != null && running) return instance;

        instance = new TripNavigation_DAL(route, tripState, liveTrip, ctx, listener);
        return instance;
    }

    public TripNavigation_DAL(Route_DTO tripRoute, TripState_DTO tripState, LiveTrip_DTO liveTrip, Context context, NavigationListener listener) {
        this.context = context;
        this.liveTrip = liveTrip;

        // Only filled when empty, so a restored state keeps its list. Each non-walking leg with
        // transit details adds one name: the last of its used stops, or the arrival stop if there
        // are none. For example, walk, bus (used stops A, B, C), walk, train (no used stops,
        // arrival X) gives [C, X].
        if (tripState.getShouldWarnGetOffAt().isEmpty()) {
            tripState.setShouldWarnGetOffAt(
                    new ArrayList<String>() {{
                        // For each transit leg, add the name of the stop where the user gets off
                        for (RouteLeg_DTO leg : tripRoute.getTransitLegs()) {
                            RouteStop_DTO stop = null;
                            if (leg.getRecommendedTransitDetails() == null ||
                                    leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
                                continue;

                            if (!leg.getRecommendedTransitDetails().getUsedStops().isEmpty())
                                stop = leg.getRecommendedTransitDetails().getUsedStops().get(leg.getRecommendedTransitDetails().getUsedStops().size() - 1);

                            if (stop != null)
                                add(stop.getName());
                            else
                                add(leg.getRecommendedTransitDetails().getArrivalStop().getName());
                        }
                    }}
            );
        }
        // The state machine receives this object as its callback target; its later calls land in
        // the NavigationDAL methods below.
        this.tripState = new Navigation_SM(this, tripRoute, tripState, context);

        // A null listener leaves the field unset; setListener can attach one later.
        if(listener != null)
            this.listener = listener;

        // If not yet saved
        SharedPreferences sh = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE);
        // The route is saved only when no trip is stored yet, so a resumed trip does not overwrite
        // the saved copy.
        if (!TripPersistence_DAL.hasTripSaved(sh)) {
            TripPersistence_DAL.saveLiveTrip(tripRoute, context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE));
        }
        // start runs at the end of construction, after the state machine and the saved trip exist.
        start();
    }

    public void start() {
        // running is static, so while any object of this class is running, start on another object
        // does nothing.
        if (running)
            return;

        // The start time is set and saved only once, so a resumed trip keeps its first start time.
        if (tripState.getState().getTripStarted() == null) {
            tripState.getState().setTripStarted(new Date());
            TripPersistence_DAL.updateLiveTripState(this.tripState.getState(), context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE));
        }

        // Marked running before the services start; later calls to start or getInstance see it.
        running = true;
        // A start timestamp of -1 means it was never set
        if(tripState.getRoute().getStartTimestamp() == -1)
            tripState.getRoute().setStartTimestamp(tripState.getState().getTripStarted().getTime());

        // The live trip's start carries the route's start timestamp together with the device's
        // default time zone ID.
        liveTrip.setStartTimestampRaw(new RouteDate_DTO(new Date(tripState.getRoute().getStartTimestamp()), TimeZone.getDefault().getID()));
        updateLiveTripState();
        if (listener != null)
            listener.instructionUpdate(this.tripState.getState().getLeg(), this.tripState.getState().getLeg());
        // Order matters: the location service is started, then startBroadcast builds the receiver
        // that registerReceiver registers. Registering before startBroadcast would pass a null
        // receiver.
        startMyLocationService();

        startBroadcast();
        //Register to receive updates of location. Is needded to start again the receive of locations
        registerReceiver();

        // The compass feeds onNewDegreesToNorth and onNewSmoothedDegreesToNorth, which supply the
        // heading stamped on every sample.
        compassAssistant = new MyCompassAssistant(context);
        compassAssistant.addListener(this);
        compassAssistant.start();

        // The state machine starts last, after the location and compass sources are wired up.
        tripState.start();
    }

    /**
     * cancel is stored in the live trip as the cancelled flag. running and ignoreSamples change
     * first, so samples still in flight are dropped while teardown runs.
     */
    private void stopNavigation(boolean cancel) {
        running = false;
        ignoreSamples = true;
        unregisterReceiver();

        compassAssistant.stop();

        // The state machine's end-trip timer is cancelled so it cannot fire for a trip that has
        // stopped.
        if (tripState.endTripTimer != null) {
            tripState.endTripTimer.cancel();
        }


        SharedPreferences sh = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE);
        // The saved live trip is removed so it is not restored on the next launch.
        TripPersistence_DAL.removeLiveTrip(sh);

        // The end timestamp is set on the route before it is archived below.
        getTripRoute().setEndTimestamp(new Date().getTime());

        //unsubscribe
        Route_DTO unsubTopics = tripRoute();
        // The route's saved topic subscriptions are removed through TripPersistence_DAL.
        if (unsubTopics != null) {
            SharedPreferences subscribedTopicsSharedPref = context.getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, MODE_PRIVATE);
            TripPersistence_DAL.removeRouteSubscribedTopics(subscribedTopicsSharedPref, unsubTopics, context);
        }

        // Tells other components that navigation stopped.
        context.sendBroadcast(new Intent() {{
            this.setAction(ACTION_STOP_NAVIGATION);
        }});

        // Only update the live trip while a user is signed in
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // The end time and cancelled flag are sent by updateLiveTripState, which also requires
            // a user trip id.
            liveTrip.setEndTimestampRaw(new RouteDate_DTO(Calendar.getInstance(TimeZone.getDefault()).getTime(), TimeZone.getDefault().getID()));
            liveTrip.setTripCancelled(cancel);
            updateLiveTripState();
        }

        // The listener is cleared after the last notification, so later callbacks no longer reach
        // it.
        listener = null;

        // The route's archive data goes into its own preferences file, separate from the live trip
        // file cleared above.
        TripPersistence_DAL.archiveTrip(
                tripState.getRoute().getDataToArchive(),
                context.getSharedPreferences(TripPersistence_DAL.ARCHIVED_TRIP_PREFS, MODE_PRIVATE));
    }

    /**
     * Copies the current leg, last stop index, left-station flag and last known location (as
     * "lat,lon") into the live trip. The user trip id is used as the document ID before the update
     * is written.
     */
    private void updateLiveTripState() {
        // Data is sent only when the trip has a user trip id and a user is signed in
        if (getTripRoute().getUserTripId() != -1 && FirebaseAuth.getInstance().getCurrentUser() != null) {
            liveTrip.setDocumentID(String.valueOf(getTripRoute().getUserTripId()));
            liveTrip.setCurrentLeg(tripState.getState().getLeg());
            liveTrip.setLastStop(tripState.getState().getLastStop());
            liveTrip.setLeftStation(tripState.getState().isLeftStation());
            MyLocation myLocation = Utils.getLastLocation(context, false);
            // Without a last known location, the previously stored user location stays in the live
            // trip.
            if (myLocation != null) {
                liveTrip.setUserLocation(myLocation.getLatitude() + "," + myLocation.getLongitude());
            }
            Firebase_DAL.getInstance().updateLiveTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), liveTrip);
        }
    }

    /**
     * After a 10 second delay, replays the route's legs as fake samples through SimulateTask. The
     * Handler binds to the calling thread's looper, so this must be called on a thread with a
     * looper.
     */
    private void simulateLocations() {
        if (tripRoute() == null) return;

        new Handler().postDelayed(() -> {
            new SimulateTask().execute(tripRoute().getLegs());
        }, 10000);
    }


    /**
     * Walks each leg's decoded polyline in the background and sends every point into the same path
     * that real samples take.
     */
    private class SimulateTask extends AsyncTask<List<RouteLeg_DTO>, MyLocation, Void> {

        @Override
        protected Void doInBackground(List<RouteLeg_DTO>... lists) {
            try {
                int i = 0;
                for (RouteLeg_DTO leg : lists[0]) {
                    // Before a non-walking leg it sleeps until the realtime departure. If there is
                    // no realtime value, it sleeps 10 seconds when the departure stop has a gate.
                    if (getTripRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && getTripRoute().getLegs().get(i).getDepartureTime().getRealtime() != null)
                        Thread.sleep(getTripRoute().getLegs().get(i).getDepartureTime().getRealtimeCalendar().getTimeInMillis() - System.currentTimeMillis());
                    else if (tripRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && getTripRoute().getLegs().get(i).getRecommendedTransitDetails().getDepartureStop().isHasGate())
                        Thread.sleep(10000);

                    int j = 0;
                    List<PickLatLng> decodedPolyline = leg.getPolyline().getDecodedPolyline();
                    // Points come every 200 ms on transit legs and every 1000 ms otherwise, so
                    // vehicles appear to move faster than walking.
                    for (PickLatLng latLng : decodedPolyline) {
                        if(leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING)
                            Thread.sleep(200);
                        else
                            Thread.sleep(1000);

                        MyLocation location = Utils.parseLatLngToLocation(latLng);

                        // Every point except the last gets altitude 0, accuracy 0, speed 7, the
                        // current time and a heading toward the next point.
                        // updateOrientationAngles then replaces that heading with the compass
                        // value.
                        if (j < decodedPolyline.size() - 1) {
                            MyLocation l2 = Utils.parseLatLngToLocation(decodedPolyline.get(j + 1));
                            location = Utils.parseLatLngToLocation(latLng);
                            location.setAltitude(0);
                            location.setAccuracy(0);
                            location.setHeading((float) location.directionToLocation(l2));
                            location.setSpeed(7);
                            location.setTime(new Date().getTime());
                        }

                        updateOrientationAngles(location);
                        lastGpsUpdate = new Date();

                        MyLocation finalLocation = location;
                        // The state machine and listener are called on the main thread, not on the
                        // background thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            tripState.locationUpdate(finalLocation);
                            if (listener != null) {
                                listener.locationUpdate(finalLocation);
                            }
                        });
                        j++;
                    }
                    i++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Does the same as the posted block above: stamp the heading, record the time, then update
         * the state machine and the listener.
         */
        @Override
        protected void onProgressUpdate(MyLocation... location) {
            updateOrientationAngles(location[0]);
            lastGpsUpdate = new Date();

            tripState.locationUpdate(location[0]);
            if (listener != null) {
                listener.locationUpdate(location[0]);
            }
        }
    }

    /**
     * A user must be signed in: getCurrentUser is not null-checked here, and creditsForCancel
     * checks it before calling.
     */
    public void checkCredits(TripAudit_WS.CheckCreditsListener listener) {
        TripAudit_WS ws = new TripAudit_WS();

        ws.checkCredits(FirebaseAuth.getInstance().getCurrentUser().getUid(), tripState.getRoute().getUserTripId(), context, listener);
    }

    /**
     * Only builds the receiver; registerReceiver registers it. A sample is handled only for the
     * "action-new-location" action and only when Google Play Services or Huawei Mobile Services is
     * available.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    }
                }
            }
        };
    }

    /**
     * The real-sample path. Samples are dropped while ignoreSamples is set or when accuracy is
     * above 50; for example, 65 is discarded and 30 is used.
     */
    private void newLocation(Intent intent, Context context) {
        if (ignoreSamples) {
            Log.d(TAG, "ignoring samples");
            return;
        }

        MyLocation last = Utils.parseIntentLocation(intent, context);
        Log.d(TAG, "Lat: " + last.getLatitude() + " Lon: " + last.getLongitude() + " Acc: " + last.getAccuracy() + " Speed: " + last.getSpeed());

        if (last.getAccuracy() > 50) {
            //Accuracy too low to work with our calculations
            return;
        }
        // The sample's heading is replaced with the smoothed compass heading before the state
        // machine sees it.
        updateOrientationAngles(last);
        lastGpsUpdate = new Date();
        tripState.locationUpdate(last);

        if (listener != null) {
            listener.locationUpdate(last);
        }
    }

    /**
     * Google Play Services is tried first, then Huawei. placeType and myLocationService are set
     * only in these branches, so one of the two must be available.
     */
    private void startMyLocationService() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(context, MyLocationService.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(context, MyLocationServiceHuawei.class);
        }
        placeType.startLocationService(myLocationService, null, context, "1000", "1000", false);
    }

    /**
     * Register this broadcast receiver to the current activity. Is used to register to the location broadcast
     */
    public void registerReceiver() {
        // The flag is set before registering, which lets unregisterReceiver know there is
        // something to undo.
        isRegistered = true;
        Utils.compatRegisterReceiver(context, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Unregister this broadcast receiver to the current activity. Is used to unregister from the location broadcast
     */
    public void unregisterReceiver() {
        // The flag makes repeated calls harmless. An IllegalArgumentException from unregistering
        // is caught, and the compass is stopped with the receiver.
        if (isRegistered) {
            isRegistered = false;
            try {
                context.unregisterReceiver(mServiceBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            compassAssistant.stop();
        }
    }

    /**
     * The filter accepts only the location action that the receiver checks for.
     */
    private IntentFilter getServiceIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("action-new-location");
        return intentFilter;
    }

    @Override
    public boolean shouldWarnGetOffAtNextStop() {
        // The stop name comes from the next stop, else the current stop, else "". A warning is due
        // when that name differs from the last warned station and one or zero stops remain. For
        // example, with remaining [Z], next stop Z and warned "Y", it returns true; once the
        // warned station is Z, it returns false.
        String nextStopName;
        if (tripState.getNextStop() != null) {
            nextStopName = tripState.getNextStop().getName();
        } else if (tripState.getCurrentStop() == null) {
            nextStopName = "";
        } else {
            nextStopName = tripState.getCurrentStop().getName();
        }

        String warnedApproachingStation = "";
        // A missing warned station counts as "", so any real stop name differs from it.
        if(tripState != null && tripState.getState().getWarnedApproachingStation() != null){
            warnedApproachingStation = tripState.getState().getWarnedApproachingStation();
        }

        return  (!warnedApproachingStation.equals(nextStopName) &&
                tripState != null && tripState.getRemainingStopsInLeg().size() == 1) ||
                (tripState != null && tripState.getRemainingStopsInLeg().isEmpty() &&
                        !warnedApproachingStation.equals(nextStopName));
    }

    @Override
    public void storeTripState() {
        SharedPreferences sh = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE);
        TripPersistence_DAL.updateLiveTripState(this.tripState.getState(), sh);
    }

    @Override
    public Route_DTO tripRoute() {
        return getTripRoute();
    }

    @Override
    public void validateTicket(Ticket_DTO ticket, RouteStop_DTO stop, Agency_DTO agency, boolean needsToOpenGate) {

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (uid == null) return;

        if (tripState.getRoute().getUserTripId() != -1) {
            RouteDate_DTO ticketValidation = new RouteDate_DTO(){{
                setDate(new Date());
                setTimezone(TimeZone.getDefault().getID());
            }};

            JSONObject object = new JSONObject();
            try {
                object.put("user", uid);
                object.put("ticketId", ticket.getIdentifier());
                object.put("fareId", ticket.getFare().getFareId());
                // A numTrips of -1 is written as 0.
                object.put("numTrips", ticket.getFare().getNumTrips() == -1 ? 0 : ticket.getFare().getNumTrips());
                // A non-null stop identifier must be numeric, or Integer.parseInt throws
                // NumberFormatException.
                object.put("stopId", (stop.getIdentifier() != null) ? Integer.parseInt(stop.getIdentifier()) : -1);
                object.put("agencyId", agency.getId());
                object.put("timestamp", ticketValidation.getBelnolorWsJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Firebase_DAL.getInstance().addTripValidation(uid,
                    String.valueOf(tripState.getRoute().getUserTripId()),
                    String.valueOf(ticket.getIdentifier()),
                    new LiveTripTicketValidation_DTO(new RouteDate_DTO(ticketValidation.getCalendar().getTime(), TimeZone.getDefault().getID()),
                            (stop.getIdentifier() != null) ? Integer.parseInt(stop.getIdentifier()) : -1, agency.getId(),
                            needsToOpenGate, !WSConstants.getInstance().isProduction(context)));
            // The validation time and stop are added in matching order, so the two lists stay
            // paired by index.
            ticket.getValidations().add(ticketValidation);
            ticket.getValidationStops().add(stop);

            SharedPreferences sh = context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, MODE_PRIVATE);
            TripPersistence_DAL.saveLiveTrip(tripState.getRoute(), sh);
        }
    }

    @Override
    public TripState_DTO tripStateDto() {
        // The state machine checks whether the trip should close before the state is returned.
        tripState.checkShouldCloseTrip();
        return tripState.getState();
    }

    /**
     * Returns without calling the listener when there is no user trip id or signed-in user. On
     * success it stores the credits and passes them to the listener with an empty second list;
     * errors are ignored.
     */
    public void creditsForCancel() {
        if (tripState.getRoute().getUserTripId() == -1) return;
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (uid == null) return;
        checkCredits(new TripAudit_WS.CheckCreditsListener() {
            @Override
            public void onCredits(List<Credit_DTO> credits_dto) {
                credits = credits_dto;

                if (listener != null)
                    listener.creditsIfCancelled(credits, new ArrayList<>());

            }

            @Override
            public void onError() {

            }
        });
    }

    public void cancelTrip(){
        // Stops navigation with the live trip marked as cancelled.
        stopNavigation(true);
    }

    @Override
    public void onBoard(int leg) {
        // The listener is told about boarding in every case; the server is told only when there is
        // a user trip id and a signed-in user.
        if (listener != null)
            listener.transitStopUpdate(true);
        if (tripState.getRoute().getUserTripId() == -1) return;
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return;
        TripAudit_WS ws = new TripAudit_WS();
        ws.onBoard(FirebaseAuth.getInstance().getCurrentUser().getUid(), getTripRoute().getUserTripId(), context);
    }

    @Override
    public void userNotOnTime() {

    }

    @Override
    public void passedStop() {
        // The live trip is pushed both before and after this update, so Firebase sees the new stop
        // index either way.
        updateLiveTripState();
        // The get-off instruction is set once the trip is past the first stop or has left the
        // station. getOffNextAlertSet stops the listener alert from firing twice.
        if (tripState.getState().getLastStop() != 0 || tripState.getState().isLeftStation()) {
            InstructionNotification finalInstructionNotification =
                    NavigationNotification.GET_OFF_AT_NEXT_STOP.toInstructionNotification(null, context);
            tripState.updateCurrentInstruction(finalInstructionNotification);

            if (tripState.shouldWarnOnLeftStation() && !tripState.getState().isGetOffNextAlertSet()) {
                tripState.getState().setGetOffNextAlertSet(true);
                if (listener != null) {
                    Log.d(TAG, "passedStop: GET OFF AT NEXT");
                    listener.getOffAtNext();
                }
            }
        }
        if (listener != null)
            listener.transitStopUpdate(false);
        updateLiveTripState();
    }

    @Override
    public void warnGetOffAtNext() {
        // Sets the get-off instruction and alerts the listener without checking
        // getOffNextAlertSet.
        Log.d(TAG, "warnGetOffAtNext: GET OFF AT NEXT");
        InstructionNotification finalInstructionNotification =
                NavigationNotification.GET_OFF_AT_NEXT_STOP.toInstructionNotification(null, context);
        tripState.updateCurrentInstruction(finalInstructionNotification);

        if (listener != null)
            listener.getOffAtNext();
    }

    @Override
    public void finishedStep(int leg, int step) {
        // Order matters: the instruction is updated before the broadcast, because
        // getInstructionObjectString reads the state's current instruction.
        if (tripState.getRoute().getUserTripId() != -1 && FirebaseAuth.getInstance().getCurrentUser() != null) {
            updateLiveTripState();
        }

        RouteStep_DTO current = tripState.getCurrentStep();
        if (current != null) {
            InstructionNotification finalInstructionNotification =
                    new InstructionNotification(current.getInstructions(), InstructionNotification.InstructionType.WARNING, context);
            tripState.updateCurrentInstruction(finalInstructionNotification);

            context.sendBroadcast(new Intent() {{
                this.setAction(TripNavigation_DAL.ACTION_FINISHED_STEP);
                this.putExtra(EXTRA_INSTRUCTION, getInstructionObjectString());
            }});
        }

        if (listener != null)
            listener.instructionUpdate(this.tripState.getState().getLeg(), step);
    }

    @Override
    public void illegalState(MyLocation myLocation) {
        Log.d(TAG, "### illegal");
        RouteLeg_DTO currentLeg = getCurrentLeg();
        if (currentLeg != null) {
            if (currentLeg.getRecommendedTransitDetails() != null && currentLeg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                InstructionNotification finalInstructionNotification = NavigationNotification.WRONG_TRANSPORT.toInstructionNotification(null, context);
                tripState.updateCurrentInstruction(finalInstructionNotification);

                if (listener != null) {
                    listener.wrongTransport();
                }
            } else {
                InstructionNotification finalInstructionNotification = NavigationNotification.READJUSTING_ROUTE.toInstructionNotification(null, context);
                if (listener != null) {
                    listener.readjustingWalkingLeg();
                }
                readjustWalkingLeg(myLocation);
                tripState.updateCurrentInstruction(finalInstructionNotification);
            }
        }
    }

    /**
     * Ignores samples until the new route arrives; every result path here resets ignoreSamples.
     * The current leg must be non-null. The start is the given location, or the last known
     * location when the place check returns a value. The first leg of the first returned route
     * replaces the current leg.
     */
    public void readjustWalkingLeg(MyLocation myLocation) {
        ignoreSamples = true;
        PickLatLng destination = getCurrentLeg().getTo();

        if (destination != null) {
            // Checks whether the location matches a known place; if not, the given location is the start point.
            Utils.checkMyLocationPlace(myLocation, context, (placeCheck) -> {
                RoutePlace_DTO start = new RoutePlace_DTO(null, -1, new PickLatLng(myLocation.getLatitude(), myLocation.getLongitude()));

                //To prevent readjusting to a POI name as StartPoint
                if (placeCheck != null) {
                    MyLocation lastLocation = Utils.getLastLocation(context, false);
                    if (lastLocation != null) {
                        start = new RoutePlace_DTO(null, -1, new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    }
                }

                Log.d(TAG, "### requesting route");
                RoutePlace_DTO fromPlace = start;
                CommunicationUtils.getWalkingRoutes(start, new RoutePlace_DTO(null, -1, destination), context, new RoutesWSListener() {
                    @Override
                    public void setRoutes(List<Route_DTO> routes) {
                        Route_DTO newRoute = null;
                        // An empty route list, or a route with no usable first leg, is treated
                        // like a request error.
                        if(routes.size() > 0)
                            newRoute = routes.get(0);

                        if (newRoute != null && newRoute.getLegs().size() > 0 && newRoute.getLegs().get(0) != null) {
                            RouteLeg_DTO leg = newRoute.getLegs().get(0);

                            Log.d(TAG, "### readjust from " + fromPlace.getCoordinate().toString());
                            tripState.updateCurrentLeg(leg);
                            if (listener != null) {
                                listener.readjustedWalkingLeg(leg, tripState.getState().getLeg());
                            }
                            ignoreSamples = false;
                        } else {
                            Log.d(TAG, "### failed");
                            ignoreSamples = false;
                            tripState.failedUpdateCurrentLeg();
                            if (listener != null) {
                                listener.noReadjustmentForLeg();
                            }
                        }
                    }

                    @Override
                    public void onError(String error, VolleyError volleyError) {
                        Log.d(TAG, "### failed");
                        ignoreSamples = false;
                        tripState.failedUpdateCurrentLeg();
                        if (listener != null) {
                            listener.noReadjustmentForLeg();
                        }
                    }

                    @Override
                    public void onRequestError(String error, Exception e) {
                        Log.d(TAG, "### failed");
                        ignoreSamples = false;
                        tripState.failedUpdateCurrentLeg();
                        if (listener != null) {
                            listener.noReadjustmentForLeg();
                        }
                    }
                });
            });
        } else {
            // With no leg destination there is nothing to route to, so readjustment fails at once.
            Log.d(TAG, "### failed");
            ignoreSamples = false;
            tripState.failedUpdateCurrentLeg();
            if (listener != null) {
                listener.noReadjustmentForLeg();
            }
        }

    }

    @Override
    public void transportNotOnTime() {
        Log.d(TAG, "transportNotOnTime");
        InstructionNotification finalInstructionNotification =
                NavigationNotification.LATE_TRANSPORT.toInstructionNotification(null, context);
        tripState.updateCurrentInstruction(finalInstructionNotification);

        if (listener != null) {
            listener.transportNotOnTime();
        }
    }

    @Override
    public void arrivedAtDestination(boolean timeout) {
        if(ignoreSamples)
            return;
        ignoreSamples = true;

        if(!timeout){
            Direction direction = Direction.UNKNOWN;

            MyLocation myLocation = Utils.getLastLocation(context, false);
            if (myLocation != null) {
                updateOrientationAngles(myLocation);
                direction = Direction.getDirection(myLocation, new MyLocation(""){{
                    setLatitude(tripState.getRoute().getTo().getLatitude());
                    setLongitude(tripState.getRoute().getTo().getLongitude());
                }}, myLocation.getHeading());
            }
            InstructionNotification finalInstructionNotification =
                    NavigationNotification.ARRIVED.toInstructionNotification(direction, context);
            tripState.updateCurrentInstruction(finalInstructionNotification);

            if (listener != null) {
                listener.arrivedAtDestination(direction);
                stopNavigation(false);
            }
        } else {
            InstructionNotification instructionNotification = NavigationNotification.TRIP_TERMINATED.toInstructionNotification(null, context);;
            tripState.updateCurrentInstruction(instructionNotification);
            if (listener != null) {
                listener.tripTerminatedByTimeout();
                stopNavigation(false);
            }
        }
    }

    @Override
    public void enableBackgroundLocationUpdates(boolean enable) {
        if(listener != null)
            listener.enableBackgroundLocationUpdates(enable);
    }

    /**
     * The current instruction must be set, or encode is called on null.
     */
    private String getInstructionObjectString() {
        JSONObject obj = new JSONObject();

        tripState.getState().getCurrentInstruction().encode(obj);
        return obj.toString();
    }

    /*
     *In case of navigation started after create or has a listener removed
     * ,register again the listener to the new activity(DAL)
     * */
    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    public Route_DTO getTripRoute() {
        return tripState.getRoute();
    }

    /**
     * Builds a new Place_DTO on each call from the route's origin and from-coordinate; getToPlace
     * does the same for the destination.
     */
    public belnolor.belnolor.routes.dto.Place_DTO getFromPlace() {
        return new belnolor.belnolor.routes.dto.Place_DTO(tripState.getRoute().getOrigin(), "", tripState.getRoute().getFrom(), null, new ArrayList<>());
    }

    public belnolor.belnolor.routes.dto.Place_DTO getToPlace() {
        return new belnolor.belnolor.routes.dto.Place_DTO(tripState.getRoute().getDestination(), "", tripState.getRoute().getTo(), null, new ArrayList<>());
    }

    /**
     * Returns a copy of the legs after the current one. For example, with 4 legs and current leg 1
     * it returns legs 2 and 3; at leg 3 it returns subList(4, 4), which is empty.
     */
    public List<RouteLeg_DTO> getRemainingLegs() {
        TripState_DTO tripState = this.tripState.getState();
        Route_DTO route = this.tripState.getRoute();

        if (tripState != null && route != null) {
            if (tripState.getLeg() < route.getLegs().size()) {
                return new ArrayList<>(route.getLegs().subList(tripState.getLeg() + 1, route.getLegs().size()));
            }
            else return new ArrayList<>();
        }
        return new ArrayList<>();
    }

    /**
     * Returns a copy of the steps after the current step. The step index must be at most size - 1,
     * or subList throws.
     */
    public List<RouteStep_DTO> getRemainingStepsInCurrentLeg() {
        RouteLeg_DTO currentLeg = getCurrentLeg();
        if (currentLeg != null) {
            List<RouteStep_DTO> steps = currentLeg.getSteps();

            TripState_DTO tripState = this.tripState.getState();
            return new ArrayList<>(steps.subList(tripState.getStep() + 1, steps.size()));
        }
        return new ArrayList<>();
    }

    public List<RouteStop_DTO> getRemainingStopsInLeg() {
        return tripState.getRemainingStopsInLeg();
    }

    public double remainingDuration() {
        return tripState.remainingDuration();
    }

    public boolean remainingDurationInRealtime(){
        return tripState.remainingDurationInRealtime();
    }

    public double remainingDistanceCurrentLeg(){
        return tripState.remainingDistanceCurrentLeg();
    }

    public double remainingDurationCurrentLeg() {
        return tripState.remainingDurationCurrentLeg();
    }

    public RouteLeg_DTO getCurrentLeg() {
        return tripState.getCurrentLeg();
    }

    public RouteStop_DTO getNextStop() {
        return tripState.getNextStop();
    }

    /**
     * Returns -1 for a walking leg without transit details. The current leg must be non-null.
     */
    public int getLastStop(){
        if(getCurrentLeg().getRecommendedTransitDetails() == null &&
                getCurrentLeg().getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
            return -1;
        else
            return tripState.getState().getLastStop();
    }

    public TripState_DTO getTripStateDto(){
        return tripState.getState();
    }

    public void userOpenedGate(int leg) {
        tripState.userOpenedGate(leg);
    }

    /**
     * Returns true only on a non-walking leg with transit details, when either the user is not yet
     * on board and the departure stop has a gate, or the last stop index is at least numStops - 1
     * and the arrival stop has a gate. For example, with numStops 5 and lastStop 4, the arrival
     * gate decides.
     */
    public boolean currentStateForNeedsToOpenGate(){
        RouteTransitDetails_DTO recommendedTransitDetails = null;
        if (getCurrentLeg() != null)
            recommendedTransitDetails = getCurrentLeg().getRecommendedTransitDetails();
        if (recommendedTransitDetails != null && getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            TripState_DTO tripStateDto = getTripStateDto();

            Log.d(TAG, "currentStateForNeedsToOpenGate: " +
                    "onBoard:" + tripStateDto.isOnBoard() +
            " departure has gate: " + recommendedTransitDetails.getDepartureStop().isHasGate() +
            " || \nIs Last stop? " + ((tripStateDto.getLastStop() + (tripStateDto.isLeftStation() ? 1 : 0)) >= recommendedTransitDetails.getNumStops() - 1) +
            " arrival has gate: " + recommendedTransitDetails.getArrivalStop().isHasGate());

            if((!tripStateDto.isOnBoard() && recommendedTransitDetails.getDepartureStop().isHasGate()) ||
                    (tripStateDto.getLastStop() >= (recommendedTransitDetails.getNumStops() - 1) && recommendedTransitDetails.getArrivalStop().isHasGate())
            )
                return true;
        }
        return false;
    }

    /**
     * Overwrites any heading the sample already had; it is -1 until the compass reports.
     */
    public void updateOrientationAngles(MyLocation location){
        location.setHeading(smoothedDegreesHeading);
    }

    @Override
    public void onNewDegreesToNorth(float newDegrees) {
        // The raw heading is kept separately; only the smoothed value reaches samples.
        degreesHeading = newDegrees;
    }

    @Override
    public void onNewSmoothedDegreesToNorth(float newDegrees) {
        smoothedDegreesHeading = newDegrees;
    }

    @Override
    public void onCompassStarted() {

    }

    @Override
    public void onCompassStopped() {

    }

    @Override
    public void onNoSensors() {

    }
}

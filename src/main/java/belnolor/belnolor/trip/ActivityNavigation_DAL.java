/*
 * Follows a rider along a scheduled activity route by taking location broadcasts from a background
 * location service and compass headings, and feeding them to a Navigation_SM once the route, the
 * stop side and the travel direction are settled. Each sample enters through newLocation. With no
 * state machine yet it tries to detect the route. Once a route exists it first checks whether the
 * rider is really at the matching stop across the road, then votes on the direction, and only then
 * passes samples to the state machine, which calls back through the NavigationDAL methods. Trip
 * state is written to shared preferences when it is created and when it changes, and signed-in
 * users with a trip id get audit calls at start, at checkpoints and at the end.
 */
package belnolor.belnolor.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivityOption_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.Utils;

/**
 * Serves as the callback target of Navigation_SM and of the compass assistant, so the state
 * machine's events and the heading readings meet here with the listener that drives the screen.
 */
public class ActivityNavigation_DAL implements NavigationDAL, MyCompassAssistant.CompassAssistantListener {
    private String TAG = "ActivityNavigation_DAL";


    /**
     * Lets unregisterReceiver skip the call when the receiver is not registered, because
     * unregistering an unknown receiver throws.
     */
    private boolean isRegistered = false;

    /**
     * Holds -1 until the compass reports; only the smoothed value below is copied onto locations.
     */
    private float degreesHeading = -1;
    private float smoothedDegreesHeading = -1;

    private Context context;

    private BroadcastReceiver mServiceBroadcastReceiver;
    private Navigation_SM tripState;

    /**
     * Index into the activity option's routes; -1 means the route is still unknown, so samples go
     * to detectRoute.
     */
    private int selectedRoute = -1;
    private ScheduledActivity_DTO activity;
    private ScheduledActivityOption_DTO product;

    private MyCompassAssistant compassAssistant;

    private ActivityNavigationListener listener;

    /**
     * Tells product.toRoute to build the stop list reversed; it flips when a reversed direction is
     * detected and at each arrival on a non-circular route.
     */
    private boolean invertDirection = false;
    /**
     * True once the travel direction is settled; a circular route starts true because it has only
     * one direction to follow.
     */
    private boolean firstDirectionDetected = false;

    /**
     * Shared with the static running flag, so getInstance can hand back the navigation already in
     * progress.
     */
    private static ActivityNavigation_DAL instance;
    /**
     * While true, samples go to detectStopSide to decide whether the rider stands at the stop on
     * the other side of the road.
     */
    boolean hasAnotherStopNearby = false;

    /**
     * Raised while the trip is being closed or reset at the destination, so newLocation drops
     * samples during those changes.
     */
    private boolean ignoreSamples = false;

    /**
     * Consecutive votes from detectDirection; each vote clears the other counter, so 50 votes in a
     * row settle the direction.
     */
    private int shouldInvertDirectionCount = 0;
    private int shouldMantainDirectionCount = 0;

    /**
     * Baselines taken from the first useful sample in detectStopSide; 0 means no baseline has been
     * taken yet.
     */
    private double previousDistanceToSupposedNext = 0, previousDistanceToOtherSideNext = 0;
    /**
     * Counts samples that move away from the expected next stop and toward the stop after the
     * opposite one; at 50 the trip moves to the other side.
     */
    private int shouldJumpToStopOthersideCount = 0;

    private static boolean running = false;

    private int numberPassengers = 1;

    /**
     * Stamped on every sample that is not ignored.
     */
    private Date lastGpsUpdate = null;

    /**
     * Holds the last stop while no route is known; tripStateDto returns it until detectRoute
     * passes it to the new Navigation_SM.
     */
    private TripState_DTO tempState = new TripState_DTO();

    /**
     * Both fields are set by startMyLocationService to the Google or the Huawei variant, whichever
     * services the device has.
     */
    private Intent myLocationService;
    private PickPlaceFragment placeType;
    public static String ACTION_STOP_NAVIGATION = "stopNavigation";

    /**
     * Builds a new instance when none exists or the last one stopped; while one is running, the
     * arguments are ignored and the running instance is returned. The constructor calls start,
     * which sets running to true.
     */
    public static ActivityNavigation_DAL getInstance(ScheduledActivity_DTO activity, int selectedRoute, int lastStopIndex, boolean hasAnotherStopNearby, ActivityNavigationListener listener, Context context){
        if(instance == null || running == false){
            instance = new ActivityNavigation_DAL(activity, selectedRoute, lastStopIndex, hasAnotherStopNearby,listener, context);
        }
        return instance;
    }

    /**
     * With a known route, builds the state machine at the given stop and persists it. With
     * selectedRoute -1, it only keeps the stop in tempState until detectRoute finds the route. It
     * then starts the sensors either way.
     */
    public ActivityNavigation_DAL(ScheduledActivity_DTO activity, int selectedRoute, int lastStopIndex, boolean hasAnotherStopNearby, ActivityNavigationListener listener, Context context){
        this.context = context;
        this.activity = activity;
        this.product = activity.getOption();
        this.selectedRoute = selectedRoute;
        this.hasAnotherStopNearby = hasAnotherStopNearby;
        this.numberPassengers = activity.getFares().size();
        if (listener != null)
            this.listener = listener;

        if(selectedRoute != -1){
            this.firstDirectionDetected = activity.getOption().getRoutes().get(selectedRoute).isCircular();

            TripState_DTO state = new TripState_DTO();
            state.setLastStop(lastStopIndex);
            // When another stop is nearby the rider is treated as still at the station, so the
            // stop-side check can run first.
            state.setLeftStation(!this.hasAnotherStopNearby);

            Route_DTO route = this.product.toRoute(selectedRoute, invertDirection);

            this.tripState = new Navigation_SM(this, route, state, context);
            // Jumps are off, so the state machine advances stop by stop rather than snapping to
            // far points.
            tripState.setAllowJumps(false);
            // Both the activity and its state go to the LIVE_ACTIVITY_TRIP_STATE_KEY preferences,
            // so a live trip can be read back later.
            TripPersistence_DAL.saveLiveActivity(activity, selectedRoute, context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));
            TripPersistence_DAL.updateLiveActivityState(tripStateDto(), context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));

        }else{
            this.firstDirectionDetected = false;

            this.tempState = new TripState_DTO();
            this.tempState.setLastStop(lastStopIndex);
            this.tempState.setLeftStation(false);

        }

        this.start();
    }

    @Override
    public void validateTicket(Ticket_DTO ticket, RouteStop_DTO stop, Agency_DTO agency, boolean validated) {

    }

    @Override
    public void transportNotOnTime() {

    }

    @Override
    public void userNotOnTime() {

    }

    @Override
    public void onBoard(int idTrip) {

    }

    /**
     * Takes the next stop's name, or the current stop's when there is no next, or "" without a
     * state machine. It returns true only when that name is in the warn list and was not the last
     * station warned about. For example, with next stop "B" on the list and "A" warned last it
     * returns true; once "B" has been warned it returns false.
     */
    @Override
    public boolean shouldWarnGetOffAtNextStop() {
        String lastStop = "";
        if(tripState != null && tripState.getNextStop() != null)
            lastStop = tripState.getNextStop().getName();
        else if(tripState != null && tripState.getCurrentStop() != null)
            lastStop = tripState.getCurrentStop().getName();
        boolean shouldWarnGetOffAtNextStop = (tripState != null && tripState.getState().getShouldWarnGetOffAt().contains(lastStop));
        String lastNotified = "";
        if(tripState != null && tripState.getState().getWarnedApproachingStation() != null)
            lastNotified = tripState.getState().getWarnedApproachingStation();
        return  !lastNotified.equals(lastStop) && shouldWarnGetOffAtNextStop;
    }

    @Override
    public void storeTripState() {
        TripPersistence_DAL.updateLiveActivityState(tripStateDto(), context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));
    }

    public void setListener(ActivityNavigationListener listener){
        this.listener =  listener;
    }

    /**
     * Matches by stop name, so stops sharing a name share one setting.
     */
    public boolean notifyFromStop(Stop_DTO item) {
        return this.tripStateDto().getShouldWarnGetOffAt().contains(item.getName());
    }

    /**
     * Toggles by name: a name not on the list is added, otherwise its first occurrence is removed.
     * The list is then persisted. Before a route exists this edits tempState.
     */
    public void toggleNotification(RouteStop_DTO stop){
        int index = tripStateDto().getShouldWarnGetOffAt().indexOf(stop.getName());
        if(index == -1)
            tripStateDto().getShouldWarnGetOffAt().add(stop.getName());
        else
            tripStateDto().getShouldWarnGetOffAt().remove(index);
        TripPersistence_DAL.updateLiveActivityState(tripStateDto(), context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));
    }

    @Override
    public Route_DTO tripRoute() {
        if(tripState != null)
            return tripState.getRoute();
        return null;
    }

    @Override
    public TripState_DTO tripStateDto() {
        if(tripState != null)
            return tripState.getState();
        return tempState;
    }

    /**
     * Runs only while running is false. startBroadcast must come before registerReceiver because
     * it creates the receiver that registerReceiver registers. The state machine starts only if
     * the route was already known.
     */
    public void start(){
        if(!running) {
            running = true;
            startMyLocationService();
            startBroadcast();
            registerReceiver();
            this.compassAssistant = new MyCompassAssistant(context);
            compassAssistant.addListener(this);
            compassAssistant.start();

            if (tripState != null)
                tripState.start();
            if (FirebaseAuth.getInstance().getCurrentUser() != null && activity.getTripId() != -1)
                new TripAudit_WS().startTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), System.currentTimeMillis(), activity.getTripId(), context, null, true);
        }
    }

    /**
     * Stops first and then clears the saved activity trip from ACTIVITY_TRIP_PREFS.
     */
    public void cancelTrip() {
        this.stopNavigation(true);
        TripPersistence_DAL.removeActivityTrip(context.getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Clearing running makes the next getInstance call build a fresh instance.
     * listener.tripFinished is called only from the audit callbacks. onEndTrip also drops the
     * listener, and onError keeps it.
     */
    private void stopNavigation(boolean cancelled) {
        running = false;
        unregisterReceiver();
        compassAssistant.stop();
        if (tripState != null && tripState.endTripTimer != null)
            tripState.endTripTimer.cancel();

        // The stop broadcast is always sent. The last checkpoint and the audit end only happen
        // for a signed-in user with a trip id.
        context.sendBroadcast(new Intent(){{setAction(ACTION_STOP_NAVIGATION);}});
        if(FirebaseAuth.getInstance().getCurrentUser() != null && activity.getTripId() != -1) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Sends a final checkpoint for the current stop, which happens only while the
                // rider has not left the station.
                postPassedStop(false);
                new TripAudit_WS().endTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), activity.getTripId(), true, new TripAudit_WS.EndTripListener() {
                    @Override
                    public void onEndTrip(List<Credit_DTO> creditsDTO) {
                        if(listener != null)
                            listener.tripFinished();
                        listener = null;
                    }

                    @Override
                    public void onError() {
                        if(listener != null)
                            listener.tripFinished();
                    }
                }, context);
            }
        }

    }

    /**
     * Needs a state machine; call it only after the route is known.
     */
    public RouteStop_DTO nextStop(){
        return tripState.getNextStop();
    }

    public int lastStop(){
        return tripState.getState().getLastStop();
    }

    /**
     * Reads the agency from the first line agency of the first transit leg and sends a checkpoint
     * only for a known agency, a trip id and a stop with a non-empty identifier. A checkpoint goes
     * out while the rider is at a station, or always when shouldPostNext is true, which targets
     * the following stop if the station was left. For example, with lastStop 3 and leftStation
     * true, true posts stop 4 and false posts nothing.
     */
    private void postPassedStop(boolean shouldPostNext) {
        if (tripRoute() == null)
            return;
        List<RouteStop_DTO> usedStops = tripRoute().getTransitLegs().get(0).getRecommendedTransitDetails().getUsedStops();
        if (usedStops != null && usedStops.size() > 0) {
            int agencyId = (tripRoute() != null && tripRoute().getTransitLegs().size() >0 && tripRoute().getTransitLegs().get(0).getRecommendedTransitDetails() != null
                    && tripRoute().getTransitLegs().get(0).getRecommendedTransitDetails().getLine().getAgencies().size() > 0) ? (tripRoute().getTransitLegs().get(0).getRecommendedTransitDetails().getLine()).getAgencies().get(0).getId() : -1;
            if (agencyId != -1) {
                int idTrip = activity.getTripId();
                if (idTrip != -1) {
                    boolean checkpoint = !tripStateDto().isLeftStation() || shouldPostNext;
                    int lastStop = tripStateDto().getLastStop();
                    if(shouldPostNext)
                        lastStop = tripStateDto().getLastStop() + (tripStateDto().isLeftStation() ? 1 : 0);
                    if (checkpoint) {
                        // Skips a checkpoint past the end of the stop list, which shouldPostNext
                        // can reach at the last stop.
                        if (lastStop < usedStops.size()) {
                            String idStop = usedStops.get(lastStop).getIdentifier();

                            if(idStop != null && !idStop.equals("")){
                                new TripAudit_WS().userCheckpoint(idTrip, idStop, agencyId, context);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void passedStop() {
        postPassedStop(false);

        if(listener != null && tripState != null) {
            int indexStop = tripState.getState().isLeftStation() ? Math.min(tripState.getRoute().getLegs().get(0).getRecommendedTransitDetails().getUsedStops().size() - 1, tripState.getState().getLastStop() + 1) : tripState.getState().getLastStop();
            listener.showStopInfo(indexStop);
        }
    }

    @Override
    public void finishedStep(int step, int leg) {

    }

    @Override
    public void warnGetOffAtNext() {
        Log.d(TAG, "warnGetOffAtNext: GET OFF AT NEXT");
        // Sets the state machine's current instruction to the get-off notice before telling the
        // listener.
        InstructionNotification warnNotif = NavigationNotification.GET_OFF_AT_NEXT_STOP.toInstructionNotification(null, context);
        tripState.updateCurrentInstruction(warnNotif);
        if(listener != null)
            listener.getOffAtNext();
    }

    /**
     * Closes the trip only after the direction is settled, with no other-side stop pending and
     * with a state machine, so it does not end during detection. Samples stay ignored because the
     * trip is being torn down.
     */
    @Override
    public void illegalState(MyLocation myLocation) {
        if(firstDirectionDetected && !hasAnotherStopNearby && tripState != null){

            ignoreSamples = true;

            tripEndedNotification();
            if(listener != null)
                listener.closeTrip();
            TripPersistence_DAL.removeActivityTrip(context.getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE));
            stopNavigation(true);

        }
    }

    private void tripEndedNotification() {
        if(listener != null)
            listener.tripEndedNotification();
    }

    /**
     * Resets to the first stop at the station and clears transit step data. On a non-circular
     * route it flips the direction and rebuilds the route, and it must also pass the new legs to
     * the location state machine, or samples would be matched against the old order. A circular
     * route simply shows stop 0.
     */
    @Override
    public void arrivedAtDestination(boolean trip) {
        ignoreSamples = true;
        if(tripState != null) {

            tripState.getState().setLastStop(0);
            tripState.getState().setLeftStation(false);
            tripState.getState().setLeg(0);
            tripState.getState().cleanTransitStepData();

            if (!activity.getOption().getRoutes().get(selectedRoute).isCircular()) {
                this.invertDirection = !this.invertDirection;
                tripState.setRoute(product.toRoute(selectedRoute, this.invertDirection));
                tripState.getLocationSM().setLegs(tripState.getRoute().getLegs());
                if(listener != null)
                    listener.transportDirectionDetected();
            } else {
                if(listener != null)
                    listener.showStopInfo(0);
            }

            ignoreSamples = false;
        }
    }

    @Override
    public void enableBackgroundLocationUpdates(boolean val) {
        if(listener != null)
            listener.enableBackgroundLocationUpdates(val);
    }

    @Override
    public void onCompassStopped() {

    }

    @Override
    public void onCompassStarted() {

    }

    @Override
    public void onNoSensors() {

    }

    /**
     * Copies the smoothed heading, which is -1 until the compass has reported.
     */
    public void updateOrientationAngles(MyLocation myLocation) {
        myLocation.setHeading(smoothedDegreesHeading);
    }

    @Override
    public void onNewDegreesToNorth(float newDegrees) {
        degreesHeading = newDegrees;
    }

    @Override
    public void onNewSmoothedDegreesToNorth(float smoothedValue) {
        smoothedDegreesHeading = smoothedValue;
    }

    /**
     * Creates the receiver for location updates broadcast by the location service
     */
    private void startBroadcast() {
        // Handles the location action only when Google Play services or Huawei Mobile Services
        // report success; both branches do the same. This only creates the receiver, and
        // registerReceiver registers it.
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)  == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    }
                } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    }
                }
            }
        };
    }

    /**
     * The dispatch order sets the detection phases. Without a state machine it runs route
     * detection. With another stop nearby it runs the side check. With no direction yet it runs
     * direction voting. Otherwise the sample goes to the state machine. The listener receives
     * every sample that is not ignored, in each phase.
     */
    private void newLocation(Intent intent, Context context) {
        if(ignoreSamples){
            Log.d(TAG, "ignoring samples");
            return;
        }
        MyLocation myLocation;
        myLocation = Utils.parseIntentLocation(intent, context);
        Log.d(TAG, "Lat: " + myLocation.getLatitude() + " Lon: " + myLocation.getLongitude() + " Acc: " + myLocation.getAccuracy() + " Speed: " + myLocation.getSpeed());

        updateOrientationAngles(myLocation);

        lastGpsUpdate = new Date();
        if(tripState != null) {
            if(!hasAnotherStopNearby) {
                if (!firstDirectionDetected)
                    detectDirection(myLocation);
                else
                    tripState.locationUpdate(myLocation);
            }else
                detectStopSide(myLocation);
        }else
            detectRoute(myLocation);
        if(listener != null)
            listener.locationUpdate(myLocation);
    }

    /**
     * Matches the sample against each route, built in its forward direction, searching leg 0 from
     * step 0 with a 2000000 limit. It records the distance and step, or -1 for both when nothing
     * matches.
     */
    private void detectRoute(MyLocation myLocation) {
        List<Double> distances = new ArrayList<>();
        List<Integer> steps = new ArrayList<>();
        for(int p = 0; p < activity.getOption().getRoutes().size(); p++){
            UserLocation_SM locationSM = new UserLocation_SM();
            locationSM.setLegs(activity.getOption().toRoute(p, false).getLegs());
            locationSM.newLocation(myLocation);

            JumpState_DTO jumpState = locationSM.closestPointOnLeg(0, 0, 2000000, false);
            if(jumpState != null){
                distances.add(jumpState.distanceToClosestPointOnLine());
                steps.add(jumpState.getStep());
            }else {
                distances.add(-1.0);
                steps.add(-1);
            }
        }

        // A route is only selected when exactly one route is close enough
        int p = 0;
        int candidateRoute = -1;
        double minDist = -1;
        int candidates = 0;
        for(Double d : distances){
            if(d < 50.0 && d >= 0){
                if(minDist == -1 || d < minDist){
                    candidateRoute = p;
                    minDist = d;
                }
                candidates++;
            }
            p++;
        }
        if(candidateRoute != -1 && candidates == 1) {
            this.firstDirectionDetected = activity.getOption().getRoutes().get(candidateRoute).isCircular();
            this.selectedRoute = candidateRoute;

            // The matched step becomes the last stop and the rider counts as having left it, so
            // the state machine expects the next stop.
            tempState.setLastStop(steps.get(candidateRoute));
            tempState.setLeftStation(true);
            Route_DTO route = product.toRoute(selectedRoute, false);
            this.tripState = new Navigation_SM(this, route, tempState, context);
            tripState.setAllowJumps(false);

            TripPersistence_DAL.saveLiveActivity(activity, selectedRoute, context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));
            TripPersistence_DAL.updateLiveActivityState(tripStateDto(), context.getSharedPreferences(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_STATE_KEY, Context.MODE_PRIVATE));

            if(listener != null)
                listener.routeDetected();
        }
    }

    /**
     * Among stops after the current one, picks the one nearest the current stop; because of <=, a
     * tie goes to the later index. nextStop needs lastStop + 1 to be inside the list. The first
     * sample only records baseline distances to the expected next stop and to the stop after the
     * opposite one. Later samples are compared with those baselines, which are not updated.
     */
    private void detectStopSide(MyLocation myLocation) {
        UserLocation_SM locationSM = new UserLocation_SM();
        locationSM.setLegs(tripState.getRoute().getLegs());
        locationSM.newLocation(myLocation);

        List<RouteStop_DTO> stops = tripRoute().getLegs().get(0).getRecommendedTransitDetails().getUsedStops();
        RouteStop_DTO currentStop = stops.get(tripStateDto().getLastStop());
        RouteStop_DTO nextStop = stops.get(tripStateDto().getLastStop() + 1);
        int minStepIndex = tripState.getState().getLastStop();
        double minDistance = -1, d1, d2;
        // Find the later stop closest to the current one (the stop on the other side of the road)
        for(int index = tripState.getState().getLastStop() + 1; index < stops.size(); index++){
            if(Utils.parseLatLngToLocation(stops.get(index).getLocation()).distanceTo(Utils.parseLatLngToLocation(currentStop.getLocation())) <= minDistance || minDistance == -1) {
                minDistance = Utils.parseLatLngToLocation(stops.get(index).getLocation()).distanceTo(Utils.parseLatLngToLocation(currentStop.getLocation()));
                minStepIndex = index;
            }
        }
        if(minStepIndex != tripState.getState().getLastStop() && minStepIndex + 1 < stops.size()) {
            if(previousDistanceToSupposedNext == 0){
                previousDistanceToSupposedNext = myLocation.distanceTo(Utils.parseLatLngToLocation(nextStop.getLocation()));
                previousDistanceToOtherSideNext = myLocation.distanceTo(Utils.parseLatLngToLocation(stops.get(minStepIndex+1).getLocation()));
                return;
            }
            d1 = myLocation.distanceTo(Utils.parseLatLngToLocation(nextStop.getLocation()));
            d2 = myLocation.distanceTo(Utils.parseLatLngToLocation(stops.get(minStepIndex+1).getLocation()));
            // A vote counts only when the rider moved away from the expected next stop and came
            // more than 20 closer to the other side's next stop. A move more than 20 closer to the
            // expected next stop clears the count.
            if(d1 > previousDistanceToSupposedNext && d2 < previousDistanceToOtherSideNext){
                if(previousDistanceToOtherSideNext - d2 > 20.0)
                    this.shouldJumpToStopOthersideCount++;
            }else{
                if(previousDistanceToSupposedNext - d1 > 20.0)
                    this.shouldJumpToStopOthersideCount = 0;
            }
        }

        // After 50 votes, the side check ends and the last stop is set from a closest-point search
        // that starts at the stop before the opposite one. If that search fails, the stop before
        // the opposite one is used. The opposite stop is shown as the upcoming one.
        if(this.shouldJumpToStopOthersideCount >= 50) {
            this.hasAnotherStopNearby = false;
            JumpState_DTO jumpState =  locationSM.closestPointOnLeg(0, minStepIndex - 1, minDistance, false);
            int step = -1;
            if(jumpState != null)
                step = jumpState.getStep();
            if (step != -1)
                tripState.getState().setLastStop(step);
            else
                tripState.getState().setLastStop(minStepIndex -1);
            tripState.getState().setLeftStation(true);
            tripState.getState().cleanTransitStepData();
            if (listener != null) {
                listener.showStopInfo(minStepIndex);
            }
        }
    }

    /**
     * Matches the sample against the current route with a fresh state, using the distance from the
     * sample to the current stop as the tolerance. Only a FOLLOWING result casts a vote.
     */
    private void detectDirection(MyLocation myLocation) {
        UserLocation_SM locationSM = new UserLocation_SM();
        locationSM.setLegs(this.tripState.getRoute().getLegs());
        locationSM.newLocation(myLocation);
        RouteStop_DTO stop = tripRoute().getLegs().get(0).getRecommendedTransitDetails().getUsedStops().get(tripStateDto().getLastStop());
        double accuracy = -1;
        if(stop != null && stop.getLocation() != null){
            accuracy = myLocation.distanceTo(Utils.parseLatLngToLocation(stop.getLocation()));
        }
        UserTripStatus jumpStatus = locationSM.jumpToNearestWaypoint(new TripState_DTO(), accuracy,false);

        switch (jumpStatus.getStatus()){
            case FOLLOWING:
                TripState_DTO state = jumpStatus.getState();

                // A matched stop earlier than the stored one means the rider is moving against the
                // built order.
                if (tripState != null && (state.getLastStop() ) < tripState.getState().getLastStop()) {
                    shouldMantainDirectionCount = 0;
                    shouldInvertDirectionCount++;
                } else {
                    shouldInvertDirectionCount = 0;
                    shouldMantainDirectionCount++;
                }
                if (shouldInvertDirectionCount >= 50){
                    this.firstDirectionDetected = true;
                    if(tripState != null) {
                        // Mirrors the matched stop onto the reversed list and keeps the rider
                        // between stops. For example, with 12 stops and match 3, 12 - 3 - 2 gives
                        // 7, and a negative result is floored at 0. This runs before the route is
                        // rebuilt inverted, and the new legs are passed to the location state
                        // machine.
                        tripState.getState().setLastStop(Math.max((tripState.getRoute().getLegs().get(tripState.getState().getLeg())).getRecommendedTransitDetails().getUsedStops().size() - (state.getLastStop()) - 2, 0));
                        tripState.getState().cleanTransitStepData();
                        tripState.getState().setLeftStation(true);
                    }
                    this.invertDirection = !invertDirection;


                    if(tripState != null) {
                        tripState.setRoute(product.toRoute(selectedRoute, this.invertDirection));
                        tripState.getLocationSM().setLegs(tripState.getRoute().getLegs());
                    }
                    storeTripState();

                    if (listener != null) {
                        listener.transportDirectionDetected();
                    }
                }
                // Once the direction is kept, this sample and all later ones go to the state
                // machine.
                if (shouldMantainDirectionCount >= 50){
                    this.firstDirectionDetected = true;
                    tripState.locationUpdate(myLocation);
                }
                break;
        }
    }

    /**
     * Picks the place helper and service class for Google Play services first, and Huawei only
     * when Google's are not available.
     */
    private void startMyLocationService() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)  == ConnectionResult.SUCCESS) {
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(context, MyLocationService.class);
        } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(context, MyLocationServiceHuawei.class);
        }
        placeType.startLocationService(myLocationService, null, context, "1000", "1000", false);
    }

    /**
     * Must follow startBroadcast, since it registers the receiver that startBroadcast creates.
     */
    public void registerReceiver(){
        isRegistered = true;
        Utils.compatRegisterReceiver(context, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Only acts when registered. An IllegalArgumentException from unregistering is caught and
     * printed, and the compass is stopped here as well.
     */
    public void unregisterReceiver(){
        if(isRegistered) {
            isRegistered = false;
            try {
                context.unregisterReceiver(mServiceBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            compassAssistant.stop();
        }
    }

    private IntentFilter getServiceIntentFilter(){
        // Matches the action that onReceive checks, so only new-location broadcasts reach
        // newLocation.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action-new-location");
        return filter;
    }
    public int getSelectedRoute() {
        return selectedRoute;
    }

    public boolean isInvertDirection() {
        return invertDirection;
    }

    public static boolean isRunning() {
        return running;
    }

    public boolean isFirstDirectionDetected() {
        return this.firstDirectionDetected;
    }

    public boolean isIgnoreSamples() {
        return this.ignoreSamples;
    }

    /**
     * Maps a stop index on the trip route, which may be inverted, to its position in the product
     * route's stop list by comparing names. It returns the first match or -1, and index must lie
     * within the trip route's first transit leg stops.
     */
    public int getStopNameIndex(int index) {
        for (int i = 0; i < product.getRoutes().get(selectedRoute).getUsedStops().size(); i++){
            ActivityStop_DTO stopProduct = product.getRoutes().get(selectedRoute).getUsedStops().get(i);
            if(tripRoute().getTransitLegs().get(0).getRecommendedTransitDetails().getUsedStops().get(index).getName().equals(stopProduct.getName())){
                return i;
            }
        }
        return -1;
    }
}

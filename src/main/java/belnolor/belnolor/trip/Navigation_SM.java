/*
 * Tracks a user's progress along a route of walking and transit legs, turning each GPS fix into a
 * leg, step and stop position held in a TripState_DTO. locationUpdate sends a fix to the
 * poor-accuracy, walking or transit handler. These handlers measure distances to steps and stops,
 * then either move the state directly or ask UserLocation_SM for the nearest waypoint; updateState
 * filters that proposal before finishedStep, notifyChangedStep and notifyPassedStop advance the
 * indices and report to the NavigationDAL listener. Gate openings and ticket validations decide,
 * through shouldAllowLegChange, whether a leg may change, and checkShouldCloseTrip keeps re-arming
 * a CountDownTimer until the trip can be declared ended. Remaining distance and duration come from
 * polylines, stop timestamps and schedules, and route and state are saved to shared preferences
 * through TripPersistence_DAL.
 */
package belnolor.belnolor.trip;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStep_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * Holds one route and its live trip state. The state object is changed in place by most handlers
 * but replaced outright by updateState, updateCurrentLeg and setState, so code that keeps a
 * reference from getState can end up holding an object this instance no longer updates.
 */
public class Navigation_SM {
    /**
     * Combined with a leg index by resumeNotificationIdForLeg to build one notification id per
     * leg.
     */
    public static String resumeNotificationIdPrefix = "BelnolorOngoingTripNavigationReminder";
    /**
     * Re-armed by every checkShouldCloseTrip call that decides the trip is still open; each call
     * cancels the pending timer first, so this instance keeps at most one timer running.
     */
    public CountDownTimer endTripTimer;
    /**
     * Current position in the route: leg index, step index for walking legs, lastStop index and
     * leftStation flag for transit legs, plus the counters and timestamps the handlers use to
     * decide arrivals and departures.
     */
    private TripState_DTO state;
    private Route_DTO route;
    /**
     * Gets the route's leg list in the constructor; updateCurrentLeg writes the replacement leg
     * into both this list and the route so that jump searches use the same geometry.
     */
    private UserLocation_SM locationSM = new UserLocation_SM();
    /**
     * Listener and persistence callback; it may be null, and every call on it is guarded.
     */
    private NavigationDAL ds;
    private Context context;
    /**
     * When false, jump searches are told to stay restricted, transit thresholds are derived from
     * the spacing between stops, and updateState accepts a proposed stop only after extra distance
     * checks.
     */
    private boolean allowJumps = true;
    /**
     * Leg index at which the trip was last declared ended, or -1. While it equals the current leg,
     * checkShouldCloseTrip keeps re-arming its timer, so arrivedAtDestination(true) is reported
     * once per leg.
     */
    private int consideredTripEnded = -1;

    private boolean lastActivityWasAutomotive = false;

    /**
     * Distance user must walk, away from the route path,
     * to consider himself to be outside the route and
     * ignore the state changes
     */
    private static double kIgnoreStateWalkingDistance = 2000.0;
    private String TAG = "Navigation_SM";
    /**
     * Time of the last fix that was processed. It throttles poor-accuracy fixes, and since good
     * fixes set it too, a poor fix arriving within a minute of any processed fix is dropped.
     */
    private Date lastGpsUpdate;

    /**
     * Expects a non-null route whose leg list is already filled in. When state is null, or its leg
     * index is already past the last leg, the distance fields are left untouched.
     */
    public Navigation_SM(NavigationDAL ds, Route_DTO route, TripState_DTO state, Context c) {
        this.state = state;
        this.route = route;
        this.ds = ds;
        this.context = c;
        // Shares the route's own list object with the location state machine, so later edits
        // through either reference are seen by both.
        this.locationSM.setLegs(this.route.getLegs());

        // Seeds the current, previous and remaining distances with the whole leg distance, so the
        // first fix compares against a full-leg baseline instead of zero.
        if (state != null && state.getLeg() < this.route.getLegs().size()) {
            state.setDistanceToStep(this.route.getLegs().get(state.getLeg()).getDistance());
            state.setPrevDistToStep(this.route.getLegs().get(state.getLeg()).getDistance());
            state.setRemainingDistanceInLeg(this.route.getLegs().get(state.getLeg()).getDistance());
        }
    }

    /**
     * Speed threshold compared with Location.getSpeed, which Android reports in metres per second;
     * 5 m/s is 18 km/h whatever the vehicle type, and only faster fixes are tested for leaving a
     * stop.
     */
    public static double getLeaveStationMinimumSpeed(RouteVehicle_DTO.VehicleType vehicleType) {

        return 5;
    }

    /**
     * Distance in metres from the departure stop (lastStop 0) that a fast-moving user must pass
     * before the stop counts as left: 250 for trains, 50 for buses, 120 for anything else. It
     * overrides the intermediate-stop threshold even when jumps are disabled.
     */
    public static double leaveDepartureStationMinDistance(RouteVehicle_DTO.VehicleType vehicleType) {
        if (vehicleType == RouteVehicle_DTO.VehicleType.TRAIN) {
            return 250.0f;
        }
        if (vehicleType == RouteVehicle_DTO.VehicleType.BUS) {
            return 50.0f;
        }
        return 120.0f;
    }

    /**
     * Leaving threshold for intermediate stops: 100 m for trains, 30 m for buses, 50 m otherwise.
     * With jumps disabled it is replaced by half the gap to the next stop.
     */
    public static double getLeaveStationMinDistance(RouteVehicle_DTO.VehicleType vehicleType) {
        if (vehicleType == RouteVehicle_DTO.VehicleType.TRAIN) {
            return 100f;
        }
        if (vehicleType == RouteVehicle_DTO.VehicleType.BUS) {
            return 30f;
        }
        return 50f;
    }

    /**
     * Distance from the current stop beyond which a slow or stationary fix triggers a
     * nearest-waypoint search (400 m train, 70 m bus, 160 m otherwise). shouldAllowLegChange and
     * updateState reuse it to decide whether the user is away from a stop.
     */
    public static double getLeaveStationJumpMinDistance(RouteVehicle_DTO.VehicleType vehicleType) {
        if (vehicleType == RouteVehicle_DTO.VehicleType.TRAIN) {
            return 400f;
        }
        if (vehicleType == RouteVehicle_DTO.VehicleType.BUS) {
            return 70f;
        }
        return 160f;
    }

    /**
     * Arrival radius around the next stop: 230 m for trains and 80 m for everything else. The
     * transit handler warns about getting off at 1.5 times this, for example 120 m for a bus, and
     * confirms arrival inside it.
     */
    public static double getArriveStationMinDistance(RouteVehicle_DTO.VehicleType vehicleType) {
        if (vehicleType == RouteVehicle_DTO.VehicleType.TRAIN) {
            return 230.0f;
        }
        return 80f;
    }

    /**
     * For leg 3 this yields the prefix followed by ".3".
     */
    static String resumeNotificationIdForLeg(int leg) {
        return resumeNotificationIdPrefix + "." + leg;
    }

    /**
     * Decide if the trip was finished or not
     */
    public boolean checkShouldCloseTrip() {
        // Cancels any earlier timer before deciding, so that the branch that keeps the trip open
        // can install exactly one new timer.
        if (endTripTimer != null) {
            endTripTimer.cancel();
        }
        // Element 0 is the departure and element 1 the arrival of the selected details; travelTime
        // is their difference in whole seconds.
        RouteDate_DTO[] tripDate = route.departureAndArrivalTimeForSelectedDetails();
        long travelTime =
                TimeUnit.SECONDS.convert(
                        tripDate[1].getCalendar().getTimeInMillis() - tripDate[0].getCalendar().getTimeInMillis(),
                        TimeUnit.MILLISECONDS
                );

        long arrivedAt = tripDate[1].getCalendar().getTimeInMillis();
        long tripStartTimestamp = route.getStartTimestamp();

        if (tripStartTimestamp != -1) {
            // A late start pushes the expected arrival later. Example: planned 10:00 to 10:40
            // (2400 s) but started at 10:05 gives max(10:45, 10:40) = 10:45. An early start never
            // moves arrival earlier.
            arrivedAt = Math.max(tripStartTimestamp + (travelTime * 1000), arrivedAt);
        }

        // getRemainingStopsInLeg returns an empty list for legs without transit details, so only a
        // transit leg with stops still ahead blocks closing here.
        boolean thereStillSomeStops = getCurrentLeg() != null && getRemainingStopsInLeg().size() >= 1;

        // The trip stays open if arrival is still ahead, if it passed at most 30 minutes ago, if
        // this leg was already declared ended, if ticket and gate rules forbid a leg change, or if
        // stops remain. Example: arrivedAt 10:45 and now 11:10 is 25 minutes, so still open; at
        // 11:16 it is 31 minutes, and with the other conditions false the trip closes.
        if (System.currentTimeMillis() <= arrivedAt
                || TimeUnit.SECONDS.convert(Math.abs(System.currentTimeMillis() - arrivedAt), TimeUnit.MILLISECONDS) <= 30 * 60 ||
                this.consideredTripEnded == this.state.getLeg() ||
                !shouldAllowLegChange(this.state) || thereStillSomeStops) {
            // The timer waits until arrival but never less than 5000 ms. Once arrival has passed,
            // the trip is re-checked every 5 seconds until it closes. CountDownTimer posts through
            // a Handler, so this needs to run on a thread with a Looper.
            long millisToFinish = Math.max(arrivedAt - System.currentTimeMillis(), 5000);
            this.endTripTimer = new CountDownTimer(millisToFinish, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Re-runs the whole decision; a false result arms the next timer, which forms
                    // a polling loop that stops only when the method returns true.
                    checkShouldCloseTrip();

                }
            }.start();
            return false;
        } else {
            if (this.endTripTimer != null) {
                this.endTripTimer.cancel();
            }
            // Remembering the leg makes later calls on the same leg take the keep-open branch, so
            // the listener is not told about arrival twice.
            consideredTripEnded = this.state.getLeg();
            if (this.ds != null) {
                this.ds.arrivedAtDestination(true);
            }
            return true;
        }
    }

    /**
     * Method called to start the navigation
     */
    public void start() {
        // check trip was not already closed
        if (!checkShouldCloseTrip()) {

            // The state already points past the last leg, so finishedStep goes straight to
            // notifyChangedStep, which reports arrival.
            if (state.getLeg() >= route.getLegs().size()) {
                this.finishedStep();
                return;
            }
            // Stamps the leg start only once, so a restarted navigation keeps the original start
            // time.
            if (state.getCurrentLegStarted() == null) {
                state.setCurrentLegStarted(Calendar.getInstance().getTime());
            }

        }
    }

    /**
     * Update current leg in route steps
     *
     * @param newLeg
     */
    public void updateCurrentLeg(RouteLeg_DTO newLeg) {

        // The illegal-position data is read now because the state object is rebuilt further down
        // and would otherwise lose it.
        int oldLeg = this.state.getLeg();
        MyLocation illegalLocation = this.state.getUserIllegalLocation();
        int illegalLeg = this.state.getUserIllegalLeg();
        // update duration and distance
        route.setDuration(route.getDuration() - this.route.getLegs().get(oldLeg).getDuration());
        route.setWalkingDuration(route.getWalkingDuration() - this.route.getLegs().get(oldLeg).getDuration());
        route.setDistance(route.getDistance() - this.route.getLegs().get(oldLeg).getDistance());
        route.setWalkingDistance(route.getWalkingDistance() - this.route.getLegs().get(oldLeg).getDistance());

        // state.getLeg() equals oldLeg here, so the replacement lands on the same index in the
        // route and in the location state machine's list.
        this.route.getLegs().set(state.getLeg(), newLeg);
        this.locationSM.getLegs().set(state.getLeg(), newLeg);
        // Records the leg index in the location state machine's readjusted list.
        this.locationSM.getReadjustedLeg().add(oldLeg);
        // Replacing the first leg also moves the route's origin, which the ILLEGAL branch of
        // updateState measures against.
        if (state.getLeg() == 0) {
            this.route.setFrom(newLeg.getFrom());
        }
        // update duration and distance
        route.setDuration(route.getDuration() + this.route.getLegs().get(oldLeg).getDuration());
        route.setWalkingDuration(route.getWalkingDuration() + this.route.getLegs().get(oldLeg).getDuration());
        route.setDistance(route.getDistance() + this.route.getLegs().get(oldLeg).getDistance());
        route.setWalkingDistance(route.getWalkingDistance() + this.route.getLegs().get(oldLeg).getDistance());

        // The route is saved before the new state so that a stored state never refers to a leg
        // that was not saved.
        TripPersistence_DAL.saveLiveTrip(
                this.route,
                this.context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));
        // A fresh state resets step, stop and counters to TripState_DTO defaults. Only the leg
        // index, the illegal-position data and the new leg's full distance survive, and the
        // illegal warning flag is cleared so a new warning can be raised on the replacement leg.
        this.state = new TripState_DTO();
        this.state.setLeg(oldLeg);
        this.state.setUserIllegalLocation(illegalLocation);
        this.state.setUserIllegalLeg(illegalLeg);
        this.state.setRemainingDistanceInLeg(newLeg.getDistance());
        this.state.setWarnedUserIllegal(false);

        TripPersistence_DAL.updateLiveTripState(
                this.state,
                this.context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));

    }

    /**
     * List of stops user should visit in order to finish current leg
     *
     * @return
     */
    public List<RouteStop_DTO> getRemainingStopsInLeg() {

        // Requires state.getLeg() to be a valid index. Legs without transit details have no stops,
        // so the result is empty.
        if (route.getLegs().get(state.getLeg()).getRecommendedTransitDetails() == null) {
            return new ArrayList<>();
        }
        // With no intermediate stops, only departure and arrival are known: both are pending while
        // waiting at lastStop 0; only arrival is pending once the station is left; nothing is
        // pending after lastStop moves past 0.
        if (route.getLegs().get(state.getLeg()).getRecommendedTransitDetails().getUsedStops().isEmpty()) {
            if (state.getLastStop() == 0 && state.isLeftStation()) {
                return new ArrayList<RouteStop_DTO>() {{
                    add(route.getLegs().get(state.getLeg()).getRecommendedTransitDetails().getArrivalStop());
                }};
            } else if (state.getLastStop() > 0) {
                return new ArrayList<>();
            } else {
                return new ArrayList<RouteStop_DTO>() {{
                    add(route.getLegs().get(state.getLeg()).getRecommendedTransitDetails().getDepartureStop());
                    add(route.getLegs().get(state.getLeg()).getRecommendedTransitDetails().getArrivalStop());
                }};
            }
        } else {
            // With n used stops, the leg is complete once lastStop reaches index n - 1.
            if (state.getLastStop() >= route
                    .getLegs()
                    .get(state.getLeg())
                    .getRecommendedTransitDetails()
                    .getUsedStops()
                    .size() - 1) {
                return new ArrayList<>();
            }
            // After leaving, the stop just left is excluded; while still at it, it is included.
            // Example: 5 used stops, lastStop 1: left gives indices 2 to 4 (3 stops), not left
            // gives indices 1 to 4 (4 stops). The sublist is copied into a new ArrayList, so
            // callers do not edit the route's own list.
            if (state.isLeftStation()) {
                return new ArrayList<>(route
                        .getLegs()
                        .get(state.getLeg())
                        .getRecommendedTransitDetails()
                        .getUsedStops()
                        .subList(state.getLastStop() + 1, route
                                .getLegs()
                                .get(state.getLeg())
                                .getRecommendedTransitDetails()
                                .getUsedStops()
                                .size()));
            } else {
                return new ArrayList<>(route
                        .getLegs()
                        .get(state.getLeg())
                        .getRecommendedTransitDetails()
                        .getUsedStops()
                        .subList(state.getLastStop(), route
                                .getLegs()
                                .get(state.getLeg())
                                .getRecommendedTransitDetails()
                                .getUsedStops()
                                .size()));
            }
        }
    }

    /**
     * Get remaining distance
     * for current leg, if is a transit step, or complete step if is a walking step
     */
    public double remainingDistanceCurrentLeg() {
        // Result is in metres; with no current leg it is 0.
        RouteLeg_DTO leg = getCurrentLeg();
        if (leg != null) {
            // Transit leg: the distance left is measured along the leg polyline from the user's
            // projected point rather than in a straight line.
            if (leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                double remainingDistance = 0.0;
                Log.d(TAG, "RemainingDistanceCurrentLeg: " + System.currentTimeMillis() + " search");
                // Log lines around the search bracket its timing in milliseconds.
                JumpState_DTO jumpState = locationSM.closestPointOnCurrentLeg(this.state, false);
                if (jumpState != null) {
                    List<PickLatLng> decoded = route.getLegs().get(jumpState.getLeg()).getPolyline().getDecodedPolyline();
                    MyLocation prevLocation = jumpState.getClosestPointOnRouteLine();
                    int closestPointIndexOnCoordinates = jumpState.getClosestPointIndexOnCoordinates();
                    // Starts at the projected point and adds each remaining vertex hop. Example:
                    // projected onto segment index 8 of a 10-vertex line gives projected point to
                    // v8 plus v8 to v9.
                    for (int i = closestPointIndexOnCoordinates; i < decoded.size(); i++) {
                        MyLocation coord = Utils.parseLatLngToLocation(decoded.get(i));
                        remainingDistance += prevLocation.distanceTo(coord);
                        prevLocation = coord;
                    }
                    Log.d(TAG, "RemainingDistanceCurrentLeg: " + System.currentTimeMillis() + " done");
                } else {
                    // Without a projection, two straight lines are used instead: last location to
                    // the next stop, then next stop to the arrival stop. Intermediate stops in
                    // between are not counted, and the result stays 0 when there is no next stop
                    // or no last location.
                    Log.d(TAG, "remainingDistanceCurrentLeg: " + System.currentTimeMillis() + " not found");
                    // distance from the last known location to the next stop plus from the next stop to the arrival stop
                    MyLocation nextStopLocation = null;
                    if (getNextStop() != null) {
                        nextStopLocation = Utils.parseLatLngToLocation(getNextStop().getLocation());
                    }
                    if (nextStopLocation != null) {
                        MyLocation lastLocation = Utils.getLastLocation(this.context, false);
                        if (lastLocation != null) {
                            double dist1 = nextStopLocation.distanceTo(lastLocation) + nextStopLocation.distanceTo(Utils.parseLatLngToLocation(leg.getRecommendedTransitDetails().getArrivalStop().getLocation()));
                            remainingDistance += dist1;
                        }
                    }
                }
                return remainingDistance;
            } else {
                // Walking leg: the running figure in the state, kept up to date by
                // locationUpdateOnWalkingLeg, is used while the step index is valid; otherwise the
                // whole leg distance is returned.
                if (getCurrentStep() != null) {
                    return this.state.getRemainingDistanceInLeg();
                }
                return leg.getDistance();
            }
        }
        return 0.0;
    }

    /**
     * Get Transit details selected by the user, if it is on transit
     *
     * @param leg
     */
    private RouteTransitDetails_DTO transitDetailsCaught(RouteLeg_DTO leg) {
        // The user's chosen departure is consulted only when there is no last known location; with
        // a location, the recommended details are returned.
        MyLocation lastLocation = Utils.getLastLocation(this.context, false);
        if (lastLocation == null) {
            if (this.state.getUsingTransitDetails() != null) {
                int index = this.state.getUsingTransitDetails().getIndex();
                // No case ends with break. An out-of-range PREVIOUS index falls through to the
                // NEXT check with the same index, and then to the recommended details.
                switch (this.state.getUsingTransitDetails().getState()) {
                    case PREVIOUS:
                        if (leg.getPreviousTransitDetailsList() != null && index < leg.getPreviousTransitDetailsList().size()) {
                            return leg.getPreviousTransitDetailsList().get(index);
                        }
                    case NEXT:
                        if (leg.getNextAlternativeTrips() != null && index < leg.getNextAlternativeTrips().size()) {
                            return leg.getNextAlternativeTrips().get(index);
                        }
                    default:
                        return leg.getRecommendedTransitDetails();
                }
            }
        }
        return leg.getRecommendedTransitDetails();
    }

    /**
     * Get estimated remaining duration in seconds
     * for current leg, if is a transit step, or end to end duration of step if walking
     */
    public double remainingDurationCurrentLeg() {
        // Result is in seconds. Transit legs return early from the branches below; walking legs
        // fall through to a distance-proportional estimate.
        double remainingDuration = 0.0;
        RouteLeg_DTO leg = getCurrentLeg();

        if (leg != null) {
            if (leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {

                RouteTransitDetails_DTO transitDetails = leg.getRecommendedTransitDetails();
                // Per-stop times are available, so the estimate can follow the schedule stop by
                // stop.
                if (transitDetails != null && !leg.getRecommendedTransitDetails().getStopsTimes().isEmpty()) {
                    // if not on board yet, use the duration of the next connection
                    if (this.state.isOnBoard() == false) {
                        List<RouteTransitDetails_DTO> upComingConnections = leg.getNextDeparturesDetails();
                        if (upComingConnections != null) {
                            RouteTransitDetails_DTO firstConnection =
                                    upComingConnections.size() > 0 ? upComingConnections.get(0) : leg.getRecommendedTransitDetails();
                            return
                                    TimeUnit.SECONDS.convert(
                                            firstConnection.getArrivalTime().getCalendar().getTimeInMillis() -
                                                    firstConnection.getDepartureTime().getCalendar().getTimeInMillis(),
                                            TimeUnit.MILLISECONDS);
                        }
                    }

                    // Picks the first departure that is no more than 60 s in the past, so a train
                    // that left a moment ago still counts. When every departure is older than
                    // that, the last one is used.
                    RouteTransitDetails_DTO firstTrain = null;
                    for (int i = 0; i < leg.getTransitDetailsList().size(); i++) {
                        long departureTimeAdjusted = leg.getTransitDetailsList().get(i).getDepartureTime().getCalendar().getTimeInMillis() + (60 * 1000);
                        if (departureTimeAdjusted > System.currentTimeMillis()) {
                            firstTrain = leg.getTransitDetailsList().get(i);
                            break;
                        }
                    }
                    if (firstTrain == null) {
                        firstTrain = leg.getTransitDetailsList().get(leg.getTransitDetailsList().size() - 1);
                    }

                    // A realtime arrival overrides the schedule: seconds until that arrival, but
                    // at least 1.
                    if (firstTrain.getArrivalTime().getRealtime() != null) {
                        return Math.max(TimeUnit.SECONDS.convert(
                                        firstTrain.getArrivalTime().getCalendar().getTimeInMillis() - System.currentTimeMillis(),
                                        TimeUnit.MILLISECONDS),
                                1);
                    }

                    // On board: at the last stop (no next stop) the answer is 0; otherwise the
                    // scheduled gaps of the passed segments are subtracted from the leg duration.
                    if (this.state.isOnBoard()) {
                        if (this.getNextStop() == null) {
                            return 0;
                        }
                        double duration = leg.getDuration();
                        int lastStop = this.state.getLastStop();
                        if (lastStop > 0) {
                            // The loop stops at size - 2 so that index i + 1 stays inside the
                            // timestamp list. Example: lastStop 2 with stops at 10:00, 10:04,
                            // 10:10 and 10:15 subtracts 240 s + 360 s = 600 s.
                            for (int i = 0; i <= Math.min(lastStop - 1, leg.getRecommendedTransitDetails().getStopsTimestamps().size() - 2); i++) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(leg.getRecommendedTransitDetails().getStopsTimestamps().get(i + 1).getDateWithTz());

                                Calendar calendarPrev = Calendar.getInstance();
                                calendarPrev.setTime(leg.getRecommendedTransitDetails().getStopsTimestamps().get(i).getDateWithTz());
                                duration -= TimeUnit.SECONDS.convert(
                                        calendar.getTimeInMillis() - calendarPrev.getTimeInMillis(),
                                        TimeUnit.MILLISECONDS);
                            }
                        }

                        if (this.state.isLeftStation()) {
                            // The departure time from the stop just left is recorded once per stop
                            // index and saved, so repeated calls measure from the same instant.
                            if (this.state.getLeftStationTimestamp() == null ||
                                    this.state.getLeftStationTimestamp().getLeftStationTimestampIndex() != this.state.getLastStop()
                            ) {
                                this.state.setLeftStationTimestamp(new LeftStationTimestamp_DTO(new Date(), this.state.getLastStop()));
                                if (this.ds != null) {
                                    this.ds.storeTripState();
                                }
                            }

                            Calendar leftStationTimestamp = Calendar.getInstance();
                            leftStationTimestamp.setTime(this.state.getLeftStationTimestamp().getLeftStationTimestamp());
                            duration -= TimeUnit.SECONDS.convert(
                                    System.currentTimeMillis() - leftStationTimestamp.getTimeInMillis(),
                                    TimeUnit.MILLISECONDS);
                        }
                        // Never reports less than a minute while on board and before the last
                        // stop.
                        return Math.max(duration, 60);
                    }
                    // Not on board and no list of upcoming departures: the scheduled leg duration.
                    return leg.getDuration();
                } else if (this.state.isOnBoard()) {
                    if (this.state.getLeftStationTimestamp() == null) {
                        this.state.setLeftStationTimestamp(new LeftStationTimestamp_DTO(new Date(), 0));
                        if (this.ds != null) {
                            this.ds.storeTripState();
                        }
                    }

                    Calendar leftStationTimestamp = Calendar.getInstance();
                    leftStationTimestamp.setTime(this.state.getLeftStationTimestamp().getLeftStationTimestamp());

                    // Example: left at 10:00 with a 1200 s leg gives an end of 10:20; at 10:12 the
                    // result is 480 s, and at least 1 once 10:20 has passed.
                    long timeAtEnd = (long) leg.getDuration() * 1000 + leftStationTimestamp.getTimeInMillis();
                    return Math.max(
                            TimeUnit.SECONDS.convert(timeAtEnd, TimeUnit.MILLISECONDS) - TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS),
                            1);
                }
                return leg.getDuration();
            }

            // Walking: scheduled duration scaled by the distance left. Example: a 1000 m leg of
            // 720 s with 400 m left gives 288 s.
            double distance = remainingDistanceCurrentLeg();
            remainingDuration = (distance * leg.getDuration() / leg.getDistance());
        }
        return remainingDuration;
    }

    /**
     * True when the arrival that applies to the current leg has a realtime value: the transit
     * details' arrival for transit legs, the leg's own arrival otherwise. False when past the last
     * leg.
     */
    boolean remainingDurationInRealtime() {
        if (getCurrentLeg() != null) {
            RouteLeg_DTO leg = getCurrentLeg();
            RouteDate_DTO arrivalTime;
            if (leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                arrivalTime = leg.getRecommendedTransitDetails().getArrivalTime();
            } else {
                arrivalTime = leg.getArrivalTime();
            }
            if (arrivalTime.getRealtime() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates remaining duration to reach final destination
     */
    public double remainingDuration() {
        // Seconds to the final destination: the current leg's estimate plus any wait, plus the
        // scheduled span of all later legs.
        double remainingDuration = 0.0;
        RouteLeg_DTO leg = getCurrentLeg();

        if (leg != null) {
            double remainingDurationCurrentLeg = remainingDurationCurrentLeg();
            RouteTransitDetails_DTO transitDetails;
            // Still waiting at the departure station: the time until the chosen departure is
            // added. Example: 900 s of riding with departure in 300 s gives 1200 s; a departure
            // already past adds nothing.
            if (leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING
                    && this.state.getLastStop() == 0 && this.state.isLeftStation() == false) {
                // if was at station waiting ensure to add delay
                transitDetails = transitDetailsCaught(leg);
                long delay = TimeUnit
                        .SECONDS
                        .convert(transitDetails.getDepartureTime().getCalendar().getTimeInMillis() -
                                        System.currentTimeMillis(),
                                TimeUnit.MILLISECONDS);
                if (delay > 0) {
                    remainingDurationCurrentLeg += delay;
                }

            } else if (this.state.getLeg() < this.route.getLegs().size() - 1
                    && this.route.getLegs().get(this.state.getLeg() + 1).getRecommendedTransitDetails() != null
                    && this.route.getLegs().get(this.state.getLeg() + 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                RouteLeg_DTO nextLeg = this.route.getLegs().get(this.state.getLeg() + 1);
                double currentEstimatedArrivalAtLeg =
                        TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS) +
                                remainingDurationCurrentLeg();
                double delay = TimeUnit.SECONDS.convert(nextLeg.getDepartureTime().getCalendar().getTimeInMillis(), TimeUnit.MILLISECONDS)
                        - currentEstimatedArrivalAtLeg;
                if (delay > 0) {
                    remainingDurationCurrentLeg += delay;
                }
            }

            // On the last leg there is nothing to add after the current leg.
            if (this.state.getLeg() == this.route.getLegs().size() - 1) {
                return remainingDurationCurrentLeg;
            }

            // add the duration of the remaining legs
            RouteDate_DTO arrivalTime = route.getLegs().get(route.getLegs().size() - 1).getArrivalTime();
            RouteDate_DTO departureTime = route.getLegs().get(this.state.getLeg() + 1).getDepartureTime();
            long tripRemainingDuration = TimeUnit.SECONDS.convert(
                    arrivalTime.getCalendar().getTimeInMillis() - departureTime.getCalendar().getTimeInMillis(),
                    TimeUnit.MILLISECONDS);
            remainingDuration = remainingDurationCurrentLeg + tripRemainingDuration;
        }
        return remainingDuration;
    }

    /**
     * Get current leg
     */
    public RouteLeg_DTO getCurrentLeg() {
        // A null result means the leg index has moved past the last leg, which the rest of the
        // class treats as the trip being finished.
        if (state.getLeg() < route.getLegs().size()) {
            return route.getLegs().get(state.getLeg());
        }
        return null;
    }

    /**
     * Get current step (current leg must be walking mode)
     */
    public RouteStep_DTO getCurrentStep() {
        if (state.getLeg() >= route.getLegs().size()) {
            return null;
        }

        // The step index may be one past the last step while finishedStep is about to advance the
        // leg; in that case the result is null.
        if (state.getStep() < route.getLegs().get(state.getLeg()).getSteps().size()) {
            return route.getLegs().get(state.getLeg()).getSteps().get(state.getStep());
        }
        return null;
    }

    /**
     * Get next pending stop (for current leg)
     */
    public RouteStop_DTO getNextStop() {
        RouteLeg_DTO leg = getCurrentLeg();
        if (leg == null) {
            return null;
        }

        RouteTransitDetails_DTO transitDetails = leg.getRecommendedTransitDetails();
        if (transitDetails == null) {
            return null;
        }

        // Without intermediate stops, the arrival stop is next only while lastStop is 0; after
        // that, nothing is pending.
        if (transitDetails.getUsedStops().isEmpty()) {
            if (state.getLastStop() == 0) {
                return transitDetails.getArrivalStop();
            } else {
                return null;
            }
        }
        // Example: 4 used stops and lastStop 2 gives index 3; lastStop 3 gives null, because the
        // leg is at its final stop.
        if (state.getLastStop() + 1 < transitDetails.getUsedStops().size()) {
            return transitDetails.getUsedStops().get(state.getLastStop() + 1);
        }
        return null;
    }

    /**
     * Get current stop (for current leg)
     */
    public RouteStop_DTO getCurrentStop() {
        RouteLeg_DTO leg = getCurrentLeg();
        if (leg == null) {
            return null;
        }
        RouteTransitDetails_DTO transitDetails = leg.getRecommendedTransitDetails();
        if (transitDetails == null) {
            return null;
        }

        // Without intermediate stops, the current stop is the departure at lastStop 0 and the
        // arrival afterwards.
        if (transitDetails.getUsedStops().isEmpty()) {
            if (state.getLastStop() == 0) {
                return transitDetails.getDepartureStop();
            } else {
                return transitDetails.getArrivalStop();
            }
        }
        if (state.getLastStop() < transitDetails.getUsedStops().size()) {
            return transitDetails.getUsedStops().get(state.getLastStop());
        }
        return null;
    }

    /**
     * Handles a location update with poor accuracy
     */
    private void checkForBadAccuracy(MyLocation location) {
        // Stamping the time here opens a new 60 s window in which further poor fixes are dropped.
        lastGpsUpdate = new Date();
        locationSM.newLocation(location);
        Log.d(TAG, "checkForBadAccuracy");
        // The distance is taken to the most specific known target: the end of the walking step,
        // else the next transit stop, else the end of the leg.
        if (getCurrentStep() != null) {
            this.state.setDistanceToStep(
                    location.distanceTo(Utils.parseLatLngToLocation(getCurrentStep().getTo())));
        } else if (getNextStop() != null) {
            this.state.setDistanceToStep(
                    location.distanceTo(Utils.parseLatLngToLocation(getNextStop().getLocation())));
        } else if (getCurrentLeg() != null) {
            this.state.setDistanceToStep(
                    location.distanceTo(Utils.parseLatLngToLocation(getCurrentLeg().getTo())));
        }
        // Only a FOLLOWING result is applied; illegal and trip-finished verdicts from imprecise
        // fixes are ignored.
        UserTripStatus status = this.locationSM.jumpToNearestWaypoint(this.getState(), this.state.getDistanceToStep(), !this.allowJumps);
        switch (status.getStatus()) {
            case FOLLOWING:
                Log.d(TAG, "checkForBadAccuracy: following " + status.getState().getLeg() + " " + status.getState().getStep() + " " + status.getState().getLastStop() + " " + status.getState().getDistanceToStep());
                updateState(status);
                break;
            case ILLEGAL:
            case TRIP_FINISHED:
            default:
                break;
        }
    }

    /**
     * Handles a new GPS location
     */
    public void locationUpdate(MyLocation location) {
        // Fixes less accurate than 50 m go to the throttled handler and skip the normal walking
        // and transit logic.
        if (location.getAccuracy() > 50.0f) {
            Calendar date = Calendar.getInstance();
            if (lastGpsUpdate != null) {
                date.setTime(lastGpsUpdate);
            }
            // Example: last processed fix at 10:00:00; a poor fix at 10:00:45 is dropped, and one
            // at 10:01:01 is handled.
            if (lastGpsUpdate != null &&
                    Math.abs(TimeUnit.SECONDS.convert(System.currentTimeMillis() - date.getTimeInMillis(), TimeUnit.MILLISECONDS)) <= 60) {
                // low accuracy updates are handled at most once per minute
                return;
            }
            checkForBadAccuracy(location);
            return;
        }
        lastGpsUpdate = new Date();

        // Past the last leg there is nothing to track; the fix is not passed to the location state
        // machine and closing is not re-checked.
        if (state.getLeg() >= route.getLegs().size()) {
            Log.d(TAG, "state.leg " + state.getLeg() + " >= " + route.getLegs().size());
            return;
        }
        this.locationSM.newLocation(location);
        RouteLeg_DTO leg = route.getLegs().get(state.getLeg());
        // do location update depending on leg type
        if (leg != null) {
            if (leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                Log.d(TAG, "" + state.getLeg() + " " + state.getStep());
                RouteStep_DTO currentStep = getCurrentStep();
                if (currentStep != null) {
                    this.locationUpdateOnWalkingLeg(location, currentStep);
                }
            } else {
                RouteStop_DTO nextStop = getNextStop();
                // A stop without coordinates is treated as missing, which makes the transit
                // handler fall back to a nearest-waypoint search.
                if (nextStop == null || nextStop.getLocation() == null) {
                    nextStop = null;
                }
                locationUpdateOnTransitLeg(location, leg, nextStop);

                // The current leg is read again because the transit handler may have advanced the
                // state.
                if (getCurrentLeg() != null && getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    RouteTransitDetails_DTO details = getCurrentLeg().getRecommendedTransitDetails();
                    // Warns once per leg when the user is still at the departure stop more than 5
                    // minutes after the scheduled departure. finishedStep clears the flag for the
                    // next leg. Subway departures set the flag without notifying.
                    if (details != null &&
                            this.state.getLastStop() == 0 &&
                            !this.state.isLeftStation() &&
                            System.currentTimeMillis() > (details.getDepartureTime().getDateWithTz().getTime() + (1000 * 60 * 5)) &&
                            !this.state.isWarnedTransportNotOnTime()
                    ) {
                        this.state.setWarnedTransportNotOnTime(true);
                        if (details.getVehicleType() != RouteVehicle_DTO.VehicleType.SUBWAY) {
                            if (this.ds != null) {
                                this.ds.transportNotOnTime();
                            }
                        }
                    }
                }
            }
        }
        // Every fix that gets this far re-evaluates whether the trip can close, which also re-arms
        // the end timer.
        checkShouldCloseTrip();
    }

    /**
     * Method to override gates validation
     */
    public void userOpenedGate(int leg) {
        // A gate opened during a walking leg is credited to the next leg when that leg's departure
        // stop has a gate; ++leg runs only when this is not the last leg. Example: leg 1 walking
        // and leg 2 a bus with a gated departure gives leg 2. If there is no later leg or no gate,
        // nothing happens.
        if (route.getLegs().get(leg).getRecommendedTransitDetails() == null ||
                route.getLegs().get(leg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
            if (leg >= route.getLegs().size() - 1 || !route.getLegs().get(++leg).getRecommendedTransitDetails().getDepartureStop().isHasGate())
                return;

        // Only transit legs with a gate at departure or arrival are handled.
        if (route.getLegs().get(leg).getRecommendedTransitDetails() != null &&
                route.getLegs().get(leg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                (
                        (route.getLegs().get(leg).getRecommendedTransitDetails().getDepartureStop() != null && route.getLegs().get(leg).getRecommendedTransitDetails().getDepartureStop().isHasGate()) ||
                                route.getLegs().get(leg).getRecommendedTransitDetails().getArrivalStop().isHasGate()
                )
        ) {
            dealWithOpenedGate(leg);
        }
    }

    /**
     * Private Method to handle opened gates
     *
     * @param leg
     */
    private void dealWithOpenedGate(int leg) {
        // The counter belongs to a single leg and restarts at 0 when a gate is opened for a
        // different leg.
        if (this.state.getGatesClearedForLeg().getGetGatesClearedForLegIndex() != leg) {
            this.state.setGatesClearedForLeg(new GatesClearedForLeg_DTO(0, leg));
        }

        this.state.getGatesClearedForLeg().setGatesClearedForLegCount(this.state.getGatesClearedForLeg().getGatesClearedForLegCount() + 1);

        // Opening a gate for another leg moves the trip onto that leg at its departure stop,
        // clears the transit progress and starts the station-area timer.
        if (this.state.getLeg() != leg) {

            int previousLeg = this.state.getLeg();
            this.state.setLeg(leg);
            this.state.cleanTransitStepData();
            this.state.setLastStop(0);
            this.state.setFirstTimestampInsideStationArea(System.currentTimeMillis());
            this.state.setLeftStation(false);
            this.state.setLeftStationTimestamp(null);

            if (this.ds != null) {
                this.ds.finishedStep(this.state.getLeg(), previousLeg);
            }
        }
        // Every ticket for the leg records a validation now, at the leg's departure stop.
        List<String> ticketIds = this.route.getLegsTickets().get(leg);
        if (ticketIds != null) {
            RouteStop_DTO stop = null;
            if (this.route.getLegs().get(leg).getRecommendedTransitDetails() != null && this.route.getLegs().get(leg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                stop = this.route.getLegs().get(leg).getRecommendedTransitDetails().getDepartureStop();
            }
            // Without a departure stop, the state is saved and the method returns before the route
            // is saved. When ds is null the loop still runs and records a null stop.
            if (stop == null) {
                if (this.ds != null) {
                    this.ds.storeTripState();
                    return;
                }
            }

            // Validation times use the device's default time zone.
            RouteDate_DTO date = new RouteDate_DTO(new Date(), TimeZone.getDefault().getID());
            for (String ticketId : ticketIds) {
                if (this.route.getTickets().containsKey(ticketId)) {
                    Ticket_DTO ticket = this.route.getTickets().get(ticketId);
                    if (ticket != null) {
                        ticket.getValidations().add(date);
                        ticket.getValidationStops().add(stop);
                    }
                }
            }
        }
        TripPersistence_DAL.saveLiveTrip(
                this.route,
                this.context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));
        if (this.ds != null) {
            this.ds.storeTripState();
        }
    }

    /**
     * Check if a leg change is allowed. Allowed by a set of tickets.
     * Managed gates validations here
     *
     * @param tripState
     * @return
     */
    private boolean shouldAllowLegChange(TripState_DTO tripState) {
        // when can't change leg?
        // not all tickets are validated
        // closest stop is not last stop
        // stop doesn't have gate (there is no other way to validate stops without gates)

        RouteLeg_DTO leg = getCurrentLeg();
        if (leg == null || leg.getRecommendedTransitDetails() == null || leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
            return true;
        }

        // When the leg has no tickets, ticketCount is 0, so no rule applies and the change is
        // allowed.
        List<String> ticketIdList = null;
        if (route.getLegsTickets() != null && route.getLegsTickets().containsKey(state.getLeg())) {
            ticketIdList = route.getLegsTickets().get(state.getLeg());
        }
        int ticketCount = ticketIdList != null ? ticketIdList.size() : 0;
        // Validations needed for the whole leg: one per ticket for each gated end. Example: 2
        // tickets with both ends gated need 4.
        int totalNumberOfValidations = ticketCount * (
                (leg.getRecommendedTransitDetails().getArrivalStop().isHasGate() ? 1 : 0) +
                        (leg.getRecommendedTransitDetails().getDepartureStop().isHasGate() ? 1 : 0)
        );

        if (ticketCount > 0) { //ensure current has ticket to validate
            // No gate at departure: the proposal is allowed while it stays on this leg and is not
            // at the last used stop, or when the arrival has no gate either.
            if (leg.getRecommendedTransitDetails() != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && !leg.getRecommendedTransitDetails().getDepartureStop().isHasGate()
                    && tripState.getLeg() == this.state.getLeg() && (tripState.getLastStop() < leg.getRecommendedTransitDetails().getUsedStops().size() - 1 || !leg.getRecommendedTransitDetails().getArrivalStop().isHasGate())
                    ) {
                return true;
            }

            // Besides real gate openings, validations are credited from position. This method
            // therefore writes to the state and saves it, even though callers use it as a check.
            MyLocation location = Utils.getLastLocation(this.context, false);
            if (location != null) {
                RouteStop_DTO stop = getCurrentStop();
                if (stop != null) {
                    double distanceToLastStop = location.distanceTo(Utils.parseLatLngToLocation(stop.getLocation()));
                    double leaveStationJumpMinDistance = getLeaveStationJumpMinDistance(getCurrentLeg().getRecommendedTransitDetails().getVehicleType());
                    int totalDetailsValidated = 0;
                    if (this.state.getGatesClearedForLeg().getGetGatesClearedForLegIndex() == this.state.getLeg()) {
                        totalDetailsValidated = this.state.getGatesClearedForLeg().getGatesClearedForLegCount();
                    }

                    // Still at the departure stop (lastStop 0) but farther than the jump distance
                    // from it (for example 70 m for a bus), with fewer validations counted than
                    // tickets: one validation per ticket is credited for the departure gate.
                    if (
                            distanceToLastStop > leaveStationJumpMinDistance &&
                                    this.state.getLastStop() == 0 &&
                                    totalDetailsValidated < ticketCount
                    ) {

                        this.state.setGatesClearedForLeg(new GatesClearedForLeg_DTO(totalDetailsValidated + ticketCount, this.state.getLeg()));
                        if (this.ds != null) {
                            this.ds.storeTripState();
                        }
                    } else if (
                            (distanceToLastStop > leaveStationJumpMinDistance ||
                                    !leg.getRecommendedTransitDetails().getArrivalStop().isHasGate()
                            ) &&
                                    getRemainingStopsInLeg().size() == 0
                    ) {
                        this.state.setGatesClearedForLeg(new GatesClearedForLeg_DTO(totalDetailsValidated + ticketCount, this.state.getLeg()));
                        if (this.ds != null) {
                            this.ds.storeTripState();
                        }
                    }
                }
            }

            // A departure credit is enough to allow a proposal that stays on this leg within its
            // used stops while the state is still at stop 0.
            if (this.state.getLastStop() == 0 &&
                    this.state.getGatesClearedForLeg().getGetGatesClearedForLegIndex() == this.state.getLeg() &&
                    tripState.getLeg() == this.state.getLeg() &&
                    tripState.getLastStop() < this.route.getLegs().get(this.state.getLeg()).getRecommendedTransitDetails().getUsedStops().size() &&
                    this.state.getGatesClearedForLeg().getGatesClearedForLegCount() >= ticketCount
            ) {
                return true;
            }
            // Otherwise all validations for the leg, departure and arrival, must have been counted
            // for this leg.
            return this.state.getGatesClearedForLeg().getGetGatesClearedForLegIndex() == this.state.getLeg() &&
                    this.state.getGatesClearedForLeg().getGatesClearedForLegCount() >= totalNumberOfValidations;
        }
        return true;
    }

    /**
     * @param state
     */
    private void updateState(UserTripStatus state) {
        TripState_DTO newState = state.getState();
        switch (state.getStatus()) {
            case FOLLOWING: {
                // With jumps disabled and a transit current leg, a proposed stop is accepted only
                // if it passes the distance tests below. This branch reads used stops of both legs
                // and the last known location.
                if (!this.allowJumps && (newState.getLeg() >= this.route.getLegs().size()
                        || (getCurrentLeg() != null && getCurrentLeg().getRecommendedTransitDetails() != null
                        && getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING))) {
                    // With jumps disabled, a proposal to finish the route is dropped here.
                    if (newState.getLeg() >= this.route.getLegs().size()) {
                        break;
                    }
                    // Both distances are measured from the last known location: to the stop the
                    // state is at and to the proposed stop.
                    double distanceToCurrentStop = Utils.parseLatLngToLocation(this.route.getLegs().get(this.state.getLeg())
                            .getRecommendedTransitDetails()
                            .getUsedStops()
                            .get(this.state.getLastStop())
                            .getLocation()).distanceTo(Utils.getLastLocation(this.context, false));
                    double distanceToNewStop = Utils.parseLatLngToLocation(this.route.getLegs().get(newState.getLeg())
                            .getRecommendedTransitDetails()
                            .getUsedStops()
                            .get(newState.getLastStop())
                            .getLocation()).distanceTo(Utils.getLastLocation(this.context, false));

                    // stops sharing almost the same location make the jump ambiguous
                    int stopsNearby = 0;
                    // The loop also counts the proposed stop itself, so a second stop within 30 m
                    // makes the count greater than 1 and the proposal is dropped.
                    for (RouteStop_DTO stop : this.route.getLegs().get(newState.getLeg()).getRecommendedTransitDetails().getUsedStops()) {
                        if (Utils.parseLatLngToLocation(stop.getLocation())
                                .distanceTo(Utils.parseLatLngToLocation(this.route.getLegs().get(newState.getLeg())
                                        .getRecommendedTransitDetails()
                                        .getUsedStops()
                                        .get(newState.getLastStop())
                                        .getLocation())) < 30.0f) {
                            stopsNearby++;
                        }
                    }
                    if (stopsNearby > 1) {
                        return;
                    }
                    // The proposal is dropped if the user is within 140 m (2 x 70) of the current
                    // stop, if a forward jump lands on a stop more than half as far away as the
                    // current one, if it moves backward, or if a forward jump lands on a stop more
                    // than 320 m (4 x 80) away. Example: current stop 500 m away and new stop 100
                    // m away passes all four tests.
                    if (distanceToCurrentStop < getLeaveStationJumpMinDistance(RouteVehicle_DTO.VehicleType.BUS) * 2.0
                            || (2.0 * distanceToNewStop > distanceToCurrentStop && newState.getLastStop() > this.state.getLastStop())
                            || newState.getLastStop() < this.state.getLastStop()
                            || (newState.getLastStop() > this.state.getLastStop()
                            && distanceToNewStop > getArriveStationMinDistance(RouteVehicle_DTO.VehicleType.BUS) * 4.0)) {
                        break;
                    }
                }

                int oldLeg = this.state.getLeg();

                Log.d(TAG, "-- jump to " + newState.getLeg() + " " +
                        newState.getStep() + " " +
                        newState.getLastStop() + " " +
                        newState.getPrevDistanceToLastStop() + " " +
                        newState.getDistanceToStep()
                );

                // True when the proposal marks the first departure from stop 0 while the state is
                // still waiting there; such moves must pass the leg-change rules even within the
                // same leg.
                boolean startingStation = (
                        newState.isLeftStation() ||
                                newState.getLastStop() > 0
                ) &&
                        this.state.getLastStop() == 0 &&
                        !this.state.isLeftStation();

                MyLocation location = Utils.getLastLocation(this.context, false);
                if (
                        location != null &&
                                getCurrentLeg() != null &&
                                getCurrentLeg().getRecommendedTransitDetails() != null &&
                                getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                                getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() > 0
                ) {

                    MyLocation lastStop = Utils.parseLatLngToLocation(
                            getCurrentLeg()
                                    .getRecommendedTransitDetails()
                                    .getUsedStops()
                                    .get(getCurrentLeg()
                                            .getRecommendedTransitDetails()
                                            .getUsedStops()
                                            .size() - 1
                                    )
                                    .getLocation());

                    if (lastStop != null) {
                        double distanceToEndOfLeg = location.distanceTo(lastStop);
                        double leaveStationJumpMinDistance = getLeaveStationJumpMinDistance(getCurrentLeg().getRecommendedTransitDetails().getVehicleType());
                        // A proposal to finish the route while the user is within jump distance of
                        // the leg's last used stop, but not yet at it, is rewritten as arriving at
                        // that stop on the current leg.
                        if (
                                newState.getLeg() >= this.route.getLegs().size() &&
                                        distanceToEndOfLeg < leaveStationJumpMinDistance &&
                                        this.state.getLastStop() < getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() - 1
                        ) {
                            newState.setLeg(this.state.getLeg());
                            newState.setLastStop(getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() - 1);
                            newState.setLeftStation(false);
                        } else if (
                                newState.getLeg() > this.state.getLeg() &&
                                        !this.shouldAllowLegChange(newState) &&
                                        this.state.getLastStop() < getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() - 1) {
                            newState.setLeg(this.state.getLeg());
                            newState.setLastStop(getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() - 1);
                            newState.setLeftStation(false);
                        }
                    }
                }
                // no leg change // leg change allowed
                if (
                        (newState.getLeg() == this.state.getLeg() && !startingStation) ||
                                this.shouldAllowLegChange(newState)
                ) {
                    // Finishing the route: the state is adopted and notifyChangedStep reports
                    // arrival.
                    if (newState.getLeg() >= this.route.getLegs().size()) {
                        int oldLegIndex = this.state.getLeg();
                        this.state = newState;
                        // finished leg
                        notifyChangedStep(oldLegIndex);
                        return;
                    } else if (
                            (
                                    newState.getLeg() != this.state.getLeg() ||
                                            newState.getStep() != this.state.getStep() ||
                                            newState.getLastStop() != this.state.getLastStop() ||
                                            newState.isLeftStation() != this.state.isLeftStation()
                            )
                                    && (
                                    newState.getLeg() != this.state.getLeg() ||
                                            newState.getLastStop() >= this.state.getLastStop()
                            )
                                    && (
                                    newState.getLeg() != this.state.getLeg() ||
                                            newState.getLastStop() != this.state.getLastStop() ||
                                            !this.state.isLeftStation() ||
                                            newState.isLeftStation()
                            )
                    ) {
                        // For a transit target leg, step-only changes are ignored; only leg, stop
                        // or left-station changes are adopted.
                        if (this.route.getLegs().get(newState.getLeg()).getRecommendedTransitDetails() != null &&
                                this.route.getLegs().get(newState.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                            if (
                                    this.state.getLeg() != newState.getLeg() ||
                                            this.state.getLastStop() != newState.getLastStop() ||
                                            this.state.isLeftStation() != newState.isLeftStation()
                            ) {
                                int oldLegIndex = this.state.getLeg();
                                int oldStopsIndex = this.state.getLastStop();
                                this.state = newState;
                                if (oldLegIndex != this.state.getLeg()) {
                                    this.notifyChangedStep(oldLegIndex);
                                } else {
                                    // Same leg: notifyPassedStop handles boarding and the end of
                                    // the leg. On arrival at a new stop, the listener may then ask
                                    // for a get-off warning, and the arrived stop's name is
                                    // stored.
                                    this.notifyPassedStop();
                                    if (oldStopsIndex != this.state.getLastStop() && !this.state.isLeftStation()) {
                                        RouteStop_DTO nextStop = getCurrentStop();
                                        if (nextStop != null) {
                                            if (ds != null && ds.shouldWarnGetOffAtNextStop()) {
                                                this.state.setWarnedApproachingStation(nextStop.getName());

                                                if (ds != null) {
                                                    ds.warnGetOffAtNext();
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        } else {
                            // Walking target leg: a proposal with at most 5 m left is completed by
                            // setting the step to the step count, which makes finishedStep advance
                            // to the next leg.
                            this.state = newState;
                            if (this.state.getRemainingDistanceInLeg() <= 5) { // treat an almost finished leg as finished
                                this.state.setStep(this.route.getLegs().get(this.state.getLeg()).getSteps().size());
                                this.finishedStep();
                            } else {
                                this.notifyChangedStep(oldLeg);
                            }
                        }
                    }
                }
                break;
            }
            case ILLEGAL:
                // With jumps disabled, illegal verdicts are passed straight to the listener below
                // without changing the state.
                if (this.allowJumps) {
                    MyLocation location = state.getLocation();

                    // With no earlier illegal report, the defaults of 50 m and 180 s make
                    // nearIllegalLocation false.
                    double distanceFromIllegal = 50.0f;
                    if (this.state.getUserIllegalLocation() != null) {
                        distanceFromIllegal = this.state.getUserIllegalLocation().distanceTo(location);
                    }
                    Calendar date = Calendar.getInstance();
                    date.setTimeInMillis(this.state.getUserIllegalLocation() != null ? this.state.getUserIllegalLocation().getTime() : System.currentTimeMillis());
                    double elapsedTime = this.state.getUserIllegalLocation() != null ? Math.abs(TimeUnit.SECONDS.convert(System.currentTimeMillis() - date.getTimeInMillis(), TimeUnit.MILLISECONDS)) : 180;

                    // Within 20 m or 30 s of the previous illegal report counts as the same
                    // incident.
                    boolean nearIllegalLocation = distanceFromIllegal < 20.0 || elapsedTime < 30;

                    double distanceFromOrigin = location.distanceTo(Utils.parseLatLngToLocation(this.route.getFrom()));
                    boolean userIsFarFromHome = distanceFromOrigin > kIgnoreStateWalkingDistance;

                    // On the last leg, a transit ride with at most one stop left and at most 60 s
                    // remaining is treated as completed rather than illegal; the index moves past
                    // the end and arrival is reported.
                    boolean shouldAdvanceToNextLeg =
                            getCurrentLeg() != null &&
                                    getCurrentLeg().getRecommendedTransitDetails() != null &&
                                    getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                                    getRemainingStopsInLeg().size() <= 1 &&
                                    remainingDurationCurrentLeg() <= (60.0 * 1) &&
                                    this.state.getLeg() == this.route.getLegs().size() - 1;

                    if (shouldAdvanceToNextLeg) {
                        this.state.setLeg(this.state.getLeg() + 1);
                        this.notifyChangedStep(this.state.getLeg() - 1);
                    } else if (
                            !this.state.isWarnedUserIllegal() &&
                                    (
                                            !nearIllegalLocation ||
                                                    this.state.getUserIllegalLeg() == -1 ||
                                                    this.state.getUserIllegalLeg() != newState.getLeg()
                                    )
                                    &&
                                    (
                                            !userIsFarFromHome ||
                                                    this.state.getLeg() != 0 ||
                                                    shouldAdvanceToNextLeg
                                    )
                                    &&
                                    (
                                            newState.getLeg() == this.state.getLeg() ||
                                                    this.shouldAllowLegChange(newState)
                                    )) {
                        this.state = newState;
                        this.state.setUserIllegalLeg(newState.getLeg());
                        this.state.setUserIllegalLocation(location);
                        this.state.setWarnedUserIllegal(true);
                        if (this.ds != null) {
                            this.ds.illegalState(location);
                        }
                        Log.d(TAG, "-- illegal state");

                    }
                } else if (this.ds != null) {
                    this.ds.illegalState(state.getLocation());
                }
                break;
            case TRIP_FINISHED:
                // Ending the trip is refused while required ticket validations are missing.
                if (!this.shouldAllowLegChange(newState)) {
                    return;
                }
                Log.d(TAG, "suggest trip ended " + newState.getLeg() + " " + newState.getStep() + " " + newState.getPrevDistanceToLastStop() + " " + newState.getDistanceToStep());
                this.state = newState;
                if (this.ds != null) {
                    this.ds.arrivedAtDestination(false);
                }
                break;
            default:
                break;
        }
    }

    public void failedUpdateCurrentLeg() {
    }

    /**
     * Called only for non-walking legs, and expects recommended transit details to be present.
     */
    private void locationUpdateOnTransitLeg(Location location, RouteLeg_DTO leg, RouteStop_DTO nextStop) {
        RouteVehicle_DTO.VehicleType vehicleType = leg.getRecommendedTransitDetails().getVehicleType();
        double minVelocity = getLeaveStationMinimumSpeed(vehicleType);
        double minDistance = getLeaveStationMinDistance(vehicleType);
        double jumpMinDistance = getLeaveStationJumpMinDistance(vehicleType);
        double arriveStationMinDistance = getArriveStationMinDistance(vehicleType);
        RouteStop_DTO currentStop = getCurrentStop();
        // For long routes, background updates run only from 10 minutes before the scheduled
        // arrival. Example: arrival 14:00 enables them from 13:50. All other routes request them
        // on every fix.
        if (leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().isLongRoute()) {
            Calendar calendar = Calendar.getInstance(
                    TimeZone.getTimeZone(leg.getRecommendedTransitDetails().getArrivalTime().getTimezone())
            );
            calendar.setTimeInMillis(
                    TimeUnit.MILLISECONDS.convert(
                            leg.getRecommendedTransitDetails()
                                    .getArrivalTime()
                                    .getDate()
                                    .getTime() + (TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES) * -1000)
                            , TimeUnit.MILLISECONDS
                    )
            );
            if (
                    System.currentTimeMillis() >= calendar.getTimeInMillis()
            ) {
                if (this.ds != null) {
                    this.ds.enableBackgroundLocationUpdates(true);
                }
            } else {
                if (this.ds != null) {
                    this.ds.enableBackgroundLocationUpdates(false);
                }
            }
        } else {
            if (this.ds != null) {
                this.ds.enableBackgroundLocationUpdates(true);
            }
        }
        // Without both a current and a next stop, the handler cannot measure progress and asks the
        // location state machine for the nearest waypoint instead.
        if (nextStop == null || currentStop == null) {
            UserTripStatus status = this.locationSM.jumpToNearestWaypoint(
                    this.state,
                    this.state.getDistanceToStep(),
                    !this.allowJumps);
            updateState(status);
            return;
        }
        // With jumps disabled, leaving and jump distances become half the gap to the next stop.
        // Example: stops 800 m apart give 400 m.
        if (!this.allowJumps) {
            minDistance =
                    Utils.parseLatLngToLocation(
                            currentStop.getLocation()
                    ).distanceTo(
                            Utils.parseLatLngToLocation(nextStop.getLocation())
                    ) * 0.5;
            jumpMinDistance = Utils.parseLatLngToLocation(currentStop.getLocation())
                    .distanceTo(
                            Utils.parseLatLngToLocation(nextStop.getLocation())
                    ) * 0.5;

            arriveStationMinDistance = getArriveStationMinDistance(vehicleType);
        }

        // Not yet left the current stop: decide whether the vehicle has departed.
        if (!this.state.isLeftStation()) {
            // The departure stop uses its own larger threshold, and this overrides the half-gap
            // value above.
            if (this.state.getLastStop() == 0) minDistance = leaveDepartureStationMinDistance(vehicleType);
            double distanceFromLastStop = location.distanceTo(Utils.parseLatLngToLocation(currentStop.getLocation()));
            Log.d(TAG, "location from last stop " + distanceFromLastStop);
            // Moving faster than 5 m/s: departure needs distance past the threshold, a growing
            // distance, and more than 4 consecutive increasing fixes.
            if (location.getSpeed() > minVelocity) {
                // check train is moving away from last station for xx meters AND still on distance increase
                if (distanceFromLastStop > minDistance &&
                        distanceFromLastStop > this.state.getPrevDistanceToLastStop() &&
                        this.state.getDistanceIncreasingCount() > 4
                ) {
                    this.state.setLeftStation(true);
                    this.state.cleanTransitStepData();
                    this.notifyPassedStop();
                } else {

                    // Any fix that is not farther away resets the run of increasing fixes.
                    if (distanceFromLastStop > this.state.getPrevDistanceToLastStop()) {
                        this.state.setDistanceIncreasingCount(this.state.getDistanceIncreasingCount() + 1);
                    } else {
                        this.state.setDistanceIncreasingCount(0);
                    }
                    this.state.setPrevDistanceToLastStop(distanceFromLastStop);
                }
            } else {
                // Slow or stopped: a waypoint search runs when beyond the jump distance, on the
                // first check, or more than 10 s after the last search.
                Calendar date = Calendar.getInstance();
                if (this.state.getLastJumpCheck() != null) {
                    date.setTime(this.state.getLastJumpCheck());
                }
                if (
                        distanceFromLastStop > jumpMinDistance ||
                                this.state.getLastJumpCheck() == null ||
                                Math.abs(TimeUnit.SECONDS.convert(System.currentTimeMillis() - date.getTimeInMillis(), TimeUnit.MILLISECONDS)) > 10
                ) {
                    this.state.setLastJumpCheck(new Date());
                    UserTripStatus status = this.locationSM.jumpToNearestWaypoint(
                            this.state,
                            distanceFromLastStop,
                            !this.allowJumps);
                    Log.d(TAG, "!leftStation jump " + status.getStatus().toString());
                    updateState(status);
                }
            }
        } else {
            // Left the stop: watch the approach to the next stop.
            double distanceToNextStop = location.distanceTo(Utils.parseLatLngToLocation(nextStop.getLocation()));
            this.state.getShouldWarnGetOffAt().contains(nextStop.getName());
            // Warns within 1.5 times the arrival radius, for example 345 m for a train, when the
            // listener wants such a warning.
            if (distanceToNextStop < arriveStationMinDistance * 1.5 &&
                    ds != null && ds.shouldWarnGetOffAtNextStop()) {
                this.state.setWarnedApproachingStation(nextStop.getName());
                if (ds != null)
                    ds.warnGetOffAtNext();
            }
            Log.d(TAG, "distance to " + nextStop.getName() + " " + distanceToNextStop);
            // Time in the arrival radius comes from fix timestamps; it is 0 until the radius is
            // first entered.
            long timeInsideStationArea = this.state.getFirstTimestampInsideStationArea() == -1 ?
                    0 :
                    location.getTime() - this.state.getFirstTimestampInsideStationArea();
            // Arrival needs the user inside the radius and one of: more than 4 slowing fixes, more
            // than 3 approaching fixes, or more than 15 s in the area.
            if (distanceToNextStop < arriveStationMinDistance &&
                    (this.state.getDecreasingSpeedCount() > 4 ||
                            this.state.getDistanceDecreasingCount() > 3 ||
                            timeInsideStationArea > 15 * 1000
                    )
            ) {
                Log.d(TAG, "Approaching station " + (this.state.getLastStop() + 1));
                this.state.cleanTransitStepData();
                // Seeding the previous distance with the whole leg distance makes the next fix
                // count as approaching.
                this.state.setPrevDistToStep(leg.getDistance());
                this.state.setLastStop(this.state.getLastStop() + 1);
                this.state.setLeftStation(false);
                this.state.setPrevDistanceToLastStop(distanceToNextStop);
                this.notifyPassedStop();
            } else {
                if ((distanceToNextStop < arriveStationMinDistance &&
                        this.state.getFirstTimestampInsideStationArea() == -1)) {
                    this.state.setFirstTimestampInsideStationArea(location.getTime());
                }
                // Approaching increases the decreasing run and resets the increasing run; moving
                // away does the reverse.
                if (distanceToNextStop <= this.state.getPrevDistToStep()) {
                    this.state.setDistanceDecreasingCount(this.state.getDistanceDecreasingCount() + 1);
                    this.state.setDistanceIncreasingCount(0);
                } else {
                    if (distanceToNextStop > this.state.getPrevDistToStep()) {
                        this.state.setDistanceIncreasingCount(this.state.getDistanceIncreasingCount() + 1);
                    }
                    this.state.setDistanceDecreasingCount(0);
                }

                // Slowing is counted only inside the arrival radius; any other fix resets the
                // count.
                if (
                        location.getSpeed() < this.state.getPreviousSpeed() &&
                                distanceToNextStop < arriveStationMinDistance
                ) {
                    this.state.setDecreasingSpeedCount(this.state.getDecreasingSpeedCount() + 1);
                } else {
                    this.state.setDecreasingSpeedCount(0);
                }
                this.state.setPreviousSpeed(location.getSpeed());

                Calendar date = Calendar.getInstance();
                if (this.state.getLastJumpCheck() != null) {
                    date.setTime(this.state.getLastJumpCheck());
                }
                // A waypoint search runs after more than 5 fixes moving away, on the first check,
                // or more than 30 s after the last search; otherwise only the previous distance is
                // updated.
                if (
                        this.state.getDistanceIncreasingCount() > 5 ||
                                this.state.getLastJumpCheck() == null ||
                                Math.abs(TimeUnit.SECONDS.convert(System.currentTimeMillis() - date.getTimeInMillis(), TimeUnit.MILLISECONDS)) > 30
                ) {
                    // With jumps disabled, the search runs only when at least 1000 m from the next
                    // stop.
                    if (allowJumps || distanceToNextStop >= (1000)) {
                        this.state.setLastJumpCheck(new Date());
                        UserTripStatus status = this.locationSM.jumpToNearestWaypoint(
                                this.state,
                                distanceToNextStop,
                                !this.allowJumps);
                        Log.d(TAG, "LeftStation jump to " + status.getStatus().toString());
                        updateState(status);
                    } else {
                        this.state.setPrevDistToStep(distanceToNextStop);
                    }
                } else {
                    this.state.setPrevDistToStep(distanceToNextStop);
                }
            }
        }
    }

    private void locationUpdateOnWalkingLeg(MyLocation location, RouteStep_DTO currentStep) {
        // Kept so that, when the closest-point search stays on the same step, the new state can
        // still compare against the earlier distance.
        double oldDistance = this.state.getPrevDistToStep();
        double distanceToNextStep = location.distanceTo(Utils.parseLatLngToLocation(currentStep.getTo()));

        // More than 2000 m from the step's end counts as off route; a waypoint search runs with
        // jumps allowed, whatever allowJumps says.
        if (distanceToNextStep > kIgnoreStateWalkingDistance) {
            Log.d(TAG, "locationUpdateOnWalkingLeg: try jump");
            UserTripStatus status = this.locationSM.jumpToNearestWaypoint(
                    this.state,
                    distanceToNextStep,
                    false);
            updateState(status);
            return;
        }

        this.state.setPrevDistToStep(this.state.getDistanceToStep());
        this.state.setDistanceToStep(distanceToNextStep);

        boolean jumped = false;
        // Default: within 20 m of the walking leg's end counts as arrived.
        double considerArrivedAtTransportMinDistance = 20.0;
        MyLocation nextLegTransitLocation = Utils.parseLatLngToLocation(getCurrentLeg().getTo());
        // When a transit leg follows, the target becomes its departure stop (or that leg's start
        // point when the stop has no coordinates), with a radius of 250 m for trains, 15 m for
        // buses and 40 m otherwise.
        if (this.state.getLeg() < this.route.getLegs().size() - 1) {
            RouteTransitDetails_DTO transitDetails = this.route.getLegs().get(this.state.getLeg() + 1).getRecommendedTransitDetails();
            if (transitDetails != null) {
                RouteVehicle_DTO.VehicleType vehicleType = transitDetails.getVehicleType();
                nextLegTransitLocation = transitDetails.getDepartureStop().getLocation() == null ?
                        Utils.parseLatLngToLocation(this.route.getLegs().get(this.state.getLeg() + 1).getFrom()) :
                        Utils.parseLatLngToLocation(transitDetails.getDepartureStop().getLocation());
                if (vehicleType == RouteVehicle_DTO.VehicleType.TRAIN) {
                    considerArrivedAtTransportMinDistance = 250;
                } else if (vehicleType == RouteVehicle_DTO.VehicleType.BUS) {
                    considerArrivedAtTransportMinDistance = 15;
                } else {
                    considerArrivedAtTransportMinDistance = 40;
                }
            }
        }

        // The radius is widened to the gap between the end of the walking polyline and the target.
        // Example: the polyline ends 60 m from a bus stop, so the radius becomes 60 m.
        if (getCurrentLeg() != null && getCurrentLeg().getPolyline().getDecodedPolyline() != null) {
            MyLocation lastLocation = Utils.parseLatLngToLocation(getCurrentLeg().getPolyline().getDecodedPolyline().get(getCurrentLeg().getPolyline().getDecodedPolyline().size() - 1));
            considerArrivedAtTransportMinDistance = Math.max(lastLocation.distanceTo(nextLegTransitLocation), considerArrivedAtTransportMinDistance);
        }

        // Arrival at the transit stop is checked only during the last two steps of the walk.
        if (this.state.getStep() >= this.route.getLegs().get(this.state.getLeg()).getSteps().size() - 2) {
            // Entering 200 m of the next leg's start point starts a station-area timer, once, and
            // only when another leg follows.
            if (location.distanceTo(nextLegTransitLocation) < 200 && this.state.getFirstTimestampInsideStationArea() == -1 &&
                    this.state.getLeg() < this.route.getLegs().size() - 1) {
                this.state.setFirstTimestampInsideStationArea(System.currentTimeMillis());
            }
            Log.d(TAG, "distNextLeg " + location.distanceTo(nextLegTransitLocation) + " consider " + considerArrivedAtTransportMinDistance);
            // The walk ends when the user is within the radius, has spent more than 240 s in the
            // 200 m zone, or the leg is a single zero-length step.
            if (
                    location.distanceTo(nextLegTransitLocation) <= considerArrivedAtTransportMinDistance ||
                            (
                                    this.state.getFirstTimestampInsideStationArea() != -1 &&
                                            Math.abs(
                                                    TimeUnit.SECONDS.convert(
                                                            System.currentTimeMillis() - this.state.getFirstTimestampInsideStationArea(),
                                                            TimeUnit.MILLISECONDS
                                                    )) > 240
                            ) ||
                            (
                                    this.route.getLegs().get(this.state.getLeg()).getSteps().size() == 1 &&
                                            this.route.getLegs().get(this.state.getLeg()).getSteps().get(0).getDistance() == 0
                            )
            ) {
                // The step is set to the last one because finishedStep adds one, which pushes it
                // past the end and moves to the next leg.
                this.state.setStep(this.route.getLegs().get(this.state.getLeg()).getSteps().size() - 1);
                this.finishedStep();
                return;
            }
        }

        // Seconds are truncated, so timeDiff > 1 means at least 2 full seconds since the last
        // search. Example: 1999 ms converts to 1 and is skipped.
        Calendar date = Calendar.getInstance();
        double timeDiff = -1;
        if (this.state.getLastJumpCheck() != null) {
            date.setTime(this.state.getLastJumpCheck());
            timeDiff = Math.abs(TimeUnit.SECONDS.convert(System.currentTimeMillis() - date.getTimeInMillis(), TimeUnit.MILLISECONDS));
        }
        if (
                this.state.getLastJumpCheck() == null || timeDiff > 1
        ) {
            this.state.setLastJumpCheck(new Date());
            JumpState_DTO jumpState = this.locationSM.closestPointOnCurrentLeg(this.state);
            double closestDist = 0;
            if (jumpState != null) {
                jumped = true;
                System.out.println("newClosest " + jumpState.getStep());
                // Builds a new state carrying over the illegal-position data together with the new
                // step, closest point and distances.
                TripState_DTO newState = new TripState_DTO();
                newState.setLeg(this.state.getLeg());
                newState.setStep(jumpState.getStep());
                newState.setUserIllegalLocation(this.state.getUserIllegalLocation());
                newState.setWarnedUserIllegal(this.state.isWarnedUserIllegal());
                newState.setUserIllegalLeg(this.state.getUserIllegalLeg());
                newState.setClosestLegCoordinateIndex(jumpState.getClosestPointIndexOnCoordinates());
                newState.setClosestLocationOnLegLine(jumpState.getClosestPointOnRouteLine());
                newState.setDistanceToStep(jumpState.distanceToWaypoint());
                // Staying on the same step keeps the earlier distance; a new step seeds the
                // previous distance with the distance to its waypoint plus the offset from the
                // line.
                if (this.state.getStep() == jumpState.getStep()) {
                    newState.setPrevDistToStep(oldDistance);
                } else {
                    newState.setPrevDistToStep(jumpState.distanceToWaypoint() + jumpState.distanceToClosestPointOnLine());
                }
                closestDist = jumpState.distanceToClosestPointOnLine();
                Log.d(TAG, "## " + jumpState.getCurrentLocation().toString() + " closest " + jumpState.getStep() + " " + jumpState.getClosestPointOnRouteLine().toString());

                MyLocation prevLocation;
                double remainingDistance = 0.0;
                Log.d(TAG, "## remaining " + remainingDistance);
                // The remaining distance follows the polyline from the projected point. Without a
                // polyline it is the projected point to the step destination plus the lengths of
                // later steps. Example: on step 1 of 3, 50 m to go plus a 200 m step 2 gives 250
                // m.
                List<PickLatLng> decoded = this.route.getLegs().get(jumpState.getLeg()).getPolyline().getDecodedPolyline();
                if (decoded != null) {
                    prevLocation = jumpState.getClosestPointOnRouteLine();
                    int closestPointIndexOnCoordinates = jumpState.getClosestPointIndexOnCoordinates();
                    for (int i = closestPointIndexOnCoordinates; i <= decoded.size() - 1; i++) {
                        MyLocation coord = Utils.parseLatLngToLocation(decoded.get(i));
                        remainingDistance += prevLocation.distanceTo(coord);
                        prevLocation = coord;
                    }
                } else {
                    remainingDistance += (jumpState.getClosestPointOnRouteLine().distanceTo(jumpState.getStepDestination()));
                    if (newState.getStep() < this.route.getLegs().get(this.state.getLeg()).getSteps().size() - 1) {
                        for (int i = newState.getStep() + 1; i <= this.route.getLegs().get(this.state.getLeg()).getSteps().size() - 1; i++) {
                            remainingDistance += this.route.getLegs().get(this.state.getLeg()).getSteps().get(i).getDistance();
                        }
                    }
                }
                newState.setRemainingDistanceInLeg(remainingDistance);
                int oldStepIndex = this.state.getStep();
                this.state = newState;
                // With at most 5 m left, the leg is treated as finished.
                if (remainingDistance <= 5) { // treat an almost finished leg as finished
                    this.state.setStep(this.route.getLegs().get(this.state.getLeg()).getSteps().size());
                    this.finishedStep();
                } else if (newState.getStep() > oldStepIndex) {
                    this.state.setStep(this.state.getStep() - 1);
                    this.finishedStep();
                }
            }
            // Falls back to a waypoint search when no closest point was found, the user is moving
            // away from the step, or is more than 10 m from the line.
            if (!jumped ||
                    this.state.getDistanceToStep() > this.state.getPrevDistToStep() ||
                    closestDist > 10) {
                Log.d(TAG, "try jump");
                UserTripStatus status = this.locationSM.jumpToNearestWaypoint(
                        this.state,
                        this.state.getDistanceToStep(),
                        false);
                updateState(status);
            }
        }
    }

    private void finishedStep() {
        // Clearing the last search time lets the next fix search at once.
        this.state.setLastJumpCheck(null);
        int oldLegIndex = this.state.getLeg();
        RouteLeg_DTO leg;
        // Only walking legs advance by step; transit legs advance through lastStop.
        if ((leg = getCurrentLeg()) != null && (leg.getRecommendedTransitDetails() == null || leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) {
            this.state.setStep(this.state.getStep() + 1);
        }
        if (this.state.getLeg() >= this.route.getLegs().size()) {
            this.notifyChangedStep(oldLegIndex);
        } else {
            // The leg is complete when a walking leg's step is past its last step, or a transit
            // leg has no stops left. Then every per-leg field is reset and the leg index moves on.
            if ((this.route.getLegs().size() > this.state.getLeg() &&
                    (this.route.getLegs().get(this.state.getLeg()).getRecommendedTransitDetails() == null || this.route.getLegs().get(this.state.getLeg()).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)) &&
                    this.state.getStep() >= this.route.getLegs().get(this.state.getLeg()).getSteps().size() ||
                    (
                            (leg = getCurrentLeg()) != null &&
                                    leg.getRecommendedTransitDetails() != null &&
                                    leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                                    getRemainingStopsInLeg().size() == 0
                    )
            ) {
                this.state.setFirstTimestampInsideStationArea(-1);

                this.state.setStep(0);
                this.state.setLastStop(0);
                this.state.setWarnedUserNotOnTime(false);
                this.state.setWarnedTransportNotOnTime(false);
                this.state.setLeftStation(false);
                this.state.setOnBoard(false);
                this.state.setLeg(this.state.getLeg() + 1);
                this.state.setLeftStationTimestamp(null);
                this.state.setWarnedApproachingStation("");
                this.state.setGetOffNextAlertSet(false);
                this.state.setWarnedUserIllegal(false);
                this.state.setUserIllegalLocation(null);
                this.state.setUserIllegalLeg(-1);
                this.state.setClosestLocationOnLegLine(null);
                this.state.setClosestLegCoordinateIndex(-1);
                this.state.setUsingTransitDetails(null);
                this.state.cleanTransitStepData();
            }
            // Notified in both cases, with the old leg index so the listener can tell a step
            // change from a leg change.
            this.notifyChangedStep(oldLegIndex);
        }
    }

    public boolean shouldWarnOnLeftStation() {
        return false;
    }

    /**
     * Asks the listener to validate each ticket for the leg that has no validations yet.
     */
    private void validateTickets(int legIndex) {
        if (route.getLegsTickets() == null || !route.getLegsTickets().containsKey(legIndex))
            return;

        List<String> ticketIds = route.getLegsTickets().get(legIndex);
        RouteStop_DTO stop = null;
        if (route.getLegs().get(legIndex).getRecommendedTransitDetails() != null && route.getLegs().get(legIndex).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            stop = route.getLegs().get(legIndex).getRecommendedTransitDetails().getDepartureStop();
        }

        // The step index of the closest point on the route is used as an index into the used
        // stops. When it is in range, that stop replaces the departure stop as the validation
        // stop.
        int closestPoint = this.locationSM.getClosestPointOnRoute(this.state, this.state.getDistanceToStep()).getStep();
        if (route.getLegs().get(legIndex).getRecommendedTransitDetails() != null && route.getLegs().get(legIndex).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                closestPoint < route.getLegs().get(legIndex).getRecommendedTransitDetails().getUsedStops().size()) {
            stop = route.getLegs().get(legIndex).getRecommendedTransitDetails().getUsedStops().get(closestPoint);
        }

        for (String ticketId : ticketIds) {
            Ticket_DTO ticket = this.route.getTickets().get(ticketId);
            if (ticket != null && ticket.getValidations().isEmpty()) {
                if (ds != null) {
                    // Passes the first agency of the leg's line and false as the last flag.
                    ds.validateTicket(
                            ticket,
                            stop,
                            route.getLegs().get(legIndex).getRecommendedTransitDetails().getLine().getAgencies().get(0),
                            false
                    );
                }
            }
        }
    }

    /**
     * Stores the instruction and saves the state to shared preferences straight away.
     */
    public void updateCurrentInstruction(InstructionNotification instruction) {
        this.state.setCurrentInstruction(instruction);
        TripPersistence_DAL.updateLiveTripState(
                this.state,
                this.context.getSharedPreferences(TripPersistence_DAL.TRIP_PREFS, Context.MODE_PRIVATE));
    }

    /**
     * Updates the state after a step or leg change and notifies the listener
     *
     * @param oldLeg
     */
    private void notifyChangedStep(int oldLeg) {
        // Past the last leg: arrival is reported and nothing else runs.
        if (this.state.getLeg() >= this.route.getLegs().size()) {
            if (this.ds != null) {
                this.ds.arrivedAtDestination(false);
            }
        } else {
            // Walking step: both distances start from the step length, and a new leg also resets
            // the remaining distance and the leg start time.
            RouteStep_DTO currentStep = this.getCurrentStep();
            if (currentStep != null) {
                this.state.setPrevDistToStep(currentStep.getDistance());
                this.state.setDistanceToStep(currentStep.getDistance());
                if (oldLeg != this.state.getLeg()) {
                    this.state.setRemainingDistanceInLeg(currentStep.getDistance());
                    this.state.setCurrentLegStarted(new Date());
                }
            } else if (this.state.getLastStop() == 0 && !this.state.isLeftStation()) {
                MyLocation lastLocation = Utils.getLastLocation(this.context, false);
                if (lastLocation != null) {

                    MyLocation nextStop = null;
                    if (
                            getCurrentLeg().getRecommendedTransitDetails() != null &&
                                    getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                                    getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() > 0
                    ) {
                        nextStop = Utils.parseLatLngToLocation(
                                getCurrentLeg()
                                        .getRecommendedTransitDetails()
                                        .getUsedStops()
                                        .get(0)
                                        .getLocation()
                        );
                    }
                    if (nextStop != null) {
                        this.state.setPrevDistToStep(nextStop.distanceTo(lastLocation));
                        this.state.setDistanceToStep(this.state.getPrevDistToStep());
                    }
                }
            } else if (this.getCurrentLeg().getRecommendedTransitDetails() != null && this.getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                this.state.setOnBoard(true);
                if (oldLeg != this.state.getLeg()) {
                    this.state.setRemainingDistanceInLeg(route.getLegs().get(this.state.getLeg()).getDistance());
                    this.state.setCurrentLegStarted(new Date());
                }
                this.updateStateDistancesForTransitLeg();
            }
            // The state is saved before the listener learns of the change.
            if (this.ds != null) {
                this.ds.storeTripState();
                this.ds.finishedStep(this.state.getLeg(), oldLeg);
            }

            // On board a transit leg, tickets without validations are sent for validation.
            if (this.getCurrentLeg() != null && this.getCurrentLeg().getRecommendedTransitDetails() != null && this.getCurrentLeg().getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                if (this.state.isOnBoard()) {
                    validateTickets(this.state.getLeg());
                }
            }
        }
    }

    /**
     * Called whenever lastStop or leftStation changes on a transit leg.
     */
    private void notifyPassedStop() {
        // The first departure from stop 0, or any later stop, marks the user on board once; the
        // listener is told and the tickets are validated.
        if (!this.state.isOnBoard() && (this.state.isLeftStation() || this.state.getLastStop() > 0)) {
            this.state.setOnBoard(true);
            if (this.ds != null) {
                this.ds.onBoard(this.state.getLeg());
            }
            this.validateTickets(this.state.getLeg());
        }

        if (this.ds != null) {
            this.ds.storeTripState();
        }

        // No stops left: the leg ends if the rules allow it; otherwise the listener only hears of
        // a passed stop.
        if (getRemainingStopsInLeg().size() == 0 || this.state.getLeg() >= this.route.getLegs().size()) {
            // check if can change leg
            if (this.shouldAllowLegChange(this.state)) {
                this.finishedStep();
            } else {
                if (this.ds != null) {
                    this.ds.passedStop();
                }
            }
        } else {
            // More stops ahead: the search throttle is cleared and the distances are reset for the
            // next segment.
            this.state.setLastJumpCheck(null);
            this.updateStateDistancesForTransitLeg();

            if (this.ds != null) {
                this.ds.passedStop();
            }
        }
    }

    /**
     * Resets the distance baseline for the current transit segment.
     */
    private void updateStateDistancesForTransitLeg() {
        // This branch handles no current leg, no transit details, or no used stops; the distance
        // is then measured between the leg's endpoints.
        if (getCurrentLeg() == null || getCurrentLeg().getRecommendedTransitDetails() == null || getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() == 0) {
            if (
                    getCurrentLeg() != null &&
                            getCurrentLeg().getRecommendedTransitDetails() != null &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() > this.state.getLastStop() &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().size() > this.state.getLastStop() + 1 &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().get(this.state.getLastStop()) != null &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().get(this.state.getLastStop()).getLocation() != null &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().get(this.state.getLastStop() + 1) != null &&
                            getCurrentLeg().getRecommendedTransitDetails().getUsedStops().get(this.state.getLastStop() + 1).getLocation() != null
            ) {
                MyLocation lastStop = Utils.parseLatLngToLocation(
                        getCurrentLeg()
                                .getRecommendedTransitDetails()
                                .getUsedStops()
                                .get(this.state.getLastStop())
                                .getLocation()
                );
                MyLocation nextStop = Utils.parseLatLngToLocation(
                        getCurrentLeg()
                                .getRecommendedTransitDetails()
                                .getUsedStops()
                                .get(this.state.getLastStop() + 1)
                                .getLocation()
                );
                this.state.setPrevDistToStep(nextStop.distanceTo(lastStop));
                this.state.setDistanceToStep(this.state.getPrevDistToStep());
            } else {
                MyLocation from = Utils.parseLatLngToLocation(getCurrentLeg().getFrom());
                MyLocation to = Utils.parseLatLngToLocation(getCurrentLeg().getTo());

                this.state.setPrevDistToStep(from.distanceTo(to));
                this.state.setDistanceToStep(this.state.getPrevDistToStep());
            }
        } else {
            // With used stops, the previous distance is the straight line from departure to
            // arrival and the current one is from the last location to arrival. Example: stops 3
            // km apart with the user 1.2 km from arrival gives 3000 and 1200.
            MyLocation to = Utils.parseLatLngToLocation(getCurrentLeg().getRecommendedTransitDetails().getArrivalStop().getLocation());
            if (to != null) {
                MyLocation from = Utils.parseLatLngToLocation(getCurrentLeg().getRecommendedTransitDetails().getDepartureStop().getLocation());
                if (from != null) {
                    this.state.setPrevDistToStep(to.distanceTo(from));
                    MyLocation lastLocation = Utils.getLastLocation(this.context, false);
                    if (lastLocation != null) {
                        this.state.setDistanceToStep(lastLocation.distanceTo(to));
                    } else {
                        this.state.setDistanceToStep(this.state.getPrevDistToStep());
                    }
                    return;
                }
            }
            // When either stop has no coordinates, the leg distance is used for both.
            this.state.setPrevDistToStep(getCurrentLeg().getDistance());
            this.state.setDistanceToStep(getCurrentLeg().getDistance());
        }
    }

    /**
     * Returns the live object; it is replaced when legs change, so fetch it again after updates.
     */
    public TripState_DTO getState() {
        return state;
    }

    public void setState(TripState_DTO state) {
        this.state = state;
    }

    public Route_DTO getRoute() {
        return route;
    }

    /**
     * Only the route is swapped; the location state machine keeps the leg list it was given in the
     * constructor.
     */
    public void setRoute(Route_DTO route) {
        this.route = route;
    }

    public UserLocation_SM getLocationSM() {
        return locationSM;
    }

    public boolean isAllowJumps() {
        return allowJumps;
    }

    /**
     * Takes effect from the next fix; it changes transit thresholds and how updateState filters
     * proposals.
     */
    public void setAllowJumps(boolean allowJumps) {
        this.allowJumps = allowJumps;
    }
}

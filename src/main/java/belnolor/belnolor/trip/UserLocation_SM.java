/*
 * Tracks the user's newest location fixes against a route made of walking and transit legs and
 * decides which leg, step or stop the user is at. jumpToNearestWaypoint reads the newest fix and
 * calls getClosestPointOnRoute to find the best match from the current leg onwards. It reports
 * matches that are too far off the line or heading the wrong way as ILLEGAL, and otherwise
 * advances a duplicate of the trip state through updateStateForWalkingLeg or
 * updateStateForTransitLeg. legs must be set and at least one fix added before any search, because
 * every search indexes the last fix and the state's leg directly.
 */
package belnolor.belnolor.trip;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStep_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.utils.Utils;

public class UserLocation_SM {
    /**
     * Recent fixes, newest last. Every search reads only the last element, so callers must add a
     * fix through newLocation before searching.
     */
    private List<MyLocation> locations = new ArrayList<>();
    /**
     * Route legs. A TripState_DTO leg number is an index into this list, so replacing it changes
     * what every stored leg number refers to.
     */
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private List<Integer> readjustedLeg = new ArrayList<>();

    private String TAG = "UserLocation_SM";

    /**
     * Returns the list object itself, so changes made through it change this instance.
     */
    public List<Integer> getReadjustedLeg() {
        return readjustedLeg;
    }

    public void setReadjustedLeg(List<Integer> readjustedLeg) {
        this.readjustedLeg = readjustedLeg;
    }

    /**
     * Holds at most two entries. Adding to an empty list gives [a], then [a, b]. A third fix c
     * clears the list and adds c twice, giving [c, c], so the last element is always the newest
     * fix.
     */
    public void newLocation(MyLocation location) {
        if(locations.size() ==2) {
            locations.clear();
            locations.add(location);
        }
        locations.add(location);
    }

    //waypoint of a step (walking) or of a used stop (transit)
    private MyLocation fetchWaypointLocation(RouteLeg_DTO leg, int lastStep){
        // A leg counts as walking when it has no recommended transit details or its mode is
        // WALKING. For such a leg the waypoint is the end of step lastStep, and the method returns
        // null when the index is past the last step or that step has no end.
        if(leg.getRecommendedTransitDetails()==null||leg.getMode()== RouteTransitDetails_DTO.TravelMode.WALKING){
            if(lastStep < leg.getSteps().size() && leg.getSteps().get(lastStep).getTo() !=null){
                return Utils.parseLatLngToLocation(leg.getSteps().get(lastStep).getTo());
            }
        }else{
            // For a transit leg, lastStep indexes the used stops. When no used stop fits, index 0
            // falls back to the departure stop and any other index falls back to the arrival stop.
            // With no used stops, index 0 therefore gives departure and 1 gives arrival, matching
            // the two places that the searches assume in that case.
            if(lastStep < leg.getRecommendedTransitDetails().getUsedStops().size() && leg.getRecommendedTransitDetails().getUsedStops().get(lastStep).getLocation()!=null){
                return Utils.parseLatLngToLocation(leg.getRecommendedTransitDetails().getUsedStops().get(lastStep).getLocation());
            } else if(lastStep == 0) {
                return Utils.parseLatLngToLocation(leg.getRecommendedTransitDetails().getDepartureStop().getLocation());
            } else {
                return Utils.parseLatLngToLocation(leg.getRecommendedTransitDetails().getArrivalStop().getLocation());
            }
        }
        return null;
    }

    /**
     * Works on a copy of tripState. Returns ILLEGAL with the current location when off route or
     * heading wrong; otherwise FOLLOWING with the copy, possibly advanced. threshold is the
     * walking waypoint radius and also the starting search distance.
     */
    public UserTripStatus jumpToNearestWaypoint(TripState_DTO tripState, Double threshold, boolean bruteForce){
        // All changes go to the duplicate, so the caller's tripState is left as it was unless a
        // FOLLOWING result carries the copy back.
        TripState_DTO updatedTripState = tripState.duplicate();
        // When the state's leg is past the last leg, or the newest fix is null, no search runs and
        // the unchanged copy is returned as FOLLOWING.
        if((updatedTripState.getLeg()<legs.size())&& locations.get(locations.size()-1)!=null) {

            MyLocation currentLocation = locations.get(locations.size() - 1);
            JumpState_DTO bestMatchingWaypoint = getClosestPointOnRoute(updatedTripState, threshold);


            // Decided from the current leg, not the matched one. It selects the tolerances below
            // and whether the over-400 m replacement may happen.
            boolean isWalkingLeg = true;
            //is walking leg
            if(legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails()==null||legs.get(updatedTripState.getLeg()).getMode()== RouteTransitDetails_DTO.TravelMode.WALKING){
                isWalkingLeg= true;
            } else{
                isWalkingLeg=false;
            }

            // A match on another leg lying over 400 m from its line, while walking, is replaced by
            // one numbered as the current leg. It is placed at the current leg's start and aimed at
            // the current step's end.
            if(bestMatchingWaypoint.getLeg()!=updatedTripState.getLeg()&& bestMatchingWaypoint.distanceToClosestPointOnLine()>400&&isWalkingLeg) {
                bestMatchingWaypoint = new JumpState_DTO(updatedTripState.getLeg(), updatedTripState.getStep(), new MyLocation(Utils.parseLatLngToLocation(legs.get(updatedTripState.getLeg())
                        .getFrom())),new MyLocation(Utils.parseLatLngToLocation(legs.get(updatedTripState.getLeg())
                        .getFrom())), currentLocation, new MyLocation(Utils.parseLatLngToLocation(legs.get(updatedTripState.getLeg()).getSteps().get(updatedTripState.getStep()).getTo())), 0 );//illegal state
            }

            //illegal/absurd state
            if (bestMatchingWaypoint.getLeg() == updatedTripState.getLeg()){
                boolean wrongDirection = isHeadedInWrongDirection(bestMatchingWaypoint);

                boolean nearPrevious = false;

                double distanceToClosest= bestMatchingWaypoint.distanceToClosestPointOnLine();


                // Tolerated distance from the line: 40 m on a walking leg, 160 m on a bus leg and
                // 500 m on any other transit leg.
                double maxDistanceTolerated = 500;
                boolean checkDistance = false;
                if (isWalkingLeg){
                    maxDistanceTolerated = 40;
                }else{
                    if(legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails().getVehicleType()== RouteVehicle_DTO.VehicleType.BUS){
                        maxDistanceTolerated=160;
                    }
                }

                // On a transit leg the distance is checked only after the first stop is passed or
                // the station was left. A rider still waiting at the first stop is judged on
                // heading alone.
                if(isWalkingLeg||updatedTripState.getLastStop()>0||updatedTripState.isLeftStation()){

                    checkDistance =true;


                }

                // A brute-force check always measures distance, and it uses a single 200 m limit
                // whatever the leg type.
                if (bruteForce){
                    checkDistance = true;
                    maxDistanceTolerated=200;
                }

                // For example, a walker 55 m from the line fails the 40 m limit even when heading
                // the right way, while a wrong heading fails regardless of distance.
                if (wrongDirection || (checkDistance &&distanceToClosest> maxDistanceTolerated)) {

                    // Only at the very start of the current leg (step 0 walking, or stop 0 on
                    // transit) can the user plausibly still be finishing the leg before.
                    if ((isWalkingLeg && updatedTripState.getStep() == 0) || (!isWalkingLeg && updatedTripState.getLastStop() == 0)) {
                        nearPrevious = true;

                    }
                    if (updatedTripState.getLeg() > 0 && nearPrevious) {
                        // Searches the whole previous leg from its first step, counting only
                        // points closer than the current-leg distance. If that leg's line is as
                        // close or closer, the mismatch is put down to a late transition and the
                        // state is kept.
                        JumpState_DTO bestMatchingWaypointPrevious = closestPointOnLeg(updatedTripState.getLeg() - 1, 0, distanceToClosest, false);
                        if (bestMatchingWaypointPrevious != null) {
                            if (bestMatchingWaypointPrevious.distanceToClosestPointOnLine() <= distanceToClosest) {
                                //continue with previous leg
                                Log.d(TAG, "jumpToNearestWaypoint: ### ignore illegal state - finishing previous leg");
                                return new UserTripStatus(UserTripStatus.Status.FOLLOWING, updatedTripState);
                            }
                        }
                    }
                    Log.d(TAG, "jumpToNearestWaypoint: " + distanceToClosest + " legDist " + legs.get(updatedTripState.getLeg()).getDistance());
                    // Carries the current fix so the caller knows where the user left the route;
                    // the returned state is the unmodified copy.
                    return new UserTripStatus(UserTripStatus.Status.ILLEGAL, updatedTripState, currentLocation);//illegal/absurd state
                }
            }

            // While riding, a match on a later leg must beat the current leg's line by more than
            // 50 m. For example, 120 m to the current leg against 80 m to the later one keeps the
            // current leg, because 120 < 130.
            if (legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails() != null && legs.get(updatedTripState.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                //stay on the current transit leg if it is about as close as the later one
                if (bestMatchingWaypoint.getLeg() > updatedTripState.getLeg()) {
                    JumpState_DTO bestMatchingWaypointCurrentLeg = closestPointOnCurrentLeg(updatedTripState);
                    if (bestMatchingWaypointCurrentLeg != null) {
                        if (bestMatchingWaypointCurrentLeg.distanceToClosestPointOnLine() < (bestMatchingWaypoint.distanceToClosestPointOnLine() + 50)) {
                            return new UserTripStatus(UserTripStatus.Status.FOLLOWING, updatedTripState);
                        }
                    }
                }
            }

            // Matches 200 m or more from any line advance nothing and fall through to the
            // unchanged result.
            if (bestMatchingWaypoint.distanceToClosestPointOnLine() <200){
                //if transit - get target stop if next and precise distance to arrive/approach/leave
                if(legs.get(bestMatchingWaypoint.getLeg()).getRecommendedTransitDetails()!=null && legs.get(bestMatchingWaypoint.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING){
                    // Cleared on every transit update, so the station-area timer restarts from the
                    // next check that sets it.
                    updatedTripState.setFirstTimestampInsideStationArea(-1L);
                    updateStateForTransitLeg(currentLocation, bestMatchingWaypoint.distanceToWaypoint(), bestMatchingWaypoint.getClosestPointIndexOnCoordinates(), bestMatchingWaypoint.distanceToClosestPointOnLine(),
                            bestMatchingWaypoint.getStep(), bestMatchingWaypoint.getLeg(), updatedTripState);
                    return new UserTripStatus(UserTripStatus.Status.FOLLOWING, updatedTripState);
                }

                //if walk - set next step
                if (bestMatchingWaypoint.distanceToWaypoint() < threshold && bestMatchingWaypoint.distanceToClosestPointOnLine()<50
                        && ( bestMatchingWaypoint.getStep()!= updatedTripState.getStep() || bestMatchingWaypoint.getLeg() !=updatedTripState.getLeg() )) {
                    // A walking advance needs the fix within threshold of the step's waypoint,
                    // within 50 m of the line, and a step or leg different from the stored one, so
                    // repeating the same step does not rerun the update.
                    updateStateForWalkingLeg(updatedTripState, bestMatchingWaypoint);
                    return new UserTripStatus(UserTripStatus.Status.FOLLOWING, updatedTripState);
                }
            }
            // Returns the caller's original tripState rather than the copy, so nothing found in
            // the search is kept.
            return new UserTripStatus(UserTripStatus.Status.FOLLOWING, tripState);
        }

        // Reached only when the leg index or the fix failed the guard at the top.
        return new UserTripStatus(UserTripStatus.Status.FOLLOWING, updatedTripState);//same state
    }

    /**
     * Moves the state to the matched walking step, then recomputes the remaining distance in the
     * leg and picks the step again from the distance already walked.
     */
    private void updateStateForWalkingLeg(TripState_DTO updatedTripState,  JumpState_DTO bestWaypoint) {
        // The start time is reset only on a change of leg, so switching steps within a leg keeps
        // it.
        if(updatedTripState.getLeg() != bestWaypoint.getLeg()){
            updatedTripState.setCurrentLegStarted(new Date());
        }
        updatedTripState.setStep(bestWaypoint.getStep());
        updatedTripState.setLeg(bestWaypoint.getLeg());
        updatedTripState.setDistanceToStep(bestWaypoint.distanceToWaypoint());

        updatedTripState.setClosestLegCoordinateIndex(bestWaypoint.getClosestPointIndexOnCoordinates());
        updatedTripState.setClosestLocationOnLegLine(bestWaypoint.getClosestPointOnRouteLine());
        // Reset so the sums below accumulate from zero.
        updatedTripState.setRemainingDistanceInLeg(0);

        // Guard so that the step lookups below stay within the leg's step list.
        if(updatedTripState.getLeg()< legs.size() && updatedTripState.getStep() < legs.get(updatedTripState.getLeg()).getSteps().size()) {
            // With a decoded polyline, the remaining distance runs from the closest point through
            // every vertex from the stored index to the line's end.
            if (legs.get(bestWaypoint.getLeg()).getPolyline().getDecodedPolyline() != null) {
                List<PickLatLng> polyline = legs.get(bestWaypoint.getLeg()).getPolyline().getDecodedPolyline();
                MyLocation prevMarker = bestWaypoint.getClosestPointOnRouteLine();
                int j = bestWaypoint.getClosestPointIndexOnCoordinates();

                // For example, a closest point projected onto segment 2–3 has index 3, so the sum
                // is closest→p3 + p3→p4 + … up to the last vertex.
                while (j < polyline.size()) {
                    MyLocation nextMarker = Utils.parseLatLngToLocation(polyline.get(j));
                    updatedTripState.setRemainingDistanceInLeg(updatedTripState.getRemainingDistanceInLeg() + prevMarker.distanceTo(nextMarker));
                    prevMarker = nextMarker;
                    j++;
                }
            } else {
                // Without a polyline it is the straight distance from the closest point to the
                // step's end, plus the listed distances of every later step.
                updatedTripState.setRemainingDistanceInLeg(updatedTripState.getRemainingDistanceInLeg()+ bestWaypoint.getClosestPointOnRouteLine().distanceTo(bestWaypoint.getStepDestination()));
                if (updatedTripState.getStep() < legs.get(updatedTripState.getLeg()).getSteps().size() - 1) {
                    for (int i = updatedTripState.getStep() + 1; i < legs.get(updatedTripState.getLeg()).getSteps().size(); i++) {
                        updatedTripState.setRemainingDistanceInLeg(updatedTripState.getRemainingDistanceInLeg()+legs.get(updatedTripState.getLeg())
                                .getSteps()
                                .get(i)
                                .getDistance()
                        );
                    }
                }
            }

            // Picks the step again, so a match whose step number is off by one still lands on the
            // step covering the walked distance.
            int refinedStep = updatedTripState.getStep();
            //distance walked in current leg
            double distanceTravelledInCurrentLeg = legs.get(updatedTripState.getLeg()).getDistance()-updatedTripState.getRemainingDistanceInLeg();
            // Always true under the guard above, so the search below always runs.
            if (refinedStep < legs.get(updatedTripState.getLeg()).getSteps().size()) {
                //pick the step whose distance range contains the distance walked
                double stepSum = 0;
                // Builds cumulative step ranges. With steps of 100, 150 and 80 m and a leg of 330
                // m, 200 m remaining means 130 m walked, which lies in [100, 250) and selects step
                // 1. A walked distance below zero or beyond the sum matches no range and keeps the
                // matched step.
                for (int i = 0; i < legs.get(updatedTripState.getLeg()).getSteps().size(); i++) {
                    if (distanceTravelledInCurrentLeg >= stepSum && distanceTravelledInCurrentLeg < stepSum+legs.get(updatedTripState.getLeg()).getSteps().get(i ).getDistance()){
                        refinedStep =i ;
                    }
                    stepSum +=legs.get(updatedTripState.getLeg()).getSteps().get(i).getDistance();
                }
            }
            updatedTripState.setStep(refinedStep);
        }
    }

    //get closest point on the route, from the current leg onwards
    public JumpState_DTO getClosestPointOnRoute(TripState_DTO state, double currentClosestDistance) {
        // Searches the current leg and every later leg, so a jump can skip forward but never back.
        MyLocation currentLocation = locations.get(locations.size() - 1);
        // The place to search from is the step on walking legs and the last stop passed on transit
        // legs.
        int currentLegNavigationPlace= state.getStep();
        if (legs.get(state.getLeg()).getRecommendedTransitDetails() != null && legs.get(state.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            currentLegNavigationPlace= state.getLastStop();
        }

        // The leg's end is the fallback point whenever no waypoint is found.
        MyLocation closestPointOnRoute = new MyLocation(Utils.parseLatLngToLocation(legs.get(state.getLeg()).getTo()));
        MyLocation closestNextPointOnRoute =  new MyLocation(Utils.parseLatLngToLocation(legs.get(state.getLeg()).getTo()));
        // The starting distance to beat is the caller's threshold, or, when the state stores a
        // closest point on the line, the fix's distance to that point.
        double distanceToCurrentClosestPoint = currentClosestDistance;

        if(state.getClosestLocationOnLegLine() != null) {
            distanceToCurrentClosestPoint = currentLocation.distanceTo(state.getClosestLocationOnLegLine());
        }
        // Kept as the reference for a jump. Only a leg that comes at least 60 m closer than this
        // can move the result.
        double distanceToPreviousClosestPoint = distanceToCurrentClosestPoint;
        MyLocation currentWaypoint = new MyLocation(Utils.parseLatLngToLocation(legs.get(state.getLeg()).getTo()));
        MyLocation waypointLocation = fetchWaypointLocation(legs.get(state.getLeg()), currentLegNavigationPlace);
        if(waypointLocation!=null){
            currentWaypoint=waypointLocation;
            closestNextPointOnRoute = waypointLocation;
        }

        if(state.getClosestLocationOnLegLine() != null){
            closestPointOnRoute=state.getClosestLocationOnLegLine();
        }else{
            closestPointOnRoute=currentWaypoint;
        }
        // Starts as the state's own leg and place, so the result stays there when no later
        // candidate is clearly better.
        JumpState_DTO res = new JumpState_DTO(state.getLeg(), currentLegNavigationPlace, closestPointOnRoute, closestNextPointOnRoute, currentLocation, closestNextPointOnRoute, 0);//initialize to current leg

        int index = 0;

        // The best distance is not reset between legs, so a later leg registers a hit only when it
        // beats everything seen on the earlier ones.
        for(int l = state.getLeg(); l<=legs.size()-1; l++){
            // Number of places on a leg: its steps when walking, its used stops on transit, or 2
            // (departure and arrival) when it has no used stops.
            int maxLegStop = 0;
            if(legs.get(l).getSteps() != null){
                maxLegStop=legs.get(l).getSteps().size();
            }
            if(legs.get(l).getRecommendedTransitDetails()!=null&&legs.get(l).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING){
                if(legs.get(l).getRecommendedTransitDetails().getUsedStops().size()>0){
                    maxLegStop=legs.get(l).getRecommendedTransitDetails().getUsedStops().size();
                }else{
                    maxLegStop=2;
                }
            }


            // For each segment j to j+1, three candidates are tested: vertex j, the line's final
            // vertex, and the fix's projection onto the segment. The smallest distance wins.
            List<PickLatLng> points = legs.get(l).getPolyline().getDecodedPolyline();
            int j = 0;
            boolean intersection =false;

            if(points != null){
                if(points.size()>1){
                    // Index records the vertex that the closest point lies before: j for a vertex
                    // hit, j+1 for a projection, and the last index for the final vertex.
                    while (j<=points.size()-2) {
                        MyLocation point = new MyLocation(Utils.parseLatLngToLocation(points.get(j)));
                        if (currentLocation.distanceTo(point)<distanceToCurrentClosestPoint) {
                            closestNextPointOnRoute = new MyLocation(Utils.parseLatLngToLocation(points.get(j+1)));
                            distanceToCurrentClosestPoint = currentLocation.distanceTo(point);
                            index = j;
                            closestPointOnRoute = point;
                            intersection  = true;
                        }
                        // The final vertex is tested again in every pass. Once it wins, its own
                        // position also serves as the next point because nothing follows it.
                        point = new MyLocation(Utils.parseLatLngToLocation(points.get(points.size()-1)));
                        if (currentLocation.distanceTo(point)<distanceToCurrentClosestPoint) {
                            index = points.size()-1;
                            distanceToCurrentClosestPoint = currentLocation.distanceTo(point);
                            closestPointOnRoute = point;
                            closestNextPointOnRoute = closestPointOnRoute;
                            intersection  = true;
                        }

                        // A null projection is skipped, which leaves the vertex candidates to
                        // cover that segment.
                        MyLocation closest =  currentLocation.projectToSegment(points.get(j),points.get(j+1));
                        if(closest!=null) {
                            if(currentLocation.distanceTo(closest)<distanceToCurrentClosestPoint){
                                closestNextPointOnRoute = new MyLocation(Utils.parseLatLngToLocation(points.get(j + 1)));
                                distanceToCurrentClosestPoint = currentLocation.distanceTo(closest);
                                index = j + 1;
                                intersection  = true;
                                closestPointOnRoute = closest ;
                            }

                        }
                        j++;
                    }
                }

                // Only the leg the result currently points at gets its line data refreshed, so
                // that leg's result carries index and closest point from this scan.
                if(l==res.getLeg()){
                    res.setClosestPointIndexOnCoordinates(index);
                    res.setClosestPointOnRouteLine(closestPointOnRoute);
                    res.setNextClosestPointOnRouteLine(closestNextPointOnRoute);
                }
                // For example, a previous distance of 150 m and a new one of 80 m jump, since 80 +
                // 60 < 150 and 150 > 100. Requiring more than 100 m keeps small improvements near
                // the line from jumping legs.
                if(intersection==true &&(distanceToCurrentClosestPoint+60)<distanceToPreviousClosestPoint && distanceToPreviousClosestPoint > 100) {
                    // When the place to search from is already past the leg's last place, the
                    // current result is returned at once and no later leg is examined.
                    if(currentLegNavigationPlace > maxLegStop-1 || maxLegStop==0){
                        return res;
                    }
                    // Among this leg's remaining places, the waypoint nearest the fix is chosen,
                    // each new one compared against the last accepted one's waypoint distance.
                    double currentMinWaypointDistance = -1;
                    for(int lstop = currentLegNavigationPlace; lstop < maxLegStop; lstop++){
                        MyLocation otherWaypoint = fetchWaypointLocation(legs.get(l), lstop);
                        if(otherWaypoint != null  && (currentMinWaypointDistance == -1 || currentLocation.distanceTo(otherWaypoint)<currentMinWaypointDistance) ) {

                            int jumpStep = lstop;
                            // On walking legs the recorded step is one less than the waypoint
                            // index, while transit legs record the stop index itself.
                            if(lstop > 0 && (legs.get(l).getRecommendedTransitDetails()==null || legs.get(l).getMode()==RouteTransitDetails_DTO.TravelMode.WALKING)){
                                jumpStep = lstop - 1;
                            }
                            res = new JumpState_DTO(l, jumpStep, closestPointOnRoute, closestNextPointOnRoute, currentLocation, otherWaypoint, index);
                            currentMinWaypointDistance=res.distanceToWaypoint();
                            // Raises the bar, so a still later leg has to come another 60 m closer
                            // to win.
                            distanceToPreviousClosestPoint = distanceToCurrentClosestPoint;
                        }
                    }
                }
            }else{//not a line
                // Legs without a decoded line are judged by waypoints only. A waypoint must be 300
                // m closer than the current result's waypoint to win.
                while(currentLegNavigationPlace <= maxLegStop-1 ){
                    MyLocation otherWaypoint = fetchWaypointLocation(legs.get(l), currentLegNavigationPlace);
                    // Skips the place the result already names on the starting leg, so it is never
                    // replaced by itself.
                    if(otherWaypoint!=null && currentLocation.distanceTo(otherWaypoint)+300 < res.distanceToWaypoint() && !(l==state.getLeg() && currentLegNavigationPlace==res.getStep() )){
                        int jumpStep = currentLegNavigationPlace;
                        if(currentLegNavigationPlace > 0 && (legs.get(l).getRecommendedTransitDetails()==null|| legs.get(l).getMode()==RouteTransitDetails_DTO.TravelMode.WALKING)){
                            jumpStep = currentLegNavigationPlace - 1;
                        }
                        res = new JumpState_DTO(l, jumpStep, otherWaypoint, otherWaypoint, currentLocation, otherWaypoint, 0);
                    }
                    currentLegNavigationPlace++;
                }
            }
            // Later legs are searched from their first place.
            currentLegNavigationPlace=0;
        }
        Log.d(TAG, "getClosestPointOnRoute: previous " +
                state.getLeg() + " " +
                state.getStep() + " " +
                state.getLastStop() + " " +
                currentClosestDistance);
        Log.d(TAG, "getClosestPointOnRoute: --- jump to " +
                res.getLeg() + " " +
                res.getStep() + "  nextc " +
                res.getNextClosestPointOnRouteLine().getLatitude() + ";" + res.getNextClosestPointOnRouteLine().getLongitude() + " dest " +
                res.getStepDestination().getLatitude() + ";" + res.getStepDestination().getLongitude() + " cl " +
                res.getCurrentLocation().getLatitude() + ";" + res.getCurrentLocation().getLongitude()
                );

        // Logs above compare the incoming state with the chosen jump.
        return res;//return is stored on bestMatchingWaypoint in jumpToNearestWaypoint
    }

    /**
     * Same as the other overload, but bruteForce searches the whole leg from its first place. The
     * state's distance to its step is the distance a point must beat.
     */
    public JumpState_DTO closestPointOnCurrentLeg(TripState_DTO state, boolean bruteForce) {
        int currentStep =  state.getStep();
        if (legs.get(state.getLeg()).getRecommendedTransitDetails() != null && legs.get(state.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            currentStep = state.getLastStop();
        }
        return closestPointOnLeg(state.getLeg(), currentStep, state.getDistanceToStep(), bruteForce);
    }

    /**
     * Searches from the state's current place only.
     */
    public JumpState_DTO closestPointOnCurrentLeg(TripState_DTO state) {
        int currentStep =  state.getStep();
        if (legs.get(state.getLeg()).getRecommendedTransitDetails() != null && legs.get(state.getLeg()).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            currentStep = state.getLastStop();
        }
        return closestPointOnLeg(state.getLeg(), currentStep, state.getDistanceToStep(), false);
    }

    //get closest point on specific leg
    public  JumpState_DTO closestPointOnLeg(int leg, int step, double maxDistance, boolean checkOnEntireLeg){
        // Returns null when the newest fix is null or when no step segment accepts a projection of
        // the closest point.
        int maxLegStop = 0;
        // The search over the whole leg starts from place 0, discarding the given step.
        if(checkOnEntireLeg){
            step=0;
        }


        if(legs.get(leg).getRecommendedTransitDetails()!=null&&legs.get(leg).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING){
            if(legs.get(leg).getRecommendedTransitDetails().getUsedStops().size()<=0){
                maxLegStop=2;
            }else {
                maxLegStop = legs.get(leg).getRecommendedTransitDetails().getUsedStops().size();
            }
        }else{
            maxLegStop=legs.get(leg).getSteps().size();
        }
        // The starting closest point is the waypoint of the given place, or the leg's end when
        // there is none.
        MyLocation closestPointOnRoute = Utils.parseLatLngToLocation(legs.get(leg).getTo());
        MyLocation waypointLocation = fetchWaypointLocation(legs.get(leg), step);
        if(waypointLocation!=null){
            closestPointOnRoute=waypointLocation;
        }

        MyLocation currentLocation = locations.get(locations.size() - 1);
        if(currentLocation!=null) {

            // maxDistance acts as a shrinking bound: only points closer than it replace the
            // starting closest point.
            List<PickLatLng> points = legs.get(leg).getPolyline().getDecodedPolyline();
            //get closest point on this leg's line
            MyLocation closestNextPointOnRoute = closestPointOnRoute;
            int j=0;
            int index =0;
            if(points != null) {
                if (points.size() > 1) {
                    // The final vertex is tested first, and the loop below can still replace it.
                    MyLocation point = new MyLocation(Utils.parseLatLngToLocation(points.get(points.size() - 1)));
                    if (currentLocation.distanceTo(point) < maxDistance) {
                        index = points.size() - 1;
                        maxDistance = currentLocation.distanceTo(point);
                        closestPointOnRoute = point;
                    }
                    closestNextPointOnRoute = closestPointOnRoute;

                    // Unlike the route search, a vertex hit here stores index j+1, the index of
                    // the vertex after it.
                    while (j <= points.size() - 2) {
                        point = new MyLocation(Utils.parseLatLngToLocation(points.get(j)));
                        if (currentLocation.distanceTo(point) < maxDistance) {
                            index = j + 1;
                            maxDistance = currentLocation.distanceTo(point);
                            closestNextPointOnRoute = new MyLocation(Utils.parseLatLngToLocation(points.get(index)));
                            closestPointOnRoute = point;
                        }

                        MyLocation closest = currentLocation.projectToSegment(points.get(j), points.get(j + 1));
                        if (closest != null) {
                            if (currentLocation.distanceTo(closest) < maxDistance) {
                                maxDistance = currentLocation.distanceTo(closest);
                                index = j + 1;
                                closestNextPointOnRoute = new MyLocation(Utils.parseLatLngToLocation(points.get(index)));
                                closestPointOnRoute = closest;
                            }

                        }
                        j++;
                    }

                } else {
                    // A single-vertex line makes that vertex the closest point regardless of
                    // distance.
                    PickLatLng point = points.get(points.size() - 1);
                    if (point != null) {
                        closestPointOnRoute = Utils.parseLatLngToLocation(point);
                    }
                    closestNextPointOnRoute = closestPointOnRoute;

                }
            }


            // The next loop finds which step or stop segment holds the closest point; its end
            // becomes the waypoint of the result.
            MyLocation closestOtherPoint =Utils.parseLatLngToLocation(legs.get(leg).getTo());
            double minDistanceToOtherPoint = -1;
            boolean found = false;
            int bestStep = step;

            // Walking segments run from a step's start to its end. Transit segments run from used
            // stop n to n+1, with the final one ending at the leg's end. With no used stops both
            // passes use the leg's start to its end.
            while (step <= (maxLegStop - 1)) {
                PickLatLng legDepartureLatLng;
                PickLatLng legArrivalLatLng;
                if (legs.get(leg).getRecommendedTransitDetails() != null && legs.get(leg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING){
                    if(legs.get(leg).getRecommendedTransitDetails().getUsedStops().size()>0){
                        legDepartureLatLng=legs.get(leg).getRecommendedTransitDetails().getUsedStops().get(step).getLocation();
                    }else{
                        legDepartureLatLng=legs.get(leg).getFrom();
                    }
                }else{
                    legDepartureLatLng =legs.get(leg).getSteps().get(step).getFrom();
                }

                if (legs.get(leg).getRecommendedTransitDetails() != null && legs.get(leg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING){
                    if(legs.get(leg).getRecommendedTransitDetails().getUsedStops().size()>0&&step<maxLegStop-1){
                        legArrivalLatLng=legs.get(leg).getRecommendedTransitDetails().getUsedStops().get(step+1).getLocation();
                    }else{
                        legArrivalLatLng = legs.get(leg).getTo();
                    }
                }else{
                    legArrivalLatLng =legs.get(leg).getSteps().get(step).getTo();
                }

                if(legDepartureLatLng!=null && legArrivalLatLng!=null){
                    // Projects the closest point, not the fix, so the step is chosen by where on
                    // the line the user was matched.
                    MyLocation cPoint = closestPointOnRoute.projectToSegment(legDepartureLatLng, legArrivalLatLng);
                    if(cPoint!=null){
                        if(minDistanceToOtherPoint ==-1 || closestPointOnRoute.distanceTo(cPoint)<minDistanceToOtherPoint) {
                            closestOtherPoint = Utils.parseLatLngToLocation(legArrivalLatLng);
                            minDistanceToOtherPoint = closestPointOnRoute.distanceTo(cPoint);
                            bestStep = step;
                            found = true;
                        }
                    }

                }
                step++;
            }


            // Without any accepted segment no place can be named, so null tells callers there is
            // nothing to compare.
            if (found && closestOtherPoint!=null) {
                return new JumpState_DTO(leg, bestStep, closestPointOnRoute, closestNextPointOnRoute, currentLocation, closestOtherPoint, index);

            }

        }
        // Callers check for null before using the result.
        return null;
    }

    /**
     * True only when the heading is more than 50° off the direction to the next point on the line
     * and the fix is also farther from the line than the leg type allows.
     */
    private boolean isHeadedInWrongDirection(JumpState_DTO state) {
        if (this.locations.isEmpty()) return false;
        MyLocation currentLocation = locations.get(locations.size() - 1);

        // A bearing of zero or below is never treated as a wrong heading.
        if(currentLocation.getBearing()<=0) return false;

        // The direction points from the fix toward the next point on the route line after the
        // match.
        double desiredDirection = currentLocation.directionToLocation(state.getNextClosestPointOnRouteLine());
        Log.d(TAG, "isHeadedInWrongDirection: initial desired direction " + desiredDirection);
        if(desiredDirection>360){
            desiredDirection -= 360;
        }
        //fold the difference between both directions into 0..180 before comparing
        double directionDifference = Math.abs(currentLocation.getBearing() - desiredDirection) % 360;
        // For example, a bearing of 350 against a desired 20 gives 330, which folds to 30 and is
        // not wrong.
        if (directionDifference>180){
            directionDifference = 360-directionDifference;
        }

        boolean incorrectLeg = directionDifference > 50;

        double closestDistance= state.distanceToClosestPointOnLine();
        // The allowance depends on the matched leg's type and not on the step index.
        double expectedDistance = getAllowedDistanceForWrongDirection(legs.get(state.getLeg()), state.getStep());

        if(incorrectLeg && closestDistance>expectedDistance){
            Log.d(TAG, "isHeadedInWrongDirection: wrong direction" );
            Log.d(TAG, "isHeadedInWrongDirection: desired:"+ desiredDirection+"ncpr:"+ state.getNextClosestPointOnRouteLine().getLatitude()+ ";" + state.getNextClosestPointOnRouteLine().getLongitude()+ "l:"+currentLocation.getLatitude()+ ";" + currentLocation.getLongitude()+ " " + currentLocation.getBearing());

        }
        return incorrectLeg && closestDistance>expectedDistance;
    }

    /**
     * Returns 20 m on walking legs, 80 m on bus legs and 300 m on other transit legs.
     */
    private double getAllowedDistanceForWrongDirection(RouteLeg_DTO leg, int currentStep) {
        boolean isWalking = leg.getRecommendedTransitDetails() == null || leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING;
        if (!isWalking) {
            return leg.getRecommendedTransitDetails().getVehicleType()== RouteVehicle_DTO.VehicleType.BUS?80:300;
        }
        return 20;

    }

    /**
     * Sets the last stop passed and whether the user has left the station on the matched transit
     * leg, then moves to the next leg once the final stop is reached. The leg's recommended
     * transit details must not be null.
     */
    private void updateStateForTransitLeg(MyLocation currentLocation, double distanceToLastJumpStep, int minClosestIndex, double distanceToClosestPoint, int step, int leg, TripState_DTO updatedTripState) {
        // Per-step transit data is cleared first, so whatever this call does not set stays
        // cleared.
        updatedTripState.cleanTransitStepData();

        // On entering a new leg, the boarding state, departure time, alerts, warnings and the
        // stored illegal location and leg are reset.
        if(leg !=updatedTripState.getLeg()){
            updatedTripState.setCurrentLegStarted(new Date());
            updatedTripState.setOnBoard(false);
            updatedTripState.setLeftStationTimestamp(null);
            updatedTripState.setGetOffNextAlertSet(false);
            updatedTripState.setWarnedApproachingArrivalStation(false);
            updatedTripState.setWarnedUserNotOnTime(false);
            updatedTripState.setWarnedTransportNotOnTime(false);
            updatedTripState.setUserIllegalLocation(null );
            updatedTripState.setUserIllegalLeg(-1);
        }

        // Provisional, because the branches below may move it back one stop.
        updatedTripState.setLastStop(step);


        //arrived station condition
        RouteVehicle_DTO.VehicleType vehicleType = legs.get(leg).getRecommendedTransitDetails().getVehicleType();

        // At the first stop the user has left only beyond the leave distance, and only with line
        // progress: a closest-point index above 0 or a fix nearer the line than the stop.
        if(step == 0){
            updatedTripState.setLeftStation(false);
            updatedTripState.setPrevDistanceToLastStop(distanceToLastJumpStep);
            updatedTripState.setDistanceToStep(distanceToLastJumpStep);
            if(distanceToLastJumpStep> Navigation_SM.getLeaveStationJumpMinDistance(vehicleType) &&(minClosestIndex>0 || distanceToClosestPoint < distanceToLastJumpStep)){
                updatedTripState.setLeftStation(true);
            }
        } else if(step < legs.get(leg).getRecommendedTransitDetails().getUsedStops().size() -1){


            // Between stops, the fix is tested against the segment back to the previous stop, then
            // the one ahead to the next stop. Where it projects decides the last stop passed.
            updatedTripState.setLeftStation(false);

            MyLocation lastJumpStepLocation = Utils.parseLatLngToLocation(legs.get(leg).getRecommendedTransitDetails().getUsedStops().get(step).getLocation());

            if(lastJumpStepLocation != null){

                double distanceToLastJumpStepLocation = Math.abs(lastJumpStepLocation.distanceTo(currentLocation));

                MyLocation nextStepLocation = Utils.parseLatLngToLocation(legs.get(leg).getRecommendedTransitDetails().getUsedStops().get(step+1).getLocation());
                MyLocation prevStepLocation = Utils.parseLatLngToLocation(legs.get(leg).getRecommendedTransitDetails().getUsedStops().get(step-1).getLocation());
                updatedTripState.setDistanceToStep(distanceToLastJumpStepLocation);
                updatedTripState.setPrevDistToStep(distanceToLastJumpStepLocation);
                // A projection onto the previous segment means the matched stop is not reached
                // yet, so the last stop moves back one.
                if(currentLocation.projectToSegment(new PickLatLng(lastJumpStepLocation.getLatitude(), lastJumpStepLocation.getLongitude()),new PickLatLng(prevStepLocation.getLatitude(), prevStepLocation.getLongitude())) != null){
                    updatedTripState.setLastStop( step-1);
                    if(currentLocation.distanceTo(prevStepLocation)> Navigation_SM.getLeaveStationJumpMinDistance(vehicleType)){
                        updatedTripState.setLeftStation( true);
                    }
                    Log.d(TAG, "updateStateForTransitLeg: project to previous - " + (step-1) );
                } else if (currentLocation.projectToSegment(new PickLatLng(lastJumpStepLocation.getLatitude(), lastJumpStepLocation.getLongitude()),new PickLatLng(nextStepLocation.getLatitude(), nextStepLocation.getLongitude()))!=null){
                    // On the segment ahead, the distance to step becomes the distance to the next
                    // stop.
                    updatedTripState.setLastStop(step);
                    if(distanceToLastJumpStepLocation>Navigation_SM.getArriveStationMinDistance(vehicleType)){
                        updatedTripState.setLeftStation(true);
                    }
                    Log.d(TAG, "updateStateForTransitLeg: project no next - " + (step-1) );
                    updatedTripState.setDistanceToStep(currentLocation.distanceTo(nextStepLocation));
                    updatedTripState.setPrevDistToStep(currentLocation.distanceTo(nextStepLocation));
                }else {
                    // Projecting onto neither segment also counts the previous stop as last, and
                    // having left it is judged by distance alone.
                    double distanceToPrevious = prevStepLocation.distanceTo(currentLocation);
                    double leaveStationDistance = Navigation_SM.getLeaveStationJumpMinDistance(vehicleType);
                    updatedTripState.setLastStop(step-1);
                    updatedTripState.setLeftStation(distanceToPrevious > leaveStationDistance);
                    Log.d(TAG, "updateStateForTransitLeg: no projection - " + (step-1));
                }
            }
            // Kept so that the next update can compare against this distance.
            updatedTripState.setPrevDistanceToLastStop(distanceToLastJumpStep);
        }else{//last stop in leg
            // Final stop of the leg: arrival counts only within the arrive distance for the
            // vehicle type.
            double arrivedDistance = Navigation_SM.getArriveStationMinDistance(vehicleType);
            // The limit is halved unless the state's leg, still the one before this update, is the
            // route's last leg.
            arrivedDistance = updatedTripState.getLeg()<legs.size()-1? arrivedDistance/2 : arrivedDistance;

            if(distanceToLastJumpStep < arrivedDistance){
                updatedTripState.setLeftStation(false);
                updatedTripState.setDistanceToStep(distanceToLastJumpStep);
                updatedTripState.setPrevDistToStep(distanceToLastJumpStep);
            }else{
                // Not yet arrived, so the last stop is the one before, or the departure stop when
                // the leg has no used stops.
                updatedTripState.setLastStop(step-1);
                MyLocation lastStepLocation = null;
                if(legs.get(leg).getRecommendedTransitDetails()!=null&&legs.get(leg).getMode()!= RouteTransitDetails_DTO.TravelMode.WALKING){
                    RouteTransitDetails_DTO transitDetails = legs.get(leg).getRecommendedTransitDetails();
                    // With used stops the previous stop is at step-1, and with none the departure
                    // stop stands in as the place being left.
                    lastStepLocation = Utils.parseLatLngToLocation(transitDetails.getUsedStops().isEmpty() ? transitDetails.getDepartureStop().getLocation() : transitDetails.getUsedStops().get(step - 1).getLocation());
                }
                updatedTripState.setLeftStation(currentLocation.distanceTo(lastStepLocation)>Navigation_SM.getLeaveStationJumpMinDistance(vehicleType));

            }
            updatedTripState.setPrevDistanceToLastStop(distanceToLastJumpStep);

        }


        // The leg is set before the check below, so the check reads the matched leg's stops.
        updatedTripState.setLeg(leg);
        //last stop of the leg reached: move on to the next leg
        if((!legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails().getUsedStops().isEmpty() && updatedTripState.getLastStop() >= (legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails().getUsedStops().size() -1))||(legs.get(updatedTripState.getLeg()).getRecommendedTransitDetails().getUsedStops().isEmpty() && updatedTripState.getLastStop()==1)){
            // With five used stops, a last stop of 4 or more moves to the next leg. With no used
            // stops, last stop 1 does. The next leg starts at step 0 and stop 0.
            updatedTripState.setLeftStation(false);
            updatedTripState.setLastStop(0);
            updatedTripState.setStep(0);
            updatedTripState.setLeg(updatedTripState.getLeg()+1);
        }
    }




    public List<MyLocation> getLocations() {
        return locations;
    }

    /**
     * The given list is stored and then changed in place by newLocation, so the caller's list sees
     * the same additions.
     */
    public void setLocations(List<MyLocation> locations) {
        this.locations = locations;
    }

    public List<RouteLeg_DTO> getLegs() {
        return legs;
    }

    /**
     * Must be set before any search, because every search indexes this list by the state's leg.
     */
    public void setLegs(List<RouteLeg_DTO> legs) {
        this.legs = legs;
    }


}

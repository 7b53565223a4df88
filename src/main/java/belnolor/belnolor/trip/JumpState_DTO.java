/*
 * Records where a user stands relative to a route: leg and step numbers, the current location, the
 * destination of the current step, and the closest and next-closest points on the route line,
 * along with the closest point's index among the route coordinates. Its three distance methods all
 * measure between currentLocation and another point through MyLocation.distanceTo. They therefore
 * return whatever unit that method uses, and each needs both locations involved to be non-null.
 */
package belnolor.belnolor.trip;

public class JumpState_DTO {
    private int leg;
    private int step;
    private MyLocation stepDestination;
    private MyLocation nextClosestPointOnRouteLine;

    private MyLocation currentLocation;

    private MyLocation closestPointOnRouteLine;
    // Index among the coordinates array
    private int closestPointIndexOnCoordinates;

    /**
     * The parameter order differs from the field order: the closest point comes before the
     * next-closest, then the current location, then the step destination. Positional arguments
     * must follow this signature.
     */
    public JumpState_DTO(int leg, int step, MyLocation closestPointOnRouteLine, MyLocation nextClosestPointOnRouteLine, MyLocation currentLocation, MyLocation stepDestination, int closestPointIndexOnCoordinates) {
        this.leg = leg;
        this.step = step;
        this.closestPointOnRouteLine = closestPointOnRouteLine;
        this.nextClosestPointOnRouteLine = nextClosestPointOnRouteLine;
        this.currentLocation = currentLocation;
        this.stepDestination = stepDestination;
        this.closestPointIndexOnCoordinates = closestPointIndexOnCoordinates;
    }

    /**
     * Calls distanceTo on stepDestination, the reverse of the other two methods; it measures
     * between the current location and the end of the current step.
     */
    public double distanceToWaypoint() {
        return stepDestination.distanceTo(currentLocation);
    }
    public double distanceToNextClosestPointOnLine() {
        return currentLocation.distanceTo(nextClosestPointOnRouteLine);
    }
    public double distanceToClosestPointOnLine() {
        return currentLocation.distanceTo(closestPointOnRouteLine);
    }



    public int getLeg() {
        return leg;
    }

    public void setLeg(int leg) {
        this.leg = leg;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public MyLocation getStepDestination() {
        return stepDestination;
    }

    public void setStepDestination(MyLocation stepDestination) {
        this.stepDestination = stepDestination;
    }

    public MyLocation getNextClosestPointOnRouteLine() {
        return nextClosestPointOnRouteLine;
    }

    public void setNextClosestPointOnRouteLine(MyLocation nextClosestPointOnRouteLine) {
        this.nextClosestPointOnRouteLine = nextClosestPointOnRouteLine;
    }

    public MyLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(MyLocation currentLocation) {
        this.currentLocation = currentLocation;
    }

    public MyLocation getClosestPointOnRouteLine() {
        return closestPointOnRouteLine;
    }

    public void setClosestPointOnRouteLine(MyLocation closestPointOnRouteLine) {
        this.closestPointOnRouteLine = closestPointOnRouteLine;
    }

    public int getClosestPointIndexOnCoordinates() {
        return closestPointIndexOnCoordinates;
    }

    public void setClosestPointIndexOnCoordinates(int closestPointIndexOnCoordinates) {
        this.closestPointIndexOnCoordinates = closestPointIndexOnCoordinates;
    }
}

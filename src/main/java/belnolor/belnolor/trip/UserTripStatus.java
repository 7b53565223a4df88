/*
 * Bundles a trip state with one of three statuses (illegal, following or trip finished) and,
 * optionally, the user's location, as a mutable result object.
 */
package belnolor.belnolor.trip;

public class UserTripStatus {
    public enum Status {
        ILLEGAL,
        FOLLOWING,
        TRIP_FINISHED,
    }

    private Status status;

    public TripState_DTO getState() {
        return state;
    }

    public void setState(TripState_DTO state) {
        this.state = state;
    }

    private TripState_DTO state;

    public MyLocation getLocation() {
        return location;
    }

    public void setLocation(MyLocation location) {
        this.location = location;
    }

    private MyLocation location;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Leaves location null, so callers reading getLocation must handle that case.
     */
    public UserTripStatus(Status status, TripState_DTO state) {
        this.status = status;
        this.state = state;
    }

    /**
     * Same as the two-argument form but also records the location that goes with this status.
     */
    public UserTripStatus(Status status, TripState_DTO state, MyLocation location) {
        this.state = state;
        this.status = status;
        this.location = location;
    }
}

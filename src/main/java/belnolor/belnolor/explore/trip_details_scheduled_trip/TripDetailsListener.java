/*
 * Callback taking a route index, a stop index and a flag, used to ask for one stop's details to be
 * shown.
 */
package belnolor.belnolor.explore.trip_details_scheduled_trip;

public interface TripDetailsListener {
    void showStopDetails(int routeIndex, int stopIndex, boolean showNearest);
}

package belnolor.belnolor.explore;

/**
 * Callback taking a route position and a fromPlaces index to show that route's details.
 */
public interface ActivityRoutesListener {
    void showDetails(int routePosition, int fromPlacesIndex);
}

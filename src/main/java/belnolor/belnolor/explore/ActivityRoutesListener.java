package belnolor.belnolor.explore;

/**
 * Callback taking an option index and a route index to show that route's details.
 */
public interface ActivityRoutesListener {
    void showDetails(int optionIndex, int routeIndex);
}

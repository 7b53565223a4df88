package belnolor.belnolor.listeners;

import java.util.List;

/**
 * Passes the list of stop positions for the leg with the given index.
 */
public interface RouteLegsListener {
    void setStopsPosition(List<Integer> stopsPosition, int legIndex);
}

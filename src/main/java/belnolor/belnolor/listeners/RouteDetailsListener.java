package belnolor.belnolor.listeners;

/**
 * A dismiss callback plus a request to update a schedule with a time string and an integer filter.
 */
public interface RouteDetailsListener extends DismissListener {
    void updateSchedule(String time, int filterData);
}

package belnolor.belnolor.utils;

/**
 * Request codes of the route planner's searches. The place searches use the same codes as
 * SearchActivity; all four differ, so onActivityResult can tell the results apart.
 */
public class Constants {
    public static final int REQUEST_NEW_PLACE_FROM = 101;
    public static final int REQUEST_NEW_PLACE_TO = 102;
    public static final int REQUEST_PLACE_LOCATION_PROBLEM = 105;
    public static final int REQUEST_ROUTE_OPTIONS = 106;
}

/*
 * Classifies where a waypoint lies relative to the current heading: in front, to the right, to the
 * left or behind.
 */
package belnolor.belnolor.trip;

public enum Direction {
    UNKNOWN, FRONT, LEFT, RIGHT, BEHIND;

    /**
     * Uses the location's bearing when it is above 0, otherwise initialDirection unless it is -1,
     * otherwise returns UNKNOWN. Example: waypoint bearing 10 and heading 350 give -340, plus 360
     * is 20, so FRONT. A difference of 90 gives RIGHT and 180 gives BEHIND.
     */
    public static Direction getDirection(MyLocation lastKnownLocation, MyLocation waypoint, float initialDirection) {
        double bearingToWaypoint = lastKnownLocation.directionToLocation(waypoint);
        double diff;

        if (lastKnownLocation.getBearing() > 0) {
            diff = bearingToWaypoint - lastKnownLocation.getBearing();
        } else if(initialDirection != -1){
            diff = bearingToWaypoint - initialDirection;
        } else {
            return UNKNOWN;
        }

        if (diff < 0) diff += 360;

        if (diff >= 330 || diff <= 30) {
            return FRONT;
        } else if (diff > 30 && diff <= 120) {
            return RIGHT;
        } else if (diff >= 240 && diff < 330) {
            return LEFT;
        } else {
            return BEHIND;
        }
    }
}

/*
 * Gives each map layer a base z-index and shifts it in steps of ten so that each route leg, or
 * each bus by order, draws in its own band.
 */
package belnolor.belnolor.home.trip;

public enum MarkerZIndex {
    CONNECTION, WALKING, POLYLINE_BORDER, POLYLINE, CURRENT_LEG, CHECKPOINT, ONTOP, MYLOCATION;

    public static int getMarkerZIndex(MarkerZIndex markerZIndex) {

        switch (markerZIndex) {
            case CONNECTION:
                return 1;
            case WALKING:
                return 2;
            case POLYLINE_BORDER:
                return 5;
            case POLYLINE:
                return 6;
            case CURRENT_LEG:
                return 8;
            case CHECKPOINT:
                return 9;
            case ONTOP:
                return 30;
            default:
                // Reached only by MYLOCATION, which gets 10.
                return 10;
        }
    }

    public static int getMarkerZIndex(MarkerZIndex markerZIndex, int otherRouteLegsCount, int baseIndex) {

        // Example: POLYLINE with baseIndex 3 and otherRouteLegsCount 1 gives 6 + 20 = 26.
        return getMarkerZIndex(markerZIndex) + ((baseIndex - otherRouteLegsCount) * 10);
    }

    public static int getMarkerZIndexForTransitBus(MarkerZIndex markerZIndex, int baseIndex, int order) {

        // Example: CHECKPOINT with baseIndex 0 and order 2 gives 9 + 10 = 19.
        return getMarkerZIndex(markerZIndex) + ((order - 1 - baseIndex) * 10);
    }


}

/*
 * Maps a PickMapType to a new fragment: HUAWEY_MAP gets PickHuaweyMapFragment, and every other
 * value gets PickGoogleMapFragment.
 */
package belnolor.belnolor.pickMaps;

public class PickMapWrapper {
    public static PickMapFragment getPickMap(PickMapType pickMapType) {
        switch (pickMapType) {
            case HUAWEY_MAP:
                return new PickHuaweyMapFragment();
            default:
                return new PickGoogleMapFragment();
        }
    }
}

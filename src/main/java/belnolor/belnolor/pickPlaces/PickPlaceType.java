/*
 * Selects which provider picker PickPlaceWrapper.getPickPlace creates.
 */
package belnolor.belnolor.pickPlaces;

public enum PickPlaceType {
    GOOGLE_PLACE,HUAWEY_PLACE
}

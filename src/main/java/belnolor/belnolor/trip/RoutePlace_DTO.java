/*
 * Holds a place's id, integer place type and PickLatLng coordinate as mutable fields, the same
 * triple MyLocation carries.
 */
package belnolor.belnolor.trip;

import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * DTO which links a route place to its Google Place id, place type and coordinate.
 */
public class RoutePlace_DTO {

    private String googlePlaceId;

    private PickLatLng coordinate;

    private int placeType;
    /**
     * Takes the type before the coordinate, unlike the field order, and stores every argument as
     * given with no null or range check, so the field references the caller's PickLatLng object.
     */
    public RoutePlace_DTO(String googlePlaceId, int placeType, PickLatLng coordinate) {
        this.googlePlaceId = googlePlaceId;
        this.coordinate = coordinate;
        this.placeType = placeType;
    }

    public int getPlaceType() {
        return placeType;
    }

    public void setPlaceType(int placeType) {
        this.placeType = placeType;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    public PickLatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(PickLatLng coordinate) {
        this.coordinate = coordinate;
    }
}

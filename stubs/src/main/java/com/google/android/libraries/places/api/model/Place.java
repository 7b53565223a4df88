// Stand-in for the old Google Places SDK's Place (the served 6.x dropped getLatLng/getName/getTypes and Place.Type).
// The app only reads places; its place details come from the back-end's /places/details.
package com.google.android.libraries.places.api.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class Place {

    /** The kinds of place the app tells apart (see PlaceType), and OTHER for the rest. */
    public enum Type {
        AIRPORT, BUS_STATION, CAR_DEALER, CAR_RENTAL, ESTABLISHMENT, HOSPITAL, POINT_OF_INTEREST, ROUTE,
        STREET_ADDRESS, SUBWAY_STATION, TAXI_STAND, TRAIN_STATION, TRANSIT_STATION, OTHER
    }

    @Nullable
    public abstract String getId();

    @Nullable
    public abstract String getName();

    @Nullable
    public abstract LatLng getLatLng();

    @Nullable
    public abstract List<Type> getTypes();

    @Nullable
    public abstract AddressComponents getAddressComponents();
}

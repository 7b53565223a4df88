// Stand-in for the old Google Places SDK's RectangularBounds (the served 6.x dropped the API the app calls): the
// area whose results come first.
package com.google.android.libraries.places.api.model;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class RectangularBounds {
    private final LatLngBounds bounds;

    private RectangularBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    @NonNull
    public static RectangularBounds newInstance(@NonNull LatLngBounds bounds) {
        return new RectangularBounds(bounds);
    }

    @NonNull
    public LatLng getSouthwest() {
        return bounds.southwest;
    }

    @NonNull
    public LatLng getNortheast() {
        return bounds.northeast;
    }
}

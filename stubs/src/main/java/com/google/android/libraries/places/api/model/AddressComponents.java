// Stand-in for the old Google Places SDK's AddressComponents (the served 6.x dropped the API the app calls).
package com.google.android.libraries.places.api.model;

import androidx.annotation.NonNull;

import java.util.List;

public abstract class AddressComponents {
    @NonNull
    public abstract List<AddressComponent> asList();
}

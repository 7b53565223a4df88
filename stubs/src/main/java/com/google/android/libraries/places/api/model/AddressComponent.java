// Stand-in for the old Google Places SDK's AddressComponent (the served 6.x dropped the API the app calls).
package com.google.android.libraries.places.api.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public abstract class AddressComponent {
    @NonNull
    public abstract String getName();

    @Nullable
    public abstract String getShortName();

    @NonNull
    public abstract List<String> getTypes();
}

// Stand-in for the old Google Places SDK's AutocompletePrediction (the served 6.x dropped the API the app calls): one
// suggestion for the typed text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final List<Place.Type> placeTypes;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, List<Place.Type> placeTypes) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.placeTypes = placeTypes;
    }

    @NonNull
    public String getPlaceId() {
        return placeId;
    }

    /** The place's name; matchStyle (callers pass null) would mark the matched text. */
    @NonNull
    public SpannableString getPrimaryText(@Nullable CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }

    /** "name, address". */
    @NonNull
    public SpannableString getFullText(@Nullable CharacterStyle matchStyle) {
        return new SpannableString(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText);
    }

    @NonNull
    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }
}

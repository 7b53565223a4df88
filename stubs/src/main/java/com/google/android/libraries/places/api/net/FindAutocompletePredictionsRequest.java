// Stand-in for the old Google Places SDK's FindAutocompletePredictionsRequest (the served 6.x dropped the API the
// app calls): the typed text and the area to favour.
package com.google.android.libraries.places.api.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {
    final String query;
    final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(String query, RectangularBounds locationBias) {
        this.query = query;
        this.locationBias = locationBias;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query = "";
        private RectangularBounds locationBias;

        public Builder setLocationBias(@Nullable RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        /** Tokens group the calls of one search for Google's billing; the back-end needs none. */
        public Builder setSessionToken(@Nullable AutocompleteSessionToken sessionToken) {
            return this;
        }

        public Builder setQuery(@Nullable String query) {
            this.query = query;
            return this;
        }

        @NonNull
        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(query, locationBias);
        }
    }
}

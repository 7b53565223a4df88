/*
 * Receives Places autocomplete outcomes: the prediction list on success, or an error message on
 * failure.
 */
package belnolor.belnolor.home.search.controllers;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

public interface AutoCompleteListener {

    void didAutoComplete(List<AutocompletePrediction> list);

    void didFailAutoCompleteWithError(String error);
}

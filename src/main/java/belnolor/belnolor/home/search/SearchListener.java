/*
 * Callbacks for place search: a place selected or confirmed as home or work, map search requested,
 * or dismissal.
 */
package belnolor.belnolor.home.search;

import belnolor.belnolor.trip.Place_DTO;

public interface SearchListener {
    void onPlaceSelected(Place_DTO.MyPlace place, boolean isItHome, boolean isItWork, boolean isAsync);

    void searchInMap();

    void onDismiss();

    void confirmSelected(Place_DTO.MyPlace place, boolean isItHome, String placeName);
}

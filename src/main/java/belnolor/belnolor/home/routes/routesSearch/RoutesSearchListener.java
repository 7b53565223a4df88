/*
 * Callbacks a route search screen sends to its host: a Wi‑Fi check, the chosen origin and
 * destination with their source flags, map picking, dismissal and a null place result.
 */
package belnolor.belnolor.home.routes.routesSearch;

import belnolor.belnolor.trip.Place_DTO;

public interface RoutesSearchListener {

    boolean isWifiConnected();

    void onPlaceSelected(Place_DTO.MyPlace origin, Place_DTO.MyPlace destination, boolean isOriginFromWS, boolean isDestinationFromWS, boolean isOriginFromMap, boolean isDestinationFromMap);

    void searchInMap(boolean isOrigin);

    void onDismiss(boolean dismissStep);

    void onPlaceNullFromWS();
}

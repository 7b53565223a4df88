/*
 * Callbacks that deliver a list of nearby stops or an error message.
 */
package belnolor.belnolor.communication;

import java.util.List;

import belnolor.belnolor.routes.dto.NearbyStop_DTO;

public interface NearbyStopsListener {

    void onGetNearbyStops(List<NearbyStop_DTO> nearbyStops);

    void onGetNearbyStopsError(String error);

}

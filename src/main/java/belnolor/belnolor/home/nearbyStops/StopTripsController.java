/*
 * Callbacks for the stop-trips flow: open a chosen vehicle trip with its route, other route parts
 * and stop, or report trips loaded or failed.
 */
package belnolor.belnolor.home.nearbyStops;

import java.util.List;

import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;

public interface StopTripsController {

    void showStopTrip(VehicleByStop_DTO trip, VehicleByRoute_DTO route, List<VehicleByRoute_DTO> otherParts, NearbyStop_DTO nearbyStop);
    void onStopTripsReady();

    void onErrorTrips();
}

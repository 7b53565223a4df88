/*
 * Callbacks that deliver vehicles by route for a stop, or an error message.
 */
package belnolor.belnolor.communication;

import java.util.List;

public interface NextStopTripsListener {

    void onGetStopTrips(List<VehicleByRoute_DTO> vehicleByRoutes);

    void onGetStopTripsError(String error);

}

package belnolor.belnolor.communication;

import java.util.List;

/**
 * Delivers vehicles stopping at a stop, or an error text on failure.
 */
public interface StopTripsListener {

    void onGetStopTrips(List<VehicleByStop_DTO> vehicleByStop);

    void onGetStopTripsError(String error);

}

/*
 * Callback for the place found for the device's last known location.
 */
package belnolor.belnolor.pickPlaces;

import belnolor.belnolor.trip.Place_DTO;

public interface PickPlaceListener {
    void onEnablePlace(Place_DTO.MyPlace place);
}

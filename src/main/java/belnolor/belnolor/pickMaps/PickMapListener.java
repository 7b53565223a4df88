/*
 * Callbacks that a map fragment sends to its host. PickMapFragment.onAttach casts the host context
 * to this type and keeps it as mCallback.
 */
package belnolor.belnolor.pickMaps;

import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.Place_DTO;

/**
 * Most methods are void notifications; getStreet is the only one that returns a value, a
 * Street_DTO looked up by an int location.
 */
public interface PickMapListener {
    void onMapReady();
    void onShow();
    void onMapLoaded();
    void onCameraIdle();
    void openStops();
    void onMapLongClick();
    void onCameraMove(boolean active);
    void onMapClick();
    void onMarkerClick();
    void getPlace(Place_DTO.MyPlace myPlace);
    void onClickMicromobility(Micromobility_DTO micromobility_dto);
    void showStopTrips(NearbyStop_DTO nearbyStop_dto, boolean startPick);
    void onClickPolyline(int location);
    void onInfoWindowClick(int location);
    Street_DTO getStreet(int location);
    void onClickEndMicromobility(EndRideInfo_DTO.Location location);

    void updateCompass(float heading);

}

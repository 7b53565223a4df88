/*
 * Callbacks for starting and renewing a parking, each with success or a detail-plus-code failure,
 * plus a redirect carrying request data and tax details, and an info-with-color update.
 */
package belnolor.belnolor.home.park.controllers;

import belnolor.belnolor.home.park.TaxDetails_DTO;
import belnolor.belnolor.home.park.dto.Parking_DTO;

public interface ParkingListener {
    void onStartParking(Parking_DTO parking);
    void onStartParkingFail(String errorDetail, String errorCode);
    void onRenewParking(Parking_DTO parking);
    void onRenewParkingFail(String errorDetail, String errorCode);
    void onRedirect(String url,String method,String params, String type, TaxDetails_DTO taxDetails);
    void onUpdate(String info, String color);
}

/*
 * Callback pair for stopping a parking: its two ids, or a failure detail and code.
 */
package belnolor.belnolor.home.park.controllers;

public interface StopParkingListener {
    void onStopParking(String parkingId, String providerID);
    void onStopParkingFail(String errorDetail, String errorCode);
}

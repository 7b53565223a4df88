/*
 * Callbacks for starting a booking: success with an expire time, progress text, failure text, or
 * an already active parking.
 */
package belnolor.belnolor.home.park;

public interface StartBookingListener {
    void onSuccess(Booking_Timeout_DTO dto, long expireTime);
    void onUpdate(String title, String body);
    void onFail(String title, String body);
    void onAlreadyActiveParking(String title, String body, String parkingId);
}

/*
 * Callback interface for reporting fare option choices, luggage view state and
 * same-fare-for-all-passengers choices by result, leg and passenger position.
 */
package belnolor.belnolor.home.trip.buyLongRoute.listeners;

public interface OutboundAndReturnListener {
    void onFareOptionSelected(int resultIndex, int legIndex, int passengerPosition, int fareOptionIndex);
    void stateLuggageView(int state, int position);
    void sameFareForAllPassengers(int position, boolean onInit, int resultIndex);
}

/*
 * Callback with a single method that signals the next-trip data is ready.
 */
package belnolor.belnolor.home.routes.detailsNextTrips.controllers;

public interface NextTripsController {
    void onNextTripsReady();
}

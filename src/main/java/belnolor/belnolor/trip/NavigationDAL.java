/*
 * Declares the operations a navigation layer offers over a trip: reading its state and route,
 * marking boarding and passed stops, get-off warnings, ticket validation, arrival and lateness
 * reports, step completion, illegal-location reports, saving state and switching background
 * location updates.
 */
package belnolor.belnolor.trip;

import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;

public interface NavigationDAL {

    TripState_DTO tripStateDto();

    Route_DTO tripRoute();

    void onBoard(int leg);

    void passedStop();

    void warnGetOffAtNext();

    boolean shouldWarnGetOffAtNextStop();

    //TRIP PAYMENT FUNCTIONS
    void validateTicket(Ticket_DTO ticket, RouteStop_DTO routeStop, Agency_DTO agency, boolean checkOnly);

    //TRIP NOTIFICATION FUNCTIONS
    void arrivedAtDestination(boolean automatic);

    void transportNotOnTime();

    void userNotOnTime();

    //TRIP ADJUSTMENT METHODS
    void finishedStep(int legIndex, int stepIndex);

    void illegalState(MyLocation detectedLocation);

    //OTHER
    void storeTripState();

    void enableBackgroundLocationUpdates(boolean enable);
}

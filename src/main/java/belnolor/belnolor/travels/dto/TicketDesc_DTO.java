/*
 * Pairs the fare of a ticket with the transit details of the ride it covers. Both are set by the
 * constructor and can be swapped through setters; the class holds no other state or logic.
 */
package belnolor.belnolor.travels.dto;

import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;

public class TicketDesc_DTO {

    private Fare_DTO fare;
    private RouteTransitDetails_DTO transitDetails;

    public TicketDesc_DTO(Fare_DTO fare, RouteTransitDetails_DTO transitDetails) {
        this.fare = fare;
        this.transitDetails = transitDetails;
    }

    public Fare_DTO getFare() {
        return fare;
    }

    public void setFare(Fare_DTO fare) {
        this.fare = fare;
    }

    public RouteTransitDetails_DTO getTransitDetails() {
        return transitDetails;
    }

    public void setTransitDetails(RouteTransitDetails_DTO transitDetails) {
        this.transitDetails = transitDetails;
    }
}

/*
 * Represents one leg of a scheduled trip, marked either as a transit ride or as a transfer between
 * rides, with the transit details, fare and transfer time that go with it. The constructor takes
 * all four values, and any of them can be replaced later through setters.
 */
package belnolor.belnolor.travels.dto;

import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;

public class ScheduledTripLegDetails_DTO {

    public enum Type {
        TRANSFER, TRANSIT
    }

    private ScheduledTripLegDetails_DTO.Type type;
    private RouteTransitDetails_DTO transitDetails;
    private Fare_DTO fare;
    /**
     * Kept as a String; this class neither parses nor formats it.
     */
    private String transferTime;


    public ScheduledTripLegDetails_DTO(ScheduledTripLegDetails_DTO.Type type, RouteTransitDetails_DTO transitDetails, Fare_DTO fare, String transferTime) {
        this.type = type;
        this.transitDetails = transitDetails;
        this.fare = fare;
        this.transferTime = transferTime;
    }

    public Type getType() {
        return type;
    }

    public void setType(ScheduledTripLegDetails_DTO.Type type) {
        this.type = type;
    }

    public RouteTransitDetails_DTO getTransitDetails() {
        return transitDetails;
    }

    public void setTransitDetails(RouteTransitDetails_DTO transitDetails) {
        this.transitDetails = transitDetails;
    }

    public Fare_DTO getFare() {
        return fare;
    }

    public void setFare(Fare_DTO fare) {
        this.fare = fare;
    }

    public String getTransferTime() {
        return transferTime;
    }

    public void setTransferTime(String transferTime) {
        this.transferTime = transferTime;
    }
}

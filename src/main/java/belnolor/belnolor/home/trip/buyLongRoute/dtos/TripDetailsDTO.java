package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import belnolor.belnolor.travels.dto.ScheduledTripDetails_DTO;

/**
 * One row of the booking timeline. It is the scheduled trip row without bus, seats and stops;
 * Type is the inherited ScheduledTripDetails_DTO.Type.
 */
public class TripDetailsDTO extends ScheduledTripDetails_DTO {

    public TripDetailsDTO(Type type, String time, String stopName, String transfer, int lineColor) {
        super(type, time, stopName, transfer, lineColor, null, null, null);
    }
}

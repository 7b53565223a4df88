/*
 * Groups the route legs of one schedule with the fare options offered for it and a sameForAll
 * flag. The constructor sets all four fields, and the lists are stored by reference. There is no
 * validation.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import java.util.List;

import belnolor.belnolor.routes.dto.RouteLeg_DTO;

public class TripDetailsLeg_DTO {
    private List<RouteLeg_DTO> legs;
    private String scheduleId;
    private List<FareOption_DTO> fareOptions;
    /**
     * Set from the constructor argument, unlike FareOption_DTO, where the same-named flag starts
     * true. Nothing keeps this flag in step with the per-option ones.
     */
    private boolean sameForAll;

    public TripDetailsLeg_DTO(List<RouteLeg_DTO> legs,
                              String scheduleId,
                              List<FareOption_DTO> fareOptions,
                              boolean sameForAll) {
        this.legs = legs;
        this.scheduleId = scheduleId;
        this.fareOptions = fareOptions;
        this.sameForAll = sameForAll;
    }


    public List<RouteLeg_DTO> getLegs() {
        return legs;
    }

    /**
     * Despite the singular name setLeg, it replaces the whole list returned by getLegs.
     */
    public void setLeg(List<RouteLeg_DTO> legs) {
        this.legs = legs;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public List<FareOption_DTO> getFareOptions() {
        return fareOptions;
    }

    public void setFareOptions(List<FareOption_DTO> fareOptions) {
        this.fareOptions = fareOptions;
    }

    public boolean isSameForAll() {
        return sameForAll;
    }

    public void setSameForAll(boolean sameForAll) {
        this.sameForAll = sameForAll;
    }
}

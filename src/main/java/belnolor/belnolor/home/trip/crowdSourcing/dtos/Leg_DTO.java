/*
 * Holds one leg of a trip for the leg list: its index, its transit details, whether it is selected
 * and whether it is a future leg. The legs adapter reads the details for the line label and stop
 * names, disables rows whose future flag is set, and shows a check mark from the selected flag.
 */
package belnolor.belnolor.home.trip.crowdSourcing.dtos;

import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;

public class Leg_DTO {

    private int legIndex;
    private RouteTransitDetails_DTO transitDetails;
    private boolean selected;

    public boolean isFutureLeg() {
        return futureLeg;
    }

    public void setFutureLeg(boolean futureLeg) {
        this.futureLeg = futureLeg;
    }

    private boolean futureLeg;

    public Leg_DTO(int legIndex, RouteTransitDetails_DTO transitDetails, boolean selected,  boolean futureLeg) {
        this.legIndex = legIndex;
        this.transitDetails = transitDetails;
        this.selected = selected;
        this.futureLeg = futureLeg;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public RouteTransitDetails_DTO getTransitDetails() {
        return transitDetails;
    }

    public void setTransitDetails(RouteTransitDetails_DTO transitDetails) {
        this.transitDetails = transitDetails;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

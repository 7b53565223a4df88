/*
 * Describes one item of a route's details: a route leg, the kind of item it is, the leg's index,
 * and a schedule id. All four come from the constructor and each has a setter.
 */
package belnolor.belnolor.home.routes.dtos;

import belnolor.belnolor.routes.dto.RouteLeg_DTO;

public class RouteDetails_DTO {

    private RouteLeg_DTO leg;
    private RouteDetailsType detailsType;
    private int legIndex;
    private String scheduleId;

    public RouteDetails_DTO(RouteLeg_DTO leg, RouteDetailsType detailsType, int legIndex, String scheduleId) {
        this.leg = leg;
        this.detailsType = detailsType;
        this.legIndex = legIndex;
        this.scheduleId = scheduleId;
    }

    public RouteLeg_DTO getLeg() {
        return leg;
    }

    public void setLeg(RouteLeg_DTO leg) {
        this.leg = leg;
    }

    public RouteDetailsType getDetailsType() {
        return detailsType;
    }

    public void setDetailsType(RouteDetailsType detailsType) {
        this.detailsType = detailsType;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * The six kinds an item can have, chosen when the item is built.
     */
    public enum RouteDetailsType {
        START_ROUTE, WALKING, TRANSFER, TRANSIT, LONG_TRANSIT, FINISH_ROUTE
    }
}

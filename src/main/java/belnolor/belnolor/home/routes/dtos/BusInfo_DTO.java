/*
 * Holds one bus's location, realtime status and departure date together with the points of the leg
 * it runs on. It is keyed by a leg index and a transit-details index. equals and hashCode use only
 * those two indexes, so two instances for the same leg and trip count as equal even when location,
 * status or points differ. A set or map of these therefore keeps one entry per trip.
 */
package belnolor.belnolor.home.routes.dtos;

import java.util.List;
import java.util.Objects;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class BusInfo_DTO {
    private List<PickLatLng> legPoints;
    private PickLatLng location;
    private RouteDate_DTO departureDate;
    private RealtimeStatus status;
    /**
     * These two indexes are the object's identity. Changing them with the setters while the object
     * sits in a HashSet or HashMap leaves it under its old hash.
     */
    private int legIndex, transitDetailsIndex;


    public BusInfo_DTO(List<PickLatLng> legPoints, PickLatLng location, RouteDate_DTO departureDate, RealtimeStatus status, int legIndex, int transitDetailsIndex) {
        this.legPoints = legPoints;
        this.location = location;
        this.departureDate = departureDate;
        this.status = status;
        this.legIndex = legIndex;
        this.transitDetailsIndex = transitDetailsIndex;
    }

    public List<PickLatLng> getLegPoints() {
        return legPoints;
    }

    public void setLegPoints(List<PickLatLng> legPoints) {
        this.legPoints = legPoints;
    }

    public PickLatLng getLocation() {
        return location;
    }

    public void setLocation(PickLatLng location) {
        this.location = location;
    }

    public RouteDate_DTO getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(RouteDate_DTO departureDate) {
        this.departureDate = departureDate;
    }

    public RealtimeStatus getStatus() {
        return status;
    }

    public void setStatus(RealtimeStatus status) {
        this.status = status;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public int getTransitDetailsIndex() {
        return transitDetailsIndex;
    }

    public void setTransitDetailsIndex(int transitDetailsIndex) {
        this.transitDetailsIndex = transitDetailsIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BusInfo_DTO))
            return false;
        BusInfo_DTO other = (BusInfo_DTO) obj;
        // For example, (leg 1, trip 2) with two different locations are equal, but (1, 2) and (2,
        // 1) are not.
        return this.getLegIndex() == other.getLegIndex() &&
                this.getTransitDetailsIndex() == other.getTransitDetailsIndex();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal objects always share a hash.
        return Objects.hash(getLegIndex(), getTransitDetailsIndex());
    }
}

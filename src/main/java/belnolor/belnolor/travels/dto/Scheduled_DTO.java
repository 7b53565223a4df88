/*
 * Wraps either a scheduled route (TRIP) or a scheduled activity (ACTIVITY) under one type, so both
 * can sit in the same collection. Each constructor sets the type and one payload and leaves the
 * other payload null. equals and hashCode compare only a few identifying fields of the payload, so
 * two wrappers around different objects can still count as the same entry in a set or map.
 */
package belnolor.belnolor.travels.dto;

import java.util.Objects;

import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;

public class Scheduled_DTO {

    public enum Type {
        TRIP, ACTIVITY
    }

    private Type type;
    private ScheduledActivity_DTO activityDto;
    private Route_DTO routeDto;

    public Scheduled_DTO(Scheduled_DTO.Type type, Route_DTO routeDto) {
        this.type = type;
        this.routeDto = routeDto;
    }

    public Scheduled_DTO(Scheduled_DTO.Type type, ScheduledActivity_DTO activityDto) {
        this.type = type;
        this.activityDto = activityDto;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Route_DTO getRouteDto() {
        return routeDto;
    }

    public void setRouteDto(Route_DTO routeDto) {
        this.routeDto = routeDto;
    }

    public ScheduledActivity_DTO getActivityDto() {
        return activityDto;
    }

    public void setActivityDto(ScheduledActivity_DTO activityDto) {
        this.activityDto = activityDto;
    }

    /**
     * Because && binds tighter than ||, this reads as two alternatives. Either both are ACTIVITY
     * with equal trip ids, or both are TRIP with equal user trip id, origin, destination and
     * departure time. A TRIP never equals an ACTIVITY. The payload for the matching type must be
     * non-null on both sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Scheduled_DTO)) return false;
        Scheduled_DTO scheduled_dto = (Scheduled_DTO) o;
        return getType() == scheduled_dto.getType() && getType() == Type.ACTIVITY && scheduled_dto.getType() == Type.ACTIVITY && Objects.equals(getActivityDto().getTripId(), scheduled_dto.getActivityDto().getTripId()) || getType() == Type.TRIP && scheduled_dto.getType() == Type.TRIP && Objects.equals(getRouteDto().getUserTripId(), scheduled_dto.getRouteDto().getUserTripId()) && Objects.equals(getRouteDto().getOrigin(), scheduled_dto.getRouteDto().getOrigin()) && Objects.equals(getRouteDto().getDestination(), scheduled_dto.getRouteDto().getDestination()) && Objects.equals(getRouteDto().getDepartureTime(), scheduled_dto.getRouteDto().getDepartureTime());
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes. When the
     * payload for the type is null, it falls back to hashing the type alone.
     */
    @Override
    public int hashCode() {
        if (getType() == Type.ACTIVITY && getActivityDto() != null) {
            return Objects.hash(getType(), getActivityDto().getTripId());
        }
        if (getType() == Type.TRIP && getRouteDto() != null) {
            return Objects.hash(getType(), getRouteDto().getUserTripId(), getRouteDto().getOrigin(), getRouteDto().getDestination(), getRouteDto().getDepartureTime());
        }
        return Objects.hash(getType());
    }
}

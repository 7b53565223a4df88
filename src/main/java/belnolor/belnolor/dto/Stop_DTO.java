/*
 * Mutable data for one stop or step, built through one of four constructors that each fill a
 * different subset of fields. The forms are a stop with a warning level, the same plus a departure
 * time, a step with a maneuver and distance, or a bare stop count with a colour. Fields a
 * constructor skips keep their defaults. The forms can therefore be told apart by sentinels:
 * numStops -1, distance -1.0, and null for maneuver, warningLevel and departureTime.
 */
package belnolor.belnolor.dto;

import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteStep_DTO;

public class Stop_DTO {
	private String name;
	private int color;
	private boolean start;
	private boolean end;
	/**
	 * -1 means no stop count was given; only the two-argument constructor or setNumStops replaces
	 * it.
	 */
	private int numStops = -1;
	private boolean passedStop;
	private boolean currentStop;
	/**
	 * -1.0 means no distance was given; only the maneuver constructor or setDistance replaces it.
	 */
	private double distance = -1.0;
	private RouteStep_DTO.ManeuverType maneuver;
	private RealtimeWarning_DTO.Level warningLevel;
	private RouteDate_DTO departureTime;

	/**
	 * Leaves maneuver and departureTime null, numStops at -1 and distance at -1.0.
	 */
	public Stop_DTO(String name, int color, boolean start, boolean end, boolean passedStop, boolean currentStop,
	                RealtimeWarning_DTO.Level warningLevel) {
		this.name = name;
		this.color = color;
		this.start = start;
		this.end = end;
		this.passedStop = passedStop;
		this.currentStop = currentStop;
		this.warningLevel = warningLevel;
	}

	/**
	 * Same as the seven-argument form except that departureTime is also stored; maneuver stays
	 * null and distance stays -1.0.
	 */
	public Stop_DTO(String name, int color, boolean start, boolean end, boolean passedStop, boolean currentStop,
	                RealtimeWarning_DTO.Level warningLevel, RouteDate_DTO departureTime) {
		this.name = name;
		this.color = color;
		this.start = start;
		this.end = end;
		this.passedStop = passedStop;
		this.currentStop = currentStop;
		this.warningLevel = warningLevel;
		this.departureTime = departureTime;
	}

	/**
	 * Leaves warningLevel and departureTime null and numStops at -1. A distance of -1.0 passed
	 * here cannot be told apart from no distance.
	 */
	public Stop_DTO(String name, int color, boolean start, boolean end, boolean passedStop, boolean currentStop,
	                RouteStep_DTO.ManeuverType maneuver,
	                double distance) {
		this.name = name;
		this.color = color;
		this.start = start;
		this.end = end;
		this.passedStop = passedStop;
		this.maneuver = maneuver;
		this.currentStop = currentStop;
		this.distance = distance;
	}

	/**
	 * Sets only the count and colour: name, maneuver, warning level and departure time stay null,
	 * every boolean stays false and distance stays -1.0.
	 */
	public Stop_DTO(int numStops, int color) {
		this.numStops = numStops;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public int getNumStops() {
		return numStops;
	}

	public void setNumStops(int numStops) {
		this.numStops = numStops;
	}

	public boolean isPassedStop() {
		return passedStop;
	}

	public void setPassedStop(boolean passedStop) {
		this.passedStop = passedStop;
	}

	public boolean isCurrentStop() {
		return currentStop;
	}

	public void setCurrentStop(boolean currentStop) {
		this.currentStop = currentStop;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public RouteStep_DTO.ManeuverType getManeuver() {
		return maneuver;
	}

	public void setManeuver(RouteStep_DTO.ManeuverType maneuver) {
		this.maneuver = maneuver;
	}

	public RealtimeWarning_DTO.Level getWarningLevel() {
		return warningLevel;
	}

	public void setWarningLevel(RealtimeWarning_DTO.Level warningLevel) {
		this.warningLevel = warningLevel;
	}

	public RouteDate_DTO getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(RouteDate_DTO departureTime) {
		this.departureTime = departureTime;
	}
}

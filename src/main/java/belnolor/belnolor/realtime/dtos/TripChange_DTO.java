package belnolor.belnolor.realtime.dtos;

import belnolor.belnolor.routes.dto.RouteDate_DTO;

/**
 * One trip touched by a service alert: where it runs from and to, its departure (scheduled for a
 * cancelled trip, the new one for a changed trip) and whether it was cancelled.
 */
public class TripChange_DTO {
	private String origin;
	private String destination;
	private RouteDate_DTO departureTime;
	private boolean canceled;

	public TripChange_DTO(String origin, String destination, RouteDate_DTO departureTime, boolean canceled) {
		this.origin = origin;
		this.destination = destination;
		this.departureTime = departureTime;
		this.canceled = canceled;
	}

	public String getOrigin() {
		return origin;
	}

	public String getDestination() {
		return destination;
	}

	public RouteDate_DTO getDepartureTime() {
		return departureTime;
	}

	public boolean isCanceled() {
		return canceled;
	}
}

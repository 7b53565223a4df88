package belnolor.belnolor.dto;

import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * A map camera to return to: its centre and zoom level.
 */
public class LocationZoom_DTO {
	private PickLatLng location;
	private float zoom;

	public LocationZoom_DTO(PickLatLng location, float zoom) {
		this.location = location;
		this.zoom = zoom;
	}

	public PickLatLng getLocation() {
		return location;
	}

	public float getZoom() {
		return zoom;
	}
}

/*
 * Keeps two separate MapState snapshots, each pairing a HomeMainFragment.MainState with a
 * LocationZoom_DTO. Callers store and read them through plain getters and setters, which assign
 * and return references with no checks.
 */
package belnolor.belnolor.dto;

import belnolor.belnolor.home.HomeMainFragment;

/**
 * This class contains the map states for the home and stop trips tabs.
 */
public class MainMapStates {

	/**
	 * Both fields stay null until their setter is called, so either getter can return null.
	 */
	private MapState homeMapState;
	private MapState stopTripsMapState;

	public MapState getHomeState() {
		return homeMapState;
	}

	public void setHomeState(MapState homeMapState) {
		this.homeMapState = homeMapState;
	}

	public MapState getStopTripsState() {
		return stopTripsMapState;
	}

	public void setStopTripsState(MapState stopTripsMapState) {
		this.stopTripsMapState = stopTripsMapState;
	}


	/**
	 * MapState is mutable: both parts can be replaced after construction, and null is accepted for
	 * either.
	 */
	public static class MapState {
		private HomeMainFragment.MainState state;
		private LocationZoom_DTO locationZoom;

		public MapState(HomeMainFragment.MainState state, LocationZoom_DTO locationZoom) {
			this.state = state;
			this.locationZoom = locationZoom;
		}


		public HomeMainFragment.MainState getState() {
			return state;
		}

		public void setState(HomeMainFragment.MainState state) {
			this.state = state;
		}

		public LocationZoom_DTO getLocationZoom() {
			return locationZoom;
		}

		public void setLocationZoom(LocationZoom_DTO locationZoom) {
			this.locationZoom = locationZoom;
		}
	}
}

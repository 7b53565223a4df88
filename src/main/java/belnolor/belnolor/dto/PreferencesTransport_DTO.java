/*
 * Mutable bundle of routing preferences: a walking distance with a flag beside it, booleans for
 * road options and travel modes, and a nested PublicTransportPreferences_DTO with per-vehicle
 * choices. It is built either empty or through the full constructor, and every field then has its
 * own getter and setter.
 */
package belnolor.belnolor.dto;

public class PreferencesTransport_DTO {
	/**
	 * Not a constructor parameter: it stays false after either constructor and changes only
	 * through setWheelchair.
	 */
	private boolean wheelchair;
	/**
	 * Stored as given, with no unit conversion or range check; the maxWalkingDistanceEnabled flag
	 * is kept separately, so a distance can be held while the flag is false.
	 */
	private int walkingDistance;
	private boolean maxWalkingDistanceEnabled;
	private boolean car;
	private boolean highways;
	private boolean tolls;
	private boolean parkingLots;
	private boolean publicTransport;
	private boolean walking;
	private boolean bycicle;
	private boolean carShare;

	/**
	 * Held by reference; the no-argument constructor leaves it null, so check it before reading
	 * its flags.
	 */
	private PublicTransportPreferences_DTO publicTransportPreferences;

	/**
	 * Leaves every field at its Java default: false for the booleans, 0 for walkingDistance and
	 * null for publicTransportPreferences.
	 */
	public PreferencesTransport_DTO() {
	}

	/**
	 * Sets every field except wheelchair. Most parameters are booleans, so a swapped argument
	 * still compiles; the order is distance, flag, car, highways, tolls, parking lots, public
	 * transport, walking, bicycle, car share, then the nested preferences.
	 */
	public PreferencesTransport_DTO(int walkingDistance, boolean maxWalkingDistanceEnabled, boolean car, boolean highways, boolean tolls,
	                                boolean parkingLots, boolean publicTransport, boolean walking, boolean bycicle, boolean carShare,
	                                PublicTransportPreferences_DTO publicTransportPreferences) {
		this.walkingDistance = walkingDistance;
		this.maxWalkingDistanceEnabled = maxWalkingDistanceEnabled;
		this.car = car;
		this.highways = highways;
		this.tolls = tolls;
		this.parkingLots = parkingLots;
		this.publicTransport = publicTransport;
		this.walking = walking;
		this.bycicle = bycicle;
		this.carShare = carShare;
		this.publicTransportPreferences = publicTransportPreferences;
	}

	public int getWalkingDistance() {
		return walkingDistance;
	}

	public boolean isMaxWalkingDistanceEnabled() {
		return maxWalkingDistanceEnabled;
	}

	public void setMaxWalkingDistanceEnabled(boolean maxWalkingDistanceEnabled) {
		this.maxWalkingDistanceEnabled = maxWalkingDistanceEnabled;
	}

	public void setWalkingDistance(int walkingDistance) {
		this.walkingDistance = walkingDistance;
	}

	public boolean isWheelchair() {
		return wheelchair;
	}

	public void setWheelchair(boolean wheelchair) {
		this.wheelchair = wheelchair;
	}

	public boolean isCar() {
		return car;
	}

	public void setCar(boolean car) {
		this.car = car;
	}

	public boolean isPublicTransport() {
		return publicTransport;
	}

	public boolean isWalking() {
		return walking;
	}

	public void setWalking(boolean walking) {
		this.walking = walking;
	}

	public boolean isBycicle() {
		return bycicle;
	}

	public void setBycicle(boolean bycicle) {
		this.bycicle = bycicle;
	}

	public boolean isHighways() {
		return highways;
	}

	public void setHighways(boolean highways) {
		this.highways = highways;
	}

	public boolean isTolls() {
		return tolls;
	}

	public void setTolls(boolean tolls) {
		this.tolls = tolls;
	}

	public boolean isParkingLots() {
		return parkingLots;
	}

	public void setParkingLots(boolean parkingLots) {
		this.parkingLots = parkingLots;
	}

	public void setPublicTransport(boolean publicTransport) {
		this.publicTransport = publicTransport;
	}

	public boolean isCarShare() {
		return carShare;
	}

	public void setCarShare(boolean carShare) {
		this.carShare = carShare;
	}

	public PublicTransportPreferences_DTO getPublicTransportPreferences() {
		return publicTransportPreferences;
	}

	public void setPublicTransportPreferences(PublicTransportPreferences_DTO publicTransportPreferences) {
		this.publicTransportPreferences = publicTransportPreferences;
	}
}

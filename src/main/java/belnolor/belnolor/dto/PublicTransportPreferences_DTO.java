/*
 * Mutable set of seven per-vehicle flags for public transport (train, tram, subway, ferry,
 * funicular, bus, cable car), all given by the single constructor and each changeable through its
 * own setter.
 */
package belnolor.belnolor.dto;

public class PublicTransportPreferences_DTO {
	private boolean train;
	private boolean tram;
	private boolean subway;
	private boolean ferry;
	private boolean funicular;
	private boolean bus;
	private boolean cableCar;

	/**
	 * The parameters run train, tram, subway, ferry, funicular, bus, cableCar. The body assigns
	 * them in another order, but each lands in its same-named field, so only the order at the call
	 * site matters.
	 */
	public PublicTransportPreferences_DTO(boolean train, boolean tram, boolean subway, boolean ferry, boolean funicular, boolean bus,
	                                      boolean cableCar) {
		this.bus = bus;
		this.ferry = ferry;
		this.subway = subway;
		this.train = train;
		this.tram = tram;
		this.funicular = funicular;
		this.cableCar = cableCar;
	}

	public boolean isTrain() {
		return train;
	}

	public void setTrain(boolean train) {
		this.train = train;
	}

	public boolean isTram() {
		return tram;
	}

	public void setTram(boolean tram) {
		this.tram = tram;
	}

	public boolean isSubway() {
		return subway;
	}

	public void setSubway(boolean subway) {
		this.subway = subway;
	}

	public boolean isFerry() {
		return ferry;
	}

	public void setFerry(boolean ferry) {
		this.ferry = ferry;
	}

	public boolean isFunicular() {
		return funicular;
	}

	public void setFunicular(boolean funicular) {
		this.funicular = funicular;
	}

	public boolean isBus() {
		return bus;
	}

	public void setBus(boolean bus) {
		this.bus = bus;
	}

	public boolean isCableCar() {
		return cableCar;
	}

	public void setCableCar(boolean cableCar) {
		this.cableCar = cableCar;
	}
}

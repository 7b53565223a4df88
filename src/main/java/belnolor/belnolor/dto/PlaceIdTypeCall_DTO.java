/*
 * Mutable pair of a place ID string and an integer place type, set together by the constructor and
 * changeable afterward; neither value is checked, so null or any int passes through.
 */
package belnolor.belnolor.dto;

public class PlaceIdTypeCall_DTO {
	private String googlePlaceId;
	private int placeType;

	public PlaceIdTypeCall_DTO(String googlePlaceId, int placeType) {
		this.googlePlaceId = googlePlaceId;
		this.placeType = placeType;
	}

	public String getGooglePlaceId() {
		return googlePlaceId;
	}

	public void setGooglePlaceId(String googlePlaceId) {
		this.googlePlaceId = googlePlaceId;
	}

	public int getPlaceType() {
		return placeType;
	}

	public void setPlaceType(int placeType) {
		this.placeType = placeType;
	}
}

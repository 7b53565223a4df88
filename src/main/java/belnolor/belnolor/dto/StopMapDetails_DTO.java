/*
 * Pairs an ActivityStop_DTO with an isNearest flag. Both are set at construction and can be
 * replaced through setters, with no check on the stop reference.
 */
package belnolor.belnolor.dto;

import belnolor.belnolor.explore.dtos.ActivityStop_DTO;

public class StopMapDetails_DTO {

	private ActivityStop_DTO stopDto;
	private boolean isNearest;

	public StopMapDetails_DTO(ActivityStop_DTO stopDto, boolean isNearest) {
		this.stopDto = stopDto;
		this.isNearest = isNearest;
	}

	public ActivityStop_DTO getStopDto() {
		return stopDto;
	}

	public void setStopDto(ActivityStop_DTO stopDto) {
		this.stopDto = stopDto;
	}

	public boolean isNearest() {
		return isNearest;
	}

	public void setNearest(boolean nearest) {
		isNearest = nearest;
	}
}

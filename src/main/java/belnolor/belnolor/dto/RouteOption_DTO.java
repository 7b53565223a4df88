/*
 * Mutable record for one route option entry: a description, selected, switch and visibility flags,
 * and an integer mipmapId. All five are set by the constructor and can be replaced through
 * setters.
 */
package belnolor.belnolor.dto;

public class RouteOption_DTO {
	private String description;
	private boolean selected;
	/**
	 * These two fields carry an is prefix, so their accessors are isSwitch/setSwitch and
	 * isVisible/setVisible.
	 */
	private boolean isSwitch;
	private boolean isVisible;
	private int mipmapId;

	public RouteOption_DTO(String description, boolean selected, boolean isSwitch, boolean isVisible, int mipmapId) {
		this.description = description;
		this.selected = selected;
		this.isSwitch = isSwitch;
		this.isVisible = isVisible;
		this.mipmapId = mipmapId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSwitch() {
		return isSwitch;
	}

	public void setSwitch(boolean aSwitch) {
		isSwitch = aSwitch;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}

	public int getMipmapId() {
		return mipmapId;
	}

	public void setMipmapId(int mipmapId) {
		this.mipmapId = mipmapId;
	}
}

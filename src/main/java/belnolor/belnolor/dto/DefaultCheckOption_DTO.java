package belnolor.belnolor.dto;

/**
 * A labelled check box row: the text shown and whether it is ticked.
 */
public class DefaultCheckOption_DTO {
	private String text;
	private boolean checked;

	public DefaultCheckOption_DTO(String text, boolean checked) {
		this.text = text;
		this.checked = checked;
	}

	public String getText() {
		return text;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

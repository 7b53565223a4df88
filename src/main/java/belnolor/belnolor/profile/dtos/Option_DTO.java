package belnolor.belnolor.profile.dtos;

/**
 * A selectable reminder option: its label, its value and whether it is chosen.
 */
public class Option_DTO {
    private String text;
    private long value;
    private boolean selected;

    public Option_DTO(String text, long value, boolean selected) {
        this.text = text;
        this.value = value;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public long getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }
}

package belnolor.belnolor.home.trip.crowdSourcing.dtos;

/**
 * One checkbox row of a crowd-sourcing report: its label and whether it is ticked.
 */
public class CheckBox_DTO {
    private String text;
    private boolean selected;

    public CheckBox_DTO(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Pairs a Pass_DTO with a mutable checked flag; the pass is fixed at construction, while
 * setChecked can change checked.
 */
package belnolor.belnolor.travelCards.dal.dto;

public class PassSelection_DTO {
    private Pass_DTO pass;
    private boolean checked;

    public PassSelection_DTO(Pass_DTO pass, boolean checked){
        this.pass = pass;
        this.checked = checked;
    }

    public Pass_DTO getPass() {
        return pass;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

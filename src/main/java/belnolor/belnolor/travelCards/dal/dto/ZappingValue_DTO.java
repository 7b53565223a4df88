package belnolor.belnolor.travelCards.dal.dto;

/**
 * One top-up amount offered for a Zapping fare. The parameter's valueID holds the amount in
 * cents; a disabled amount is shown but cannot be chosen.
 */
public class ZappingValue_DTO {

    private Product_DTO.Variations_DTO.Parameter_DTO parameter;
    private boolean checked;
    private boolean enabled;

    public ZappingValue_DTO(Product_DTO.Variations_DTO.Parameter_DTO parameter, boolean checked, boolean enabled) {
        this.parameter = parameter;
        this.checked = checked;
        this.enabled = enabled;
    }

    public Product_DTO.Variations_DTO.Parameter_DTO getParameter() {
        return parameter;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

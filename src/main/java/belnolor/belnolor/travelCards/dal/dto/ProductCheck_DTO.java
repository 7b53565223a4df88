package belnolor.belnolor.travelCards.dal.dto;

/**
 * A product offered in a single-choice list, with its checked state.
 */
public class ProductCheck_DTO extends Product_DTO {

    private boolean checked;

    public ProductCheck_DTO(String productId, String productName, String desc, double price, Variations_DTO variations, boolean checked) {
        super(productId, productName, desc, price, variations);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

/*
 * Pairs one zone parameter with a selected flag; setChecked can flip the flag while the zone stays
 * the same object unless setZone replaces it.
 */
package belnolor.belnolor.travelCards.dal.dto;

/**
 * Classe que representa uma região (zona) e se esta está selecionada
 *
 */

public class Region_DTO {

    private Product_DTO.Variations_DTO.Parameter_DTO zone;
    private boolean checked;

    public Region_DTO(Product_DTO.Variations_DTO.Parameter_DTO zone, boolean checked) {
        this.zone = zone;
        this.checked = checked;
    }

    public Product_DTO.Variations_DTO.Parameter_DTO getZone() {
        return zone;
    }

    public void setZone(Product_DTO.Variations_DTO.Parameter_DTO zone) {
        this.zone = zone;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

package belnolor.belnolor.travelCards.dal.dto;

/**
 * A kind of travel card the user can add, by display name and scannable pass id.
 */
public class AvailableCard_DTO {

    private String name;
    private int passId;

    public AvailableCard_DTO(String name, int passId) {
        this.name = name;
        this.passId = passId;
    }

    public String getName() {
        return name;
    }

    public int getPassId() {
        return passId;
    }
}

package belnolor.belnolor.travelCards.dal.dto;

/**
 * One APDU exchanged with the card: the id the card service gave it and its hexadecimal value.
 * A command (C-APDU) from the service and the card's response (R-APDU) share the same id.
 */
public class APDU_DTO {

    private String id;
    private String value;

    public APDU_DTO(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}

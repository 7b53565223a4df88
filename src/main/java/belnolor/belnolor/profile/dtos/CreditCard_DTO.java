package belnolor.belnolor.profile.dtos;

/**
 * A payment option row: an optional id, the name shown (for example "MBWay" or the localized
 * credit card label) and its icon.
 */
public class CreditCard_DTO {
    private String id;
    private String name;
    private int imageResId;

    public CreditCard_DTO(String id, String name, int imageResId) {
        this.id = id;
        this.name = name;
        this.imageResId = imageResId;
    }

    public String getName() {
        return name;
    }
}

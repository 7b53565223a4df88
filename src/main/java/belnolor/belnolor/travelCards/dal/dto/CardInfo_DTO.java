package belnolor.belnolor.travelCards.dal.dto;

/**
 * Information about one kind of travel card: name, description, thumbnail and a link.
 * cardImageId is -1 when there is no thumbnail, and moreInfoUrl is null when there is no link.
 */
public class CardInfo_DTO {

    private String cardName;
    private String cardDescription;
    private int cardImageId;
    private String moreInfoUrl;

    public CardInfo_DTO(String cardName, String cardDescription, int cardImageId, String moreInfoUrl) {
        this.cardName = cardName;
        this.cardDescription = cardDescription;
        this.cardImageId = cardImageId;
        this.moreInfoUrl = moreInfoUrl;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardDescription() {
        return cardDescription;
    }

    public int getCardImageId() {
        return cardImageId;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }
}

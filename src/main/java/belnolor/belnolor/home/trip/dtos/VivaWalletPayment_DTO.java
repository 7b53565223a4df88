package belnolor.belnolor.home.trip.dtos;

import java.util.List;

/**
 * A card charge on a stored card token: the total amount and its split among wallets.
 */
public class VivaWalletPayment_DTO {
    private String cardToken;
    private int amount;
    private List<VivaWallet_DTO> splitList;

    public VivaWalletPayment_DTO(String cardToken, int amount, List<VivaWallet_DTO> splitList) {
        this.cardToken = cardToken;
        this.amount = amount;
        this.splitList = splitList;
    }

    public String getCardToken() {
        return cardToken;
    }

    public int getAmount() {
        return amount;
    }

    public List<VivaWallet_DTO> getSplitList() {
        return splitList;
    }
}

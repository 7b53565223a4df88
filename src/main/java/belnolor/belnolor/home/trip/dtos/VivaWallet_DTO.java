/*
 * Holds an integer amount with a wallet identifier, and bases object identity on the identifier
 * alone.
 */
package belnolor.belnolor.home.trip.dtos;

import java.util.Objects;

/**
 * DTO responsible for generating vivawallet model.
 */
public class VivaWallet_DTO {

    private int amount;
    private String walletID;


    public VivaWallet_DTO(int amount, String walletID) {
        this.amount = amount;
        this.walletID = walletID;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getWalletID() {
        return walletID;
    }

    public void setWalletID(String walletID) {
        this.walletID = walletID;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VivaWallet_DTO)) {
            return false;
        }
        VivaWallet_DTO other = (VivaWallet_DTO) obj;
        // Only walletID is compared, so wallets with amounts 10 and 50 but the same ID are equal;
        // two null IDs also compare equal through Objects.equals.
        return Objects.equals(getWalletID(), other.getWalletID());
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares; changing walletID while the object is
        // a key in a hash set or map makes it unreachable there.
        return Objects.hash(getWalletID());
    }
}

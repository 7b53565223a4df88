package belnolor.belnolor.home.trip.dtos;

import java.util.Objects;

/**
 * One part of a split card payment, in minor units, for one EVO merchant. Two payments for the
 * same merchant and currency are equal, so a split list merges them by adding amounts.
 */
public class EvoPayment_DTO {
    private int amount;
    private String description;
    private String currency;
    private String token;
    private String merchantId;

    public EvoPayment_DTO(int amount, String description, String currency, String token, String merchantId) {
        this.amount = amount;
        this.description = description;
        this.currency = currency;
        this.token = token;
        this.merchantId = merchantId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EvoPayment_DTO)) {
            return false;
        }
        EvoPayment_DTO other = (EvoPayment_DTO) obj;
        return Objects.equals(merchantId, other.merchantId) && Objects.equals(currency, other.currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(merchantId, currency);
    }
}

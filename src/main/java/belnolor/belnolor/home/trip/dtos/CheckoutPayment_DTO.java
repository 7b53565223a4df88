package belnolor.belnolor.home.trip.dtos;

import java.util.List;

import belnolor.belnolor.routes.dto.PaymentOption_DTO;

/**
 * One amount to charge at checkout, with the payment options (MB WAY POS id, EVO merchant id)
 * that may receive it.
 */
public class CheckoutPayment_DTO {
    private List<PaymentOption_DTO> paymentOptions;
    private double amount;
    private String description;
    private String currency;
    private String platform;

    public CheckoutPayment_DTO(List<PaymentOption_DTO> paymentOptions, double amount, String description, String currency, String platform) {
        this.paymentOptions = paymentOptions;
        this.amount = amount;
        this.description = description;
        this.currency = currency;
        this.platform = platform;
    }

    public List<PaymentOption_DTO> getPaymentOptions() {
        return paymentOptions;
    }

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrency() {
        return currency;
    }
}

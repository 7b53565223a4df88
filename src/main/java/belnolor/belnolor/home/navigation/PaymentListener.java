/*
 * Callbacks for tax number events, adding a credit card, Wi-Fi checks and payment-method clicks.
 */
package belnolor.belnolor.home.navigation;

public interface PaymentListener {

    void onAddTaxNumberClose();

    void onTaxNumberAdded();

    void onTaxNumberDeleted();

    void addCreditCard();

    boolean isWifiConnected();

    void onPaymentMethodClicked(String paymentMethodId);
}

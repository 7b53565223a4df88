package belnolor.belnolor.listeners;

import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;

/**
 * Host callbacks for selecting, adding, deleting and closing payment method screens; the added
 * callback carries a Payment_Method_Firebase object.
 */
public interface PaymentMethodListener extends MainListener {

    void onPaymentMethodClicked(String paymentMethodId);

    void onPaymentMethodAdded(Payment_Method_Firebase payment_method_firebase);
    void onPaymentMethodDeleted();

    void onAddPaymentMethodClose();
}

/*
 * Callback contract an account screen uses to report user actions to its host: profile, operators,
 * vehicles, passes, credits, reminders, tax numbers, payment methods and notifications. Because it
 * extends MainListener, an implementer must also supply the toolbar, Wi-Fi status and the
 * no-connection dialog.
 */
package belnolor.belnolor.listeners;

import belnolor.belnolor.routes.dto.Credit_DTO;

public interface AccountListener extends MainListener {

    void onDismiss();

    void onEditProfile();


    void onOperators();


    void onVehicles();

    void onPasses();

    void onAccountClick();

    void onCreditsClick();


    void onSaveProfileClick(boolean save);

    void onDevChanged();

    void onReminderClick(long requestId);

    void onCreditClick(Credit_DTO credit);

    void onPaymentMethod();

    void onTaxNumberClicked(String taxNumberId);

    void onPaymentMethodClicked(String paymentMethodId);

    void onAddTaxNumber();

    void addCreditCard();

    void DeletePaymentMethod(String taxNumberId, String consumerId);

    void onAddPaymentMethod();

    void onNotifications();

    void onVehicleClick(String vehicleId);
}

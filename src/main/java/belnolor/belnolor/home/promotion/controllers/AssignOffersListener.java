/*
 * Callback with three outcomes: success, already claimed, or failure with a message.
 */
package belnolor.belnolor.home.promotion.controllers;

public interface AssignOffersListener {

    void onAssignOffers();

    void onAssignOffersAlreadyClaimed();

    void onAssignOffersFail(String errorMsg);

}

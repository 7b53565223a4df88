/*
 * Callback with three outcomes: success, already claimed, or failure with a message.
 */
package belnolor.belnolor.home.promotion.controllers;

public interface ClaimOffersListener {

    void onClaimOffers();

    void onClaimOffersAlreadyClaimed();

    void onClaimOffersFail(String errorMsg);

}

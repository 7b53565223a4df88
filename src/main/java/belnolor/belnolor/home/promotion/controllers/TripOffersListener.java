/*
 * Callback that delivers a list of claimed offer-and-reward items, or an error message when the
 * request fails.
 */
package belnolor.belnolor.home.promotion.controllers;

import java.util.ArrayList;

import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;

public interface TripOffersListener {

    void onAssignOffers(ArrayList<ClaimedOffersAndRewards_DTO> claimedOffersAndRewardsDTOS);

    void onAssignOffersFail(String errorMsg);

}

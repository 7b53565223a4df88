/*
 * Callback that delivers the parsed list of offer-and-reward items, or an error message on
 * failure.
 */
package belnolor.belnolor.home.promotion.controllers;

import java.util.ArrayList;

import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;

public interface GetOffersAndRewardsListener {

    void onGetOffersAndRewards(ArrayList<OffersAndRewards_DTO> offersAndRewardsDTOS);

    void onGetOffersAndRewardsFail(String errorMsg);

}

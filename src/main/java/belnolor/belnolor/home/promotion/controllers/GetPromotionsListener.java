/*
 * Callback that delivers the parsed list of promotion items, or an error message on failure.
 */
package belnolor.belnolor.home.promotion.controllers;

import java.util.ArrayList;

import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;

public interface GetPromotionsListener {

    void onGetPromotions(ArrayList<Promotions_DTO> promotionsDTOS);

    void onGetPromotionsFail(String errorMsg);

}

/*
 * Callback interface that delivers a picked travel card through onClickOk.
 */
package belnolor.belnolor.home.navigation;

import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;

public interface OnCardPickedListner {
    void onClickOk(TravelCard_DTO.Card_DTO card);
}

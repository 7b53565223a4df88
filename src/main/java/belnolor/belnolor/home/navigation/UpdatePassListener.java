/*
 * Callback that receives a list of travel cards, or signals an error.
 */
package belnolor.belnolor.home.navigation;

import java.util.ArrayList;

import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;

public interface UpdatePassListener {
    public void updatePasses(ArrayList<TravelCard_DTO> passes);
    public void error();

}

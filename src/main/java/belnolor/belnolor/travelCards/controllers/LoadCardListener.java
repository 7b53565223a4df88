package belnolor.belnolor.travelCards.controllers;

import belnolor.belnolor.travelCards.dal.dto.LoadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.SetCardLoadAnswer_DTO;

/**
 * Listener to catch the results of loading a card and setting the card load.
 */
public interface LoadCardListener {
	/**
	 * Covers two operations, each with a success callback and a failure callback that carries a
	 * message.
	 */
	void loadCard(LoadCardAnswer_DTO loadCardAnswerDTO);
	void loadCardFail(String message);
	void setCardLoad(SetCardLoadAnswer_DTO setCardLoadAnswer_dto);
	void setCardLoadFail(String message);
}

/*
 * Callbacks for the start and unload stages, each pairing a success method taking an answer DTO
 * with a failure method taking a message.
 */
package belnolor.belnolor.travelCards.controllers;

import belnolor.belnolor.travelCards.dal.dto.StartReadAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.UnloadCardAnswer_DTO;

/**
 * Listener to check process of unloading a card.
 */
public interface UnloadCardListener {

	void startUnload(StartReadAnswer_DTO startReadAnswer_dto);
	void startUnloadFail(String message);
	void unloadCard(UnloadCardAnswer_DTO unloadCardAnswer_dto);
	void unloadCardFail(String message);

}

package belnolor.belnolor.travelCards.controllers;

import belnolor.belnolor.travelCards.dal.dto.ReadCardAnswer_DTO;
import belnolor.belnolor.travelCards.dal.dto.StartReadAnswer_DTO;

/**
 * Listener to catch the errors of doing startRead or readCard operation.
 */
public interface ReadCardListener {
	/**
	 * Covers startRead and readCard, each with an answer callback and a failure callback with a
	 * message.
	 */
	void startReadFail(String message);
	void startRead(StartReadAnswer_DTO startReadAnswerDTO);
	void readCard(ReadCardAnswer_DTO readCardAnswerDTO);
	void readCardFail(String message);
}

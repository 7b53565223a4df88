package belnolor.belnolor.travelCards.controllers;

import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

/**
 * Listener to catch the result of scanning a card.
 */
public interface ScanToActionListener {
	/**
	 * Receives the scanned pass; there is no failure callback here.
	 */
	void scanComplete(Pass_DTO passDTO);
}

package belnolor.belnolor.travelCards.controllers;

import belnolor.belnolor.travelCards.dal.dto.LoadCardAnswer_DTO;

/**
 * Listener to catch the result of restoring a card load.
 */
public interface RestoreCardLoadListener {
	/**
	 * Success delivers the same answer type as a normal card load.
	 */
	void restoreCardLoad(LoadCardAnswer_DTO loadCardAnswer);
	void restoreCardLoadFail(String message);
}

package belnolor.belnolor.travelCards.controllers;

/**
 * Listener for knowing when saving data has finished or failed.
 */
public interface SaveListener {
	/**
	 * Failure carries no cause, so listeners cannot tell why saving failed.
	 */
	void onSaveFailed();

	void onSaveComplete();
}

package belnolor.belnolor.travelCards.controllers;

/**
 * Listener to catch the result of setting a card load.
 */
public interface DidSetCardLoadListener {
	void onDidSetCardLoadSuccess();
	/**
	 * The error callback carries no detail, unlike the message-based listeners.
	 */
	void onDidSetCardLoadError();
}

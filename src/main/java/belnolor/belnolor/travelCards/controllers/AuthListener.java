/*
 * Callbacks reporting authentication success, or failure with a message.
 */
package belnolor.belnolor.travelCards.controllers;

public interface AuthListener {
	void authSucceeded();
	void authDidFail(String message);
}

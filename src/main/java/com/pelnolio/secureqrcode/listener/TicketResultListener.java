/*
 * Callback receiving a result string and a flag passed as isTicketAuth.
 */
package com.pelnolio.secureqrcode.listener;

public interface TicketResultListener {
	void onResultReceived(String result, boolean isTicketAuth);
}

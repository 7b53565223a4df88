/*
 * Callback for a newly created ticket, given its status code and QR payload.
 */
package com.pelnolio.secureqrcode.listener;

public interface TicketCreateListener {
	void onTicketCreated(int status, String qrPayload);
}

/*
 * Callback for a fare tap, with a flag telling whether the ticket symbol was tapped.
 */
package belnolor.belnolor.home.trip;

import belnolor.belnolor.routes.dto.Fare_DTO;

public interface TicketTowardsListener {
    void clickFontTicket(Fare_DTO ticket,boolean ticketSymbolClick);
}

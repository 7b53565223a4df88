/*
 * Callbacks from the active-tickets screen: adding a card, accepting or declining an invitation,
 * completing, planning a trip, and one join action.
 */
package belnolor.belnolor.home.navigation.listeners;

import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;

public interface ActiveTicketsListener {
    void addNewCard(boolean goToDiscounts);
    void joinMyCascais();
    void acceptInvitation(Invitation_DTO invitation);
    void declineInvitation(Invitation_DTO invitation);
    void onCompleteActiveTickets();
    void planNewTrip();
}

// Stand-in for the app's back-end, account part: the credits a user holds. The endpoints of the account screens
// (notifications, welcome mail, account and credits deletion, active operators, tax numbers) are answered by
// StartEndpoints, TravelCardEndpoints and ExploreEndpoints; credits are listed by TripEndpoints.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.obj;

public final class AccountEndpoints {
    private AccountEndpoints() {
    }

    /**
     * What the back-end holds after this user cancelled a trip with an unused ticket (TripEndpoints' /trips/end):
     * a credit of one trip of that agency, worth value (in cents), in the shape /trips/credits lists it.
     */
    public static void creditFromCancelledTrip(BackendServer s, String uid, String ticketId, String desc, long value, String agency) {
        JsonObject credit = obj("ticketId", ticketId, "type", 0, "desc", desc, "fareDescription", desc, "numTrips", 1,
                "value", value, "currency", "EUR", "allowsTransfers", false,
                "ticketBoughtTimestamp", TransitEndpoints.time(s.store, s.store.now() - 3600), "agencies", BackendServer.array(java.util.Collections.singletonList(new com.google.gson.JsonPrimitive(agency))));
        synchronized (s.store) {
            s.store.userList(uid, "credits").add(credit);
        }
    }
}

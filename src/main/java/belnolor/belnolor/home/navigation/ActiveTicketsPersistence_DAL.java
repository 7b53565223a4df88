/*
 * Stores the user's active tickets in a SharedPreferences file, as a string set of JSON-encoded
 * Fare_DTO objects under one key. saveActiveTickets writes tickets, and getActiveTickets decodes
 * every stored entry and keeps those that isTicketValid accepts. It removes each expired one
 * through removeTicket, which matches entries by ticketId. clearActiveTickets empties the file.
 * The methods are static and take the preferences instance from the caller.
 */
package belnolor.belnolor.home.navigation;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Fare_DTO;

public class ActiveTicketsPersistence_DAL {

    public static String ACTIVE_TICKETS_PREFS = "active_tickets_prefs";

    public static String ACTIVE_TICKETS = "activeTickets";

    /**
     * clear() on the editor is applied first at commit, so the file ends up holding only the
     * ACTIVE_TICKETS key; the new tickets' JSON is added to the set read from it.
     */
    public static void saveActiveTickets(List<Fare_DTO> activeListTickets, SharedPreferences activeTicketsPreferences) {
        SharedPreferences.Editor editor = activeTicketsPreferences.edit();
        editor.clear();
        Set<String> activeTicketsJSONList = activeTicketsPreferences.getStringSet(ACTIVE_TICKETS, new HashSet<String>());
        for(Fare_DTO ticket : activeListTickets) {
            activeTicketsJSONList.add(ticket.getJSONObject().toString());
        }
        editor.putStringSet(ACTIVE_TICKETS, activeTicketsJSONList);
        editor.commit();
    }

    public static void clearActiveTickets(SharedPreferences activeTicketsPreferences) {
        SharedPreferences.Editor editor = activeTicketsPreferences.edit();
        editor.clear();
        editor.remove(ACTIVE_TICKETS);
        // apply() writes asynchronously, unlike the commit() used when saving.
        editor.apply();
    }

    public static ArrayList<Fare_DTO> getActiveTickets(SharedPreferences activeTicketsPreferences) {
        ArrayList<Fare_DTO> activeFareTickets = new ArrayList<>();
        Set<String> activeTicketsJSONList = activeTicketsPreferences.getStringSet(ACTIVE_TICKETS, new HashSet<>());
        List<Fare_DTO> expiredTickets = new ArrayList<>();

        try {
            for(String ticketJSON : activeTicketsJSONList) {
                // An anonymous subclass lets decode fill the new instance from the stored JSON.
                Fare_DTO ticket = new Fare_DTO() {{
                    this.decode(new JSONObject(ticketJSON));
                }};
                if(isTicketValid(ticket)) {
                    activeFareTickets.add(ticket);
                } else {
                    // removed after the loop, since removal changes the set being iterated
                    expiredTickets.add(ticket);
                }
            }
            // A JSONException on any entry jumps past this loop, so no expired ticket is removed
            // in that call and the result holds only the tickets decoded before the bad entry.
            for(Fare_DTO ticket : expiredTickets) {
                removeTicket(activeTicketsPreferences, ticket);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activeFareTickets;
    }

    /**
     * Finds the first stored entry whose "ticketId" equals the given ticket's id, ignoring case,
     * and removes it. The set is rewritten whether or not an entry matched.
     */
    public static void removeTicket(SharedPreferences activeTicketsPreferences, Fare_DTO ticketToRemove) {
        SharedPreferences.Editor editor = activeTicketsPreferences.edit();
        editor.clear();
        // Edits a copy of the stored set instead of the set returned by the preferences.
        Set<String> activeTicketsJSONList = new HashSet<String>(activeTicketsPreferences.getStringSet(ACTIVE_TICKETS, new HashSet<String>()));
        Iterator<String> iterator = activeTicketsJSONList.iterator();
        boolean found = false;
        // The loop stops right after a removal, so the iterator is never advanced after the set
        // changes; entries that fail to parse are skipped.
        while(!found && iterator.hasNext()) {
            try {
                String currentTicketJSONString = iterator.next();
                JSONObject currentTicketJSON = new JSONObject(currentTicketJSONString);
                if(ticketToRemove.getTicketId().equalsIgnoreCase(currentTicketJSON.getString("ticketId"))) {
                    found = true;
                    activeTicketsJSONList.remove(currentTicketJSONString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putStringSet(ACTIVE_TICKETS, activeTicketsJSONList);
        editor.apply();
    }

    public static boolean isTicketValid(Fare_DTO fare) {
        // expiry = bought time + duration, both in seconds
        Date ticketExpiryDate = new Date(fare.getTicketBoughtTimestamp() * 1000L + (long) fare.getDuration() * 1000L);
        Date now = new Date();
        return now.before(ticketExpiryDate);
    }

}

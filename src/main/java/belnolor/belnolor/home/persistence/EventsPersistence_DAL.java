/*
 * Keeps a record of which promos the user has read, stored as a set of JSON strings under one
 * SharedPreferences key. The two writers add the JSON text of one promo or of many to that set and
 * commit. getEventsState decodes the set back into promos and matches each current event against
 * them with isTheSame to build a parallel READ/UNREAD list. It then prunes entries for events that
 * are no longer listed and writes the pruned set back.
 */
package belnolor.belnolor.home.persistence;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.Promo_DTO;

public class EventsPersistence_DAL {

    /**
     * Result per event from getEventsState; an event is READ only when some stored entry matches
     * it by isTheSame.
     */
    public enum EventsState {
        UNREAD,
        READ
    }

    /**
     * Key of the string set holding the JSON text of each read promo; as a set, marking the same
     * promo twice keeps one entry only when its JSON text is identical.
     */
    public static String READ_KEY = "readList";
    public static String EVENTS_PREFS = "events_prefs";

    //Store the read event inside the read list
    public static void readEvent(Promo_DTO event, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() queues removal of every key in this preferences file, so after commit only
        // READ_KEY remains; any other value kept in the same file would be lost.
        editor.clear();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());
        // The entry is the promo's full JSON text, so later matching has to decode it instead of
        // comparing an id.
        readListSet.add(event.getJSONObject().toString());

        editor.putStringSet(READ_KEY, readListSet);

        // commit() writes synchronously and returns whether it succeeded; the result is ignored
        // here.
        editor.commit();
    }

    //Store all the given promos inside the read list
    public static void readAllPromos(List<Promo_DTO> allPromos, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());

        // An empty list still rewrites the stored set unchanged.
        for (Promo_DTO promo : allPromos) {
            readListSet.add(promo.getJSONObject().toString());
        }

        editor.putStringSet(READ_KEY, readListSet);

        editor.commit();
    }

    //Return the read state of each event and drop stored events that are no longer in the list
    public static List<EventsState> getEventsState(List<Promo_DTO> allEvents, SharedPreferences sharedPreferences) {
        List<EventsState> eventsStates = new ArrayList<EventsState>();

        List<Promo_DTO> readPromos = new ArrayList<>();

        Set<String> readListSet = sharedPreferences.getStringSet(READ_KEY, new HashSet<>());
        for (String promo : readListSet) {
            // Decodes inside an anonymous subclass's initializer; if the text is not valid JSON
            // the stack trace is printed and the undecoded promo is still added and takes part in
            // matching.
            Promo_DTO readPromo = new Promo_DTO() {
                {
                    try {
                        JSONObject jsonObj = new JSONObject(promo);
                        this.decode(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            readPromos.add(readPromo);
        }

        // One state per input event, in input order; e.g. events [A, B] with only A stored gives
        // [READ, UNREAD].
        for (Promo_DTO event : allEvents) {
            EventsState state = EventsState.UNREAD;

            for (int i = 0; i < readPromos.size(); i++) {
                Promo_DTO readPromo = readPromos.get(i);
                if (readPromo.isTheSame(event)) {
                    state = EventsState.READ;
                    break;
                }
            }

            eventsStates.add(state);
        }

        // Pruning runs after the states are computed, so it never changes this call's result;
        // continuing the example, a stored C that is not among [A, B] is removed.
        readListSet = cleanPassedPromos(allEvents, readListSet);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        editor.putStringSet(READ_KEY, readListSet);

        editor.commit();

        return eventsStates;

    }

    /**
     * Decodes every entry in the given set and removes each one that isTheSame matches against
     * none of allEvents, using the promo's re-encoded JSON text as the key; the same set object is
     * returned.
     */
    private static Set<String> cleanPassedPromos(List<Promo_DTO> allEvents, Set<String> readListSet) {
        //Clean promos that are not on the event list anymore
        List<Promo_DTO> storedPromos = new ArrayList<>();
        for (String promo : readListSet) {
            Promo_DTO storedPromo = new Promo_DTO() {
                {
                    try {
                        JSONObject jsonObj = new JSONObject(promo);
                        this.decode(jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            storedPromos.add(storedPromo);
        }

        for (Promo_DTO promo : storedPromos) {
            boolean promoStillHere = false;
            for (int i = 0; i < allEvents.size(); i++) {
                Promo_DTO event = allEvents.get(i);
                if (event.isTheSame(promo)) {
                    promoStillHere = true;
                    break;
                }
            }
            if (promoStillHere == false) {
                readListSet.remove(promo.getJSONObject().toString());
            }
        }

        return readListSet;
    }



}

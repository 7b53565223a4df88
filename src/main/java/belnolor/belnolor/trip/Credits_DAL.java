/*
 * Stores Credit_DTO objects as a set of JSON strings under one key in a SharedPreferences file and
 * reads them back. Saving adds to what is already stored, removing drops the first entry whose
 * ticketId matches, and clearing deletes the key. Each write starts with edit.clear(), so any
 * other keys in the same preferences file are dropped when the edit is written.
 */
package belnolor.belnolor.trip;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Credit_DTO;

public class Credits_DAL {
    public static String CREDITS_PREFS = "credits_prefs";
    public static String CREDITS_KEY = "Credits";

    /**
     * The stored strings are read first and the new credits are added to them, so this merges
     * rather than replaces. A credit whose JSON text is already stored is not added twice. commit
     * writes synchronously.
     */
    public static void saveCredits(List<Credit_DTO> credits, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        Set<String> creditsStrings = sharedPreferences.getStringSet(CREDITS_KEY, new HashSet<>());
        for (Credit_DTO credit : credits) {
            creditsStrings.add(credit.getJSONObject().toString());
        }
        edit.putStringSet(CREDITS_KEY, creditsStrings);
        edit.commit();
    }

    /**
     * Each element is an anonymous Credit_DTO subclass whose initializer decodes one stored
     * string. The set has no order, so neither does the returned list. A malformed entry ends the
     * loop, and the credits decoded up to that point are returned.
     */
    public static ArrayList<Credit_DTO> getCredits(SharedPreferences sharedPreferences) {
        ArrayList<Credit_DTO> credits = new ArrayList<>();
        Set<String> creditsStrings = sharedPreferences.getStringSet(CREDITS_KEY, new HashSet<>());
        try {
            for (String string : creditsStrings) {
                credits.add(new Credit_DTO() {{
                    decode(new JSONObject(string));
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return credits;
    }

    public static void removeCredit(Credit_DTO toRemove, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        Set<String> creditsStrings = sharedPreferences.getStringSet(CREDITS_KEY, new HashSet<>());
        boolean hasRemoved = false;
        Iterator<String> iterator = creditsStrings.iterator();
        // Stops after the first match, so if two entries share a ticketId only one is removed.
        // Entries that fail to parse are logged and skipped.
        while (!hasRemoved && iterator.hasNext()) {
            try {
                String strCredit = iterator.next();
                JSONObject jsonObject = new JSONObject(strCredit);
                if (Objects.equals(toRemove.getTicketId(), jsonObject.getString("ticketId"))) {
                    hasRemoved = true;
                    creditsStrings.remove(strCredit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        edit.putStringSet(CREDITS_KEY, creditsStrings);
        // apply writes asynchronously, unlike the commit in saveCredits.
        edit.apply();
    }

    public static void clearCredits(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.remove(CREDITS_KEY);
        edit.apply();
    }
}

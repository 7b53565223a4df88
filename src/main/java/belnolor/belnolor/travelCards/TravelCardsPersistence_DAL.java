/*
 * Keeps the user's passes in SharedPreferences as a string set, with one JSON string per Pass_DTO
 * under TRAVEL_CARDS. Reads decode every string and sort the result by each pass's order field,
 * because a set keeps no order. Lookups scan that sorted list and match the card id, plus the card
 * number in two of them. saveTravelCard inserts or replaces a pass by id and number, then rewrites
 * the whole set through saveTravelCards. Each write clears the whole preferences file first, so
 * any other keys stored in it are erased.
 */
package belnolor.belnolor.travelCards;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

public class TravelCardsPersistence_DAL {

    public static String TRAVEL_CARDS_PREFS = "travel_cards_prefs";
    public static String TRAVEL_CARDS = "travelCards";

    public static void saveTravelCards(List<Pass_DTO> list, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // When committed, clear removes every key in the file; the set is then written back below.
        editor.clear();

        // The set is read before the commit, so it still holds the stored strings, and new entries
        // are added to them. Identical JSON strings merge into one entry in the set.
        Set<String> stringSet = prefs.getStringSet(TRAVEL_CARDS, new HashSet<>());
        for (Pass_DTO dto : list) {
            stringSet.add(dto.getJSONObject().toString());
        }
        editor.putStringSet(TRAVEL_CARDS, stringSet);

        // commit writes synchronously, unlike the apply used in removeTravelCard and
        // clearTravelCards.
        editor.commit();
    }

    public static void saveTravelCard(Pass_DTO travelCard_dto, SharedPreferences prefs){
        List<Pass_DTO> list = getTravelCards(prefs);

        boolean replace = false;
        int index = 0;
        for(int i = 0; i < list.size(); i++){
            Pass_DTO dto_saved = list.get(i);
            // A pass matches only when both its id and its number are non-null and equal to the
            // new pass's values.
            if(dto_saved.getCardId() != null && dto_saved.getCardId().equals(travelCard_dto.getCardId())
                && dto_saved.getCardNumber() != null && dto_saved.getCardNumber().equals(travelCard_dto.getCardNumber())){
                replace = true;
                index = i;
                break;
            }
        }
        // A replaced pass takes the order of the entry it replaces. Example: with three saved
        // passes and a match at index 1, the new pass gets order 1; with no match, it gets order
        // 3.
        if(replace){
            clearTravelCards(prefs);
            list.remove(index);
            travelCard_dto.setOrder(index);
        }else{
            travelCard_dto.setOrder(list.size());
        }
        list.add(travelCard_dto);
        saveTravelCards(list, prefs);
    }

    /**
     * Returns the first match in order, or null when no pass matches.
     */
    public static Pass_DTO getTravelCard(String cardId, String cardNumber, SharedPreferences prefs){
        List<Pass_DTO> list = getTravelCards(prefs);
        for(int i = 0; i < list.size(); i++){
            Pass_DTO dto = list.get(i);
            if(dto.getCardId() != null && dto.getCardId().equals(cardId)
                    && dto.getCardNumber() != null && dto.getCardNumber().equals(cardNumber)){
                return dto;
            }
        }
        return null;
    }

    /**
     * The index refers to the list sorted by order, and -1 means no pass matched.
     */
    public static int getTravelCardIndex(String cardId, String cardNumber, SharedPreferences prefs){
        List<Pass_DTO> list = getTravelCards(prefs);
        for(int i = 0; i < list.size(); i++){
            Pass_DTO dto = list.get(i);
            if(dto.getCardId() != null && dto.getCardId().equals(cardId)
                    && dto.getCardNumber() != null && dto.getCardNumber().equals(cardNumber)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on card id alone, so when several passes share an id, the one with the lowest order
     * is returned.
     */
    public static Pass_DTO getTravelCard(String cardId, SharedPreferences prefs){
        List<Pass_DTO> list = getTravelCards(prefs);
        for(int i = 0; i < list.size(); i++){
            Pass_DTO dto = list.get(i);
            if(dto.getCardId() != null && dto.getCardId().equals(cardId)){
                return dto;
            }
        }
        return null;
    }

    public static ArrayList<Pass_DTO> getTravelCards(SharedPreferences prefs) {
        ArrayList<Pass_DTO> list = new ArrayList<>();

        Set<String> stringSet = prefs.getStringSet(TRAVEL_CARDS, new HashSet<>());
        try {
            for (String stringDTO : stringSet) {
                // An anonymous subclass is used so that decode can be called inside its
                // initializer.
                list.add(new Pass_DTO() {{
                    decode(new JSONObject(stringDTO));
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorts in ascending order of the order field. The sort is stable, so passes with equal
        // order keep the sequence they had in the set.
        Collections.sort(list, (first, second) -> {
            if(first.getOrder() == second.getOrder()){
                return 0;
            }
            return first.getOrder() > second.getOrder() ? 1 : -1;
        });
        return list;
    }

    public static void removeTravelCard(SharedPreferences prefs, Pass_DTO passDTO) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        Set<String> stringSet = prefs.getStringSet(TRAVEL_CARDS, new HashSet<>());
        Iterator<String> iterator = stringSet.iterator();
        boolean removed = false;
        while (!removed && iterator.hasNext()) {
            try {
                String s = iterator.next();
                JSONObject o = new JSONObject(s);
                // Matches the card number case-insensitively against the JSON "cardNumber" field
                // and removes only the first match. A string without that field throws
                // JSONException, which is printed, and the loop continues.
                if (passDTO.getCardNumber().equalsIgnoreCase(o.getString("cardNumber"))) {
                    removed = true;
                    stringSet.remove(s);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        editor.putStringSet(TRAVEL_CARDS, stringSet);
        editor.apply();
    }

    public static void clearTravelCards(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // clear already removes every key, including TRAVEL_CARDS.
        editor.clear();
        editor.remove(TRAVEL_CARDS);
        editor.apply();
    }
}

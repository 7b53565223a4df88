/*
 * Stores active parkings as JSON strings in caller-supplied SharedPreferences under PARKING_KEY,
 * and reads them back either all at once or by id. saveParkings replaces the stored set. The two
 * lookups parse each entry and stop at the first match.
 */
package belnolor.belnolor.home.park;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.park.dto.ActiveParking_DTO;

public class ParkingsPersistence_DAL {
    public static String PARKING_PREFS = "parking_prefs";
    public static String PARKING_KEY = "parkingList";

    public static void saveParkings(List<ActiveParking_DTO> parkings, SharedPreferences preferences){
        SharedPreferences.Editor editor = preferences.edit();
        // Clears every key in the given preferences, not only PARKING_KEY, then writes the new set
        // synchronously with commit().
        editor.clear();
        Set<String> parkingJsons = new HashSet<>();
        for(ActiveParking_DTO parking : parkings){
            parkingJsons.add(parking.getJSONObject().toString());
        }
        editor.putStringSet(PARKING_KEY, parkingJsons);
        editor.commit();
    }

    public static List<ActiveParking_DTO> getParkings(SharedPreferences preferences){
        Set<String> setStg = preferences.getStringSet(PARKING_KEY, new HashSet<>());
        List<ActiveParking_DTO> parkings = new ArrayList<>();
        for (String s : setStg) {
            try {
                JSONObject invitationObj = new JSONObject(s);
                parkings.add(new ActiveParking_DTO() {{ decode(invitationObj);}});
            } catch (Exception e) {
                parkings.clear();
                e.printStackTrace();
            }
        }
        return parkings;
    }

    /**
     * Matches the JSON field "id" case-insensitively; an entry without that field throws
     * JSONException, is logged and is skipped.
     */
    public static boolean hasParkingWithId(String id, SharedPreferences preferences){
        Set<String> setStg = preferences.getStringSet(PARKING_KEY, new HashSet<>());
        for (String s : setStg) {
            try {
                JSONObject invitationObj = new JSONObject(s);
                String parkingId = invitationObj.getString("id");
                if(parkingId.equalsIgnoreCase(id))
                    return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Matches the JSON field "parkingId" exactly and decodes only the matching entry. getString
     * never yields null, so a null id matches nothing, and the result is null whenever no entry
     * matches.
     */
    public static ActiveParking_DTO getParkingWithId(String id, SharedPreferences preferences){
        Set<String> setStg = preferences.getStringSet(PARKING_KEY, new HashSet<>());
        for (String s : setStg) {
            try {
                JSONObject parking = new JSONObject(s);
                String parkingId = parking.getString("parkingId");
                if(Objects.equals(id, parkingId))
                    return new ActiveParking_DTO(){{
                        decode(parking);
                    }};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

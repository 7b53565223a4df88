/*
 * Stores the active micromobility trips in SharedPreferences as a string set of JSON objects under
 * one key and reads them back. saveMicromobility wipes the preferences file and writes
 * synchronously; getMicromobility decodes each string and skips entries that fail to parse.
 * Because a Set is used, the saved order is not preserved and trips with identical JSON collapse
 * into one.
 */
package belnolor.belnolor.home.Micromobility;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;

public class MicromobilityPersistence_DAL {
    public static String MICROMOBILITY_PREFS = "micromobility_prefs";
    public static String MICROMOBILITY_KEY = "micromobilityList";

    public static void saveMicromobility(final List<ActiveMicromobility_DTO> micromobilityList, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every key in these preferences, not only MICROMOBILITY_KEY, so the file
        // must hold nothing else.
        editor.clear();
        Set<String> set = new HashSet<>();
        for (ActiveMicromobility_DTO x : micromobilityList) {
            set.add(x.getJSONObject().toString());
        }
        editor.putStringSet(MICROMOBILITY_KEY, set);
        // commit blocks until the write is on disk; its boolean result is ignored.
        editor.commit();
    }

    public static List<ActiveMicromobility_DTO> getMicromobility(SharedPreferences sharedPreferences) {
        // With nothing saved the empty default set yields an empty list.
        Set<String> set = sharedPreferences.getStringSet(MICROMOBILITY_KEY, new HashSet<String>());
        List<ActiveMicromobility_DTO> micromobilityList = new ArrayList();

        for (final String x : set) {
            try {
                final JSONObject invitationObj = new JSONObject(x);
                micromobilityList.add(new ActiveMicromobility_DTO() {{
                    decode(invitationObj);
                }});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return micromobilityList;
    }
}

/*
 * Records the terms version a user saw and two optional moments, agreed and notNow, each held as a
 * RouteDate_DTO. Each moment has two accessor pairs. The map-typed getter and setter convert
 * through RouteDate_DTO's Firebase map form, while the Raw pair passes the object itself. encode
 * adds each entry only if it is present, and it skips a date object whose getDate returns null.
 * decode rebuilds both moments from nested maps.
 */
package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class TermsAgreement_DTO implements FirebaseObject {
    public static String VERSION_KEY = "version";
    public static String AGREED_KEY = "agreed";
    public static String NOT_NOW_KEY = "notNow";

    private String version;
    private RouteDate_DTO agreed;
    private RouteDate_DTO notNow;

    public TermsAgreement_DTO() {
    }

    public TermsAgreement_DTO(String version, RouteDate_DTO agreed, RouteDate_DTO notNow) {
        this.version = version;
        this.agreed = agreed;
        this.notNow = notNow;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns null when agreed is unset, and otherwise its Firebase map form.
     */
    public HashMap<String, Object> getAgreed() {
        if (this.agreed != null)
            return this.agreed.getFirebaseObj();
        return null;
    }

    public void setAgreed(HashMap<String, Object> firebaseObj) {
        // The anonymous subclass runs decodeFromFirebase in its instance initializer, after
        // RouteDate_DTO's constructor. A null argument is passed on to it unchanged.
        this.agreed = new RouteDate_DTO() {{
            decodeFromFirebase(firebaseObj);
        }};
    }

    public void setAgreedRaw(RouteDate_DTO agreed) {
        this.agreed = agreed;
    }

    public RouteDate_DTO getAgreedRaw() {
        return this.agreed;
    }

    public HashMap<String, Object> getNotNow() {
        if (this.notNow != null)
            return this.notNow.getFirebaseObj();
        return null;
    }

    public void setNotNow(HashMap<String, Object> firebaseObj) {
        this.notNow = new RouteDate_DTO() {{
            decodeFromFirebase(firebaseObj);
        }};
    }

    public void setNotNowRaw(RouteDate_DTO notNow) {
        this.notNow = notNow;
    }

    public RouteDate_DTO getNotNowRaw() {
        return this.notNow;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        if (this.version != null)
            map.put(VERSION_KEY, this.version);

        // A RouteDate_DTO with no date is left out, so a later decode does not restore it.
        if (this.agreed != null && this.agreed.getDate() != null)
            map.put(AGREED_KEY, this.agreed.getFirebaseObj());

        if (this.notNow != null && this.notNow.getDate() != null)
            map.put(NOT_NOW_KEY, this.notNow.getFirebaseObj());

        return map;
    }

    @Override
    public void decode(Map<String, Object> map) {
        // version becomes null when the key is absent.
        this.version = (String) map.get(VERSION_KEY);
        // Unlike version, agreed and notNow keep their previous values when their keys are absent.
        if (map.containsKey(AGREED_KEY)) {
            // The cast requires a HashMap instance; any other Map type throws ClassCastException.
            HashMap<String, Object> agreedObj = (HashMap<String, Object>) map.get(AGREED_KEY);
            this.agreed = new RouteDate_DTO() {{
                decodeFromFirebase(agreedObj);
            }};
        }

        if (map.containsKey(NOT_NOW_KEY)) {
            HashMap<String, Object> notNowObj = (HashMap<String, Object>) map.get(NOT_NOW_KEY);
            this.notNow = new RouteDate_DTO() {{
                decodeFromFirebase(notNowObj);
            }};
        }
    }
}

/*
 * Stores a payment method as detail text, an int type and a nested acquirer map, from each outer
 * key to an inner string map, and converts these to and from a string-keyed map. The two
 * constructors build either the acquirer form or the phone-number form. encode writes only
 * acquirers, detail and type, so phoneNumber and id are lost in an encode and decode round trip.
 * The key names sit in static mutable fields shared by every instance.
 */
package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;

public class Payment_Method_Firebase implements FirebaseObject {
    private static String DETAIL_KEY = "detail";
    private static String TYPECODE_KEY = "type";
    private static String ACQUIRER_KEY = "acquirers";

    public Payment_Method_Firebase() {

    }

    /**
     * Filled only through setId; encode and decode do not read or write it.
     */
    private String id;
    private String detail;
    private int type;

    private HashMap<String, HashMap<String, String>> acquirers;
    private String phoneNumber;

    public Payment_Method_Firebase(HashMap<String, HashMap<String, String>> acquirers, String detail, int type) {
        this.acquirers = acquirers;
        this.detail = detail;
        this.type = type;
    }

    public Payment_Method_Firebase(String phoneNumber, String detail, int type) {
        this.detail = detail;
        this.phoneNumber = phoneNumber;
        this.type = type;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        // An object built with the phone-number constructor has null acquirers, so the map gets a
        // null under this key.
        map.put(ACQUIRER_KEY, this.acquirers);
        map.put(DETAIL_KEY, this.detail);
        map.put(TYPECODE_KEY, this.type);

        return map;
    }

    @Override
    public void decode(Map<String, Object> map) {
        // The cast checks only that the outer map is a HashMap. The inner maps are checked only
        // when they are read.
        this.acquirers = (HashMap<String, HashMap<String, String>>) map.get(ACQUIRER_KEY);
        this.detail = (String) map.get(DETAIL_KEY);
        // Any boxed number is accepted, including a Long. A missing key throws
        // NullPointerException.
        this.type = ((Number) map.get(TYPECODE_KEY)).intValue();

    }

    public HashMap<String, HashMap<String, String>> getAcquirers() {
        return acquirers;
    }

    public void setAcquirers(HashMap<String, HashMap<String, String>> acquirers) {
        this.acquirers = acquirers;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public static String getAcquirerKey() {
        return ACQUIRER_KEY;
    }

    public static void setAcquirerKey(String acquirerKey) {
        ACQUIRER_KEY = acquirerKey;
    }

    public static String getDetailKey() {
        return DETAIL_KEY;
    }

    public static void setDetailKey(String detailKey) {
        DETAIL_KEY = detailKey;
    }

    public static String getTypecodeKey() {
        return TYPECODE_KEY;
    }

    public static void setTypecodeKey(String typecodeKey) {
        TYPECODE_KEY = typecodeKey;
    }


}

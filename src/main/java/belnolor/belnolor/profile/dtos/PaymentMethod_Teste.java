/*
 * Holds a payment method's detail text, type code and acquirer map, and converts these three to
 * and from a string-keyed map under keys kept in static fields. encode and decode touch only those
 * three fields. id and the four int fields are neither written nor read there, so they keep their
 * initial values or whatever their setters assign. The static key setters change the key for every
 * instance at once, so a map encoded before such a change is read back under a different key.
 */
package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;

public class PaymentMethod_Teste implements FirebaseObject {
    /**
     * Static and not final, so these are shared by all instances and can be replaced through the
     * static setters below.
     */
    private static String DETAIL_KEY = "detail";
    private static String TYPECODE_KEY = "PaymentMethodTypeCode";
    private static String ACQUIRER_KEY = "acquirers";

    public PaymentMethod_Teste() {

    }

    /**
     * Set only through setId; it is not part of the encoded map.
     */
    private String id;
    private String detail;


    private String PaymentMethodTypeCode;
    private HashMap<String,String>  acquirers;

    /**
     * These start at 0, 1, 0 and 1 and change only through their setters.
     */
    private int phoneNumber=0;
    private int creditCard=1;
    private int mbway=0;
    private int evo=1;

    public PaymentMethod_Teste(String detail, String PaymentMethodTypeCode, HashMap<String,String>  acquirers) {
        this.detail = detail;
        this.PaymentMethodTypeCode = PaymentMethodTypeCode;
        this.acquirers = acquirers;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        map.put(DETAIL_KEY, this.detail);
        map.put(TYPECODE_KEY, this.PaymentMethodTypeCode);
        // The acquirer map is stored by reference, not copied.
        map.put(ACQUIRER_KEY, this.acquirers);

        return map;
    }

    @Override
    public void decode(Map<String, Object> map) {
        // An absent key gives null with no error. A value of another type throws
        // ClassCastException, and this includes any Map that is not a HashMap.
        this.detail = (String) map.get(DETAIL_KEY);
        this.PaymentMethodTypeCode = (String) map.get(TYPECODE_KEY);
        this.acquirers = (HashMap<String,String>) map.get(ACQUIRER_KEY);

    }




    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Returns the field itself under the raw Map type.
     */
    public Map getAcquirers() {
        return acquirers;
    }

    public void setAcquirers(HashMap<String,String>  acquirers) {
        this.acquirers = acquirers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getPaymentMethodTypeCode() {
        return PaymentMethodTypeCode;
    }

    public void setPaymentMethodTypeCode(String paymentMethodTypeCode) {
        PaymentMethodTypeCode = paymentMethodTypeCode;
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

    public static String getAcquirerKey() {
        return ACQUIRER_KEY;
    }

    public static void setAcquirerKey(String acquirerKey) {
        ACQUIRER_KEY = acquirerKey;
    }


    public int getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(int phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(int creditCard) {
        this.creditCard = creditCard;
    }

    public int getMbway() {
        return mbway;
    }

    public void setMbway(int mbway) {
        this.mbway = mbway;
    }

    public int getEvo() {
        return evo;
    }

    public void setEvo(int evo) {
        this.evo = evo;
    }
}

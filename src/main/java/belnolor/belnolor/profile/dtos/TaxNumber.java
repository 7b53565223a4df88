package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

/**
 * A tax number (NIF) used on invoices, with its holder's name and address and whether it is the
 * preferred one. Stored under users/<uid>/taxNumbers; the document id is kept in id and is not
 * encoded.
 */
public class TaxNumber {
    private static final String NAME_KEY = "name";
    private static final String NUMBER_KEY = "number";
    private static final String STREET_KEY = "street";
    private static final String POSTAL_CODE_KEY = "postalCode";
    private static final String CITY_KEY = "city";
    public static final String PREFERRED_KEY = "preferred";

    private String id;
    private String name;
    private String number;
    private String street;
    private String postalCode;
    private String city;
    private boolean preferred;

    public TaxNumber() {

    }

    public TaxNumber(String name, String number, boolean preferred) {
        this.name = name;
        this.number = number;
        this.preferred = preferred;
    }

    public TaxNumber(String name, String number, String street, String postalCode, String city, boolean preferred) {
        this.name = name;
        this.number = number;
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.preferred = preferred;
    }

    /**
     * Null address fields are left out.
     */
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();
        map.put(NAME_KEY, this.name);
        map.put(NUMBER_KEY, this.number);
        if (this.street != null) map.put(STREET_KEY, this.street);
        if (this.postalCode != null) map.put(POSTAL_CODE_KEY, this.postalCode);
        if (this.city != null) map.put(CITY_KEY, this.city);
        map.put(PREFERRED_KEY, this.preferred);
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setIsPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    /**
     * The setter of the stored "preferred" field, used when a document is mapped onto this class.
     */
    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }
}

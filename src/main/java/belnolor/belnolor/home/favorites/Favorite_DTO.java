/*
 * Stores a place together with a Firebase document id and a user-facing name for a favorite.
 * encode nests the place's own map under "place" beside those two extra values. decode only runs
 * the place's decoding, so the caller restores the id and name itself. getJSON writes only place
 * fields, skipping any that are null or empty.
 */
package belnolor.belnolor.home.favorites;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.Place_DTO;

/**
 * the type Favorite_DTO that is a kind of Place_DTO and it has two extra fields.
 */
public class Favorite_DTO extends Place_DTO.MyPlace implements FirebaseObject {
    public static String DOCUMENT_ID = "documentID" ;
    public static String NAME = "name";
    public static String PLACE = "place";

    /**
     * Kept apart from the inherited documentID; on creation it holds whatever first argument the
     * caller passes.
     */
    private String documentIdFirebase;
    private String nameFavorite;

    public Favorite_DTO() {
        super();
    }

    /**
     * The place fields come from parsing json in the parent; the two favorite fields are set
     * afterwards.
     */
    public Favorite_DTO(String firebaseID, String nameFavorite, String json) {
        super(json);

        this.documentIdFirebase = firebaseID;
        this.nameFavorite = nameFavorite;

    }

    /**
     * Leaves documentIdFirebase and nameFavorite null.
     */
    public Favorite_DTO(String name, String documentID, String city, String street, String googlePlaceId, double latitude, double longitude, String district, List<String> place_types, String country_full, String country_id, String postal_code, List<PickLatLng> city_bounds) {
        super(name, documentID, city, street, googlePlaceId, latitude, longitude, district, place_types, country_full, country_id, postal_code, city_bounds);
    }

    public String getDocumentIdFirebase() {
        return documentIdFirebase;
    }

    public void setDocumentIdFirebase(String documentIdFirebase) {
        this.documentIdFirebase = documentIdFirebase;
    }

    public String getNameFavorite() {
        return nameFavorite;
    }

    public void setNameFavorite(String nameFavorite) {
        this.nameFavorite = nameFavorite;
    }

    /**
     * Yields a two-level map, for example {documentID: id, name: "Gym", place: {...place
     * fields...}}.
     */
    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        map.put(DOCUMENT_ID, documentIdFirebase);
        map.put(NAME, nameFavorite);
        map.put(PLACE, super.encode());

        return map;
    }

    @Override
    public void decode(Map<String, Object> data) {
        // Neither documentIdFirebase nor nameFavorite is read from data here.
        super.decode(data);
    }

    @Override
    public String getJSON() {
        JSONObject json = new JSONObject();

        try {

            if (name != null && !name.equals(""))
                json.put("name", name);

            if (documentID != null && !documentID.equals(""))
                json.put("documentID", documentID);

            if (city != null && !city.equals(""))
                json.put("city", city);

            if (street != null && !street.equals(""))
                json.put("street", street);

            if (googlePlaceId != null && !googlePlaceId.equals(""))
                json.put("googlePlaceId", googlePlaceId);

            // Latitude and longitude are written together, only when a location exists.
            if (location != null){
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }

            // An empty type list is left out, just like a null one.
            if (place_types != null && place_types.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (String value : place_types) {
                    jsonArray.put(value);
                }

                json.put("place_types", jsonArray);
            }

            if (district != null && !district.equals(""))
                json.put("district", district);

            if (country_full != null && !country_full.equals(""))
                json.put("country_full", country_full);

            if (country_id != null && !country_id.equals(""))
                json.put("country_id", country_id);

            if (postal_code != null && !postal_code.equals(""))
                json.put("postal_code", postal_code);

            // At least two bounds are needed. Index 0 is written as "ne" and index 1 as "sw"; any
            // further entries are ignored.
            if (city_bounds != null && city_bounds.size() > 1){
                JSONObject bounds = new JSONObject();
                // An anonymous JSONObject whose initializer fills it. Any JSONException from these
                // puts reaches the catch below.
                JSONObject bounds_NE = new JSONObject(){{
                    put("lat", city_bounds.get(0).getLatitude());
                    put("lng", city_bounds.get(0).getLongitude());

                }};

                bounds.put("ne", bounds_NE);

                JSONObject bounds_SW = new JSONObject(){{
                    put("lat", city_bounds.get(1).getLatitude());
                    put("lng", city_bounds.get(1).getLongitude());

                }};

                bounds.put("sw", bounds_SW);
                json.put("city_bounds", bounds);
            }

        } catch (JSONException e) {
            // On an exception the keys already added are still returned as JSON.
            e.printStackTrace();
        }
        return json.toString();
    }
}

/*
 * Place_DTO groups two types: a PlaceType enum that maps place-type strings to constants, icons
 * and a priority order, and MyPlace, a place record with name, street, district, city,
 * coordinates, type strings and country, postal and city-bounds data. MyPlace can be filled from a
 * Places library Place, from its own JSON string, from a JSON object with "coordinates" and
 * "placeTypes" keys, from geocoding results, or from a map in decode. It is written out as a JSON
 * string by getJSON or as a map by encode. The Place constructor reshapes the place's address
 * components into geocoding JSON and runs fromGeocodingWs on them to get street, city, district
 * and country. The display methods build their text from those fields, and mainPlaceType decides
 * which format secondaryText uses.
 */
package belnolor.belnolor.trip;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.utils.Utils;

public class Place_DTO {

    /**
     * The declaration order of the constants is a priority order: getMainType keeps the recognised
     * type with the lowest ordinal, so AIRPORT wins over everything and ESTABLISHMENT loses to
     * everything. Reordering the constants changes which type a place is shown as.
     */
    public enum PlaceType{
        AIRPORT, HOSPITAL, TRAINSTATION, SUBWAYSTATION, BUSSTATION, TRANSITSTATION, TAXISTAND, CARRENTAL, ESTABLISHMENT;

        /**
         * Unrecognised strings give null, not ESTABLISHMENT, and getMainType relies on that to
         * drop them. Both "car_rental" and "car_dealer" map to CARRENTAL.
         */
        public static PlaceType getPlaceType(String text){
            switch (text){
                case "establishment": return ESTABLISHMENT;
            case "airport": return AIRPORT;
            case "taxi_stand": return TAXISTAND;
            case "hospital": return HOSPITAL;
            case "train_station": return TRAINSTATION;
            case "car_rental": return CARRENTAL;
            case "car_dealer": return CARRENTAL;
            case "transit_station": return TRANSITSTATION;
            case "bus_station": return BUSSTATION;
            case "subway_station": return SUBWAYSTATION;
            }
            return null;
        }

        /**
         * This is the inverse of getPlaceType, except that CARRENTAL always writes "car_dealer".
         * So "car_rental" read in comes back out as "car_dealer", but it still parses back to the
         * same constant.
         */
        @Override
        public String toString() {
            switch (this) {
                case AIRPORT: return "airport";
                case HOSPITAL: return "hospital";
                case TRAINSTATION: return "train_station";
                case SUBWAYSTATION: return "subway_station";
                case BUSSTATION: return "bus_station";
                case TRANSITSTATION: return "transit_station";
                case TAXISTAND: return "taxi_stand";
                case CARRENTAL: return "car_dealer";
                default: return "establishment";
            }
        }

        /**
         * CARRENTAL, TAXISTAND and ESTABLISHMENT have no icon of their own and share the default
         * pin.
         */
        public int getPlaceResourceId(){
            switch (this) {
                case AIRPORT: return R.mipmap.airport_blue;
                case HOSPITAL: return R.mipmap.hospital_blue;
                case TRAINSTATION: return R.mipmap.train_blue;
                case SUBWAYSTATION: return R.mipmap.metro_blue;
                case BUSSTATION: return R.mipmap.bus_blue;
                case TRANSITSTATION: return R.mipmap.stop_blue;
                default: return R.mipmap.pin_dark_purple;
            }
        }

        /**
         * Example: ["point_of_interest", "transit_station", "airport"] drops "point_of_interest",
         * sorts [TRANSITSTATION, AIRPORT] by ordinal, and returns AIRPORT. An empty list, or one
         * with no recognised strings, gives ESTABLISHMENT, so the result is never null. A null
         * list is not accepted because size() is called on it.
         */
        public static PlaceType getMainType(List<String> types){
            List<Place_DTO.PlaceType> typesList = new ArrayList<>();
            if(types.size()>0){
                for(String type: types){
                    if(getPlaceType(type)!=null) typesList.add(getPlaceType(type));
                }
            }
            // Sorting by ordinal puts the highest-priority type at index 0, which is the one
            // returned.
            Collections.sort(typesList,(x, y) -> Integer.compare(x.ordinal(), y.ordinal()));
            PlaceType result = typesList.size() > 0 ? typesList.get(0) : null;
            return result==null ? PlaceType.ESTABLISHMENT : result;
        }
    }

    /**
     * A place record that can be read from and written to several shapes. JSON strings,
     * web-service JSON, geocoding results and FirebaseObject maps each have their own key names
     * and null rules.
     */
    public static class MyPlace implements FirebaseObject {

        /**
         * documentID, street, district and city start as "", so a place built with the no-argument
         * constructor shows empty text rather than null. name, googlePlaceId and the postal and
         * country fields start as null.
         */
        protected String documentID = "";
        protected String name, street = "", district = "", city = "", googlePlaceId;

        /**
         * The list starts empty and mutable so that the Place constructor and the copy constructor
         * can append to it.
         */
        protected List<String> place_types = new ArrayList<>();

        protected String postal_code, country_full, country_id;

        /**
         * Every writer in this class stores exactly two points, northeast at index 0 and southwest
         * at index 1. getJSON, encode and getCity_bounds read them by those indexes.
         */
        protected List<PickLatLng> city_bounds;

        /**
         * Coordinates are held twice: here, and in the raw latitude and longitude fields below.
         * getJSON and encode read this location, while getLatitude and getLongitude read the raw
         * fields.
         */
        protected MyLocation location;

        /**
         * Only the twelve-argument constructor, the JSON string constructor, fromBelnolorWS and
         * the two setters assign these. The Place constructor, the copy constructor and decode set
         * only location, so these stay 0 there.
         */
        private double latitude, longitude;

        /**
         * Used for instances that decode or fromBelnolorWS fill in afterwards.
         */
        public MyPlace() {
        }

        /**
         * place.getLatLng() must not be null, since it is dereferenced twice. Type enum names are
         * lowercased, for example TRAIN_STATION becomes "train_station", which gives the strings
         * PlaceType recognises.
         */
        public MyPlace(Place place) {

            this.location = Utils.parseLatLngToLocation(new PickLatLng(place.getLatLng().latitude,place.getLatLng().longitude));

            this.googlePlaceId = place.getId();

            if(place.getTypes()!=null){
                for (Place.Type type : place.getTypes()) {
                    this.place_types.add(type.name().toLowerCase());
                }
            }

            this.name = place.getName();

            // This rebuilds each address component in the geocoding shape: a "types" array,
            // "long_name", and "short_name" only when there is one. fromGeocodingWs can then parse
            // Place data and web geocoding data with one code path.
            JSONArray address_components = new JSONArray();
            if (place.getAddressComponents() != null) {
                for(AddressComponent component : place.getAddressComponents().asList()){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        JSONArray types = new JSONArray();
                        for (String type: component.getTypes()) {
                            types.put(type);
                        }
                        jsonObject.put("types",types);
                        jsonObject.put("long_name",component.getName());
                        if(component.getShortName()!=null) jsonObject.put("short_name",component.getShortName());
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                    address_components.put(jsonObject);
                }
            }

            // The components are wrapped as a single result with no "place_id" or "geometry", so
            // the parsed place has no bounds, and its place id is "" because optString returns ""
            // for a missing key. Only the address fields are copied back, so this place's own name
            // and place id are kept. When neither a locality nor a first-level administrative area
            // is found, the result is null and street, city and district keep their "" defaults.
            MyPlace complementarInfo = null;
            try {
                complementarInfo = this.fromGeocodingWs(new PickLatLng(place.getLatLng().latitude, place.getLatLng().longitude), new JSONArray(){{
                    put(new JSONObject(){{
                            put("address_components", address_components);
                    }});
                }});
            } catch (JSONException e){
                e.printStackTrace();
            }


            if(complementarInfo!=null){
                this.street = complementarInfo.street;
                this.country_full = complementarInfo.country_full;
                this.country_id = complementarInfo.country_id;
                this.postal_code = complementarInfo.postal_code;
                this.city = complementarInfo.city;
                this.district = complementarInfo.district;
            }

        }

        /**
         * This is the reverse of getJSON and uses the same keys. optString returns "" for a
         * missing key, so an absent name or googlePlaceId becomes "" rather than null. A malformed
         * string is caught and leaves the field defaults in place.
         */
        public MyPlace(String jsonString){
            try {
                JSONObject json = new JSONObject(jsonString);

                this.name = json.optString("name");

                this.documentID = json.optString("documentID");

                String city = json.optString("city");
                this.city = city.equals("") ? "" : city;

                String street = json.optString("street");
                this.street = street.equals("") ? "" : street;

                this.googlePlaceId = json.optString("googlePlaceId");

                // optDouble gives NaN for a missing or non-numeric value. latitude can be stored
                // without a longitude, but location is only built when both are numbers.
                double latitude = json.optDouble("latitude");
                if(!Double.isNaN(latitude)){
                    this.latitude = latitude;
                    double longitude = json.optDouble("longitude");
                    if(!Double.isNaN(longitude)){
                        this.longitude = longitude;
                        this.location = Utils.parseLatLngToLocation(new PickLatLng(latitude,longitude));
                    }
                }

                JSONArray place_types = json.optJSONArray("place_types");
                if(place_types!=null) this.place_types = Utils.parseJSONArrayToStringList(place_types);

                // A missing district, or the text "null", falls back to the city.
                this.district = json.has("district") && !json.get("district").equals("null") ? json.optString("district") : city;

                //geocoding

                this.country_full = json.optString("country_full");

                this.country_id = json.optString("country_id");

                this.postal_code = json.optString("postal_code");

                // Bounds are kept only when both "ne" and "sw" exist. A missing lat or lng inside
                // them throws to the catch, but by then every other field has already been read.
                JSONObject bounds = json.optJSONObject("city_bounds");
                if(bounds!=null){
                    JSONObject ne = bounds.optJSONObject("ne");
                    if(ne != null){
                        JSONObject sw = bounds.optJSONObject("sw");
                        if(sw!=null){
                            PickLatLng cne = new PickLatLng(ne.getDouble("lat"), ne.getDouble("lng"));
                            PickLatLng csw = new PickLatLng(sw.getDouble("lat"), sw.getDouble("lng"));
                            this.city_bounds = new ArrayList<PickLatLng>(){{
                                add(cne);
                                add(csw);
                            }};
                        }
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        /**
         * This is the full constructor that the shorter ones delegate to. It stores the given
         * place_types and city_bounds lists themselves, so the caller and this place share them.
         */
        public MyPlace(String name, String street, String city, String district, double latitude, double longitude, String googlePlaceId, List<String> place_types, String country_id, String country_full, String postal_code, List<PickLatLng> city_bounds) {
            this.name = name;
            this.street = street;
            this.city = city;
            this.district = district;
            this.location = Utils.parseLatLngToLocation(new PickLatLng(latitude,longitude));
            this.latitude = latitude;
            this.longitude = longitude;
            this.googlePlaceId = googlePlaceId;
            this.place_types = place_types;
            this.country_id = country_id;
            this.country_full = country_full;
            this.postal_code = postal_code;
            this.city_bounds = city_bounds;
        }

        /**
         * The name, place id, postal code, country fields and location are copied only when
         * non-null, so null values in the source keep this object's defaults. Bounds are rebuilt
         * point by point and the type strings are appended to this object's own list. The source's
         * getPlace_types() must be non-null for the loop. The raw latitude and longitude fields
         * are not copied.
         */
        public MyPlace(MyPlace myPlace){
            if(myPlace.getName()!=null) this.name = myPlace.getName();

            this.documentID = myPlace.getDocumentID();

            this.street = myPlace.getStreet();

            this.district = myPlace.getDistrict();

            this.city = myPlace.getCity();

            if(myPlace.getGooglePlaceId()!=null) this.googlePlaceId = myPlace.getGooglePlaceId();

            if(myPlace.getPostal_code()!=null) this.postal_code = myPlace.getPostal_code();

            if(myPlace.getCityBounds()!=null){
                this.city_bounds = new ArrayList<>();
                for(PickLatLng bound : myPlace.getCityBounds()){
                    this.city_bounds.add(new PickLatLng(bound.getLatitude(),bound.getLongitude()));
                }
            }

            if(myPlace.getCountry_id()!=null) this.country_id= myPlace.getCountry_id();

            if(myPlace.getCountry_full()!=null) this.country_full= myPlace.getCountry_full();

            if(myPlace.getLocation()!=null) this.location = new MyLocation(myPlace.getLocation());

            for(String place_type : myPlace.getPlace_types()){
                this.place_types.add(place_type);
            }
        }

        /**
         * The district is set to the city, and the country, postal code and bounds are left null.
         */
        public MyPlace(String name, String street, String city, double latitude, double longitude, String googlePlaceId, List<String> place_types) {
            this(name,street,city,city,latitude,longitude,googlePlaceId,place_types,null,null,null,null);
        }

        /**
         * Same as the full constructor, then sets the document id, which that constructor leaves
         * as "".
         */
        public MyPlace(String documentID, String name, String street, String city, String district, double latitude, double longitude, String googlePlaceId, List<String> place_types, String country_id, String country_full, String postal_code, List<PickLatLng> city_bounds) {
            this(name,street,city,district,latitude,longitude,googlePlaceId,place_types,country_id,country_full,postal_code,city_bounds);
            this.documentID = documentID;
        }

        /**
         * Fills this object from a web-service JSON object and returns it for chaining. That JSON
         * differs from getJSON's: coordinates sit in a nested "coordinates" object with lat and
         * lng, and types are under "placeTypes". If "coordinates" is missing, getJSONObject
         * throws, so only name, city, street and googlePlaceId are set and the rest keep their
         * values.
         */
        public MyPlace fromBelnolorWS(JSONObject json) {
            try {
                // name is taken only when it is an actual String, so a JSON null or a number gives
                // "".
                this.name = json.has("name") && (json.get("name") instanceof String) ? json.optString("name") : "";

                String city = json.optString("city");
                // Both an empty value and the text "null" become "".
                this.city = city.equals("") || city.equals("null") ? "" : city;

                String street = json.optString("street");
                this.street = street.equals("") || street.equals("null") ? "" : street;

                this.googlePlaceId = json.optString("googlePlaceId");

                JSONObject coordinates = json.getJSONObject("coordinates");

                double latitude = coordinates.optDouble("lat");
                if (!Double.isNaN(latitude)) {
                    this.latitude = latitude;
                    double longitude = coordinates.optDouble("lng");
                    if (!Double.isNaN(longitude)) {
                        this.longitude = longitude;
                        this.location = Utils.parseLatLngToLocation(new PickLatLng(latitude, longitude));
                    }
                }

                JSONArray place_types = json.optJSONArray("placeTypes");
                if (place_types != null) this.place_types = Utils.parseJSONArrayToStringList(place_types);

                this.district = json.has("district") && (json.get("district") instanceof String) && !json.get("district").equals("null") ? json.optString("district") : city;

                //geocoding

                this.country_full = json.optString("country_full");

                this.country_id = json.optString("country_id");

                // postal_code is "" unless the key holds a real String other than "null".
                this.postal_code = json.has("postal_code") && (json.get("postal_code") instanceof String) && !json.get("postal_code").equals("null") ? json.optString("postal_code") : "";

                JSONObject bounds = json.optJSONObject("city_bounds");
                if (bounds != null) {
                    JSONObject ne = bounds.optJSONObject("ne");
                    if(ne != null){
                        JSONObject sw = bounds.optJSONObject("sw");
                        if(sw!=null){
                            PickLatLng cne = new PickLatLng(ne.getDouble("lat"), ne.getDouble("lng"));
                            PickLatLng csw = new PickLatLng(sw.getDouble("lat"), sw.getDouble("lng"));
                            this.city_bounds = new ArrayList<PickLatLng>(){{
                                add(cne);
                                add(csw);
                            }};
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Null or empty strings and an empty type list are left out. The JSON string constructor
         * then reads them back as "" through optString. Coordinates come from location, not from
         * the raw fields, and are written only when location exists.
         */
        public String getJSON() {
            JSONObject json = new JSONObject();
            try {
                if(name!=null && !name.equals(""))  json.put("name",this.name);

                if(documentID!=null && !documentID.equals(""))  json.put("documentID",this.documentID);

                if(city!=null && !city.equals("")) json.put("city", this.city);

                if(street!=null && !street.equals("")) json.put("street", this.street);

                if(googlePlaceId!=null && !googlePlaceId.equals("")) json.put("googlePlaceId", this.googlePlaceId);

                if(location!=null){
                    json.put("latitude",location.getLatitude());
                    json.put("longitude",location.getLongitude());
                }

                if(place_types!=null && place_types.size()>0){
                    JSONArray json_types = new JSONArray();
                    for(String place_type : place_types){
                        json_types.put(place_type);
                    }
                    json.put("place_types",json_types);
                }

                if(district!=null && !district.equals("")) json.put("district",this.district);

                //geocoding

                if(country_full!=null && !country_full.equals("")) json.put("country_full",this.country_full);

                if(country_id!=null && !country_id.equals("")) json.put("country_id",this.country_id);

                if(postal_code!=null && !postal_code.equals("")) json.put("postal_code",this.postal_code);

                // Bounds need at least two points, written as ne from index 0 and sw from index 1,
                // the same shape the JSON string constructor reads.
                if(city_bounds!=null && city_bounds.size()>1){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ne",new JSONObject(){{
                        put("lat",city_bounds.get(0).getLatitude());
                        put("lng",city_bounds.get(0).getLongitude());
                    }});
                    jsonObject.put("sw",new JSONObject(){{
                        put("lat",city_bounds.get(1).getLatitude());
                        put("lng",city_bounds.get(1).getLongitude());
                    }});
                    json.put("city_bounds",jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Every component of every result is scanned. street_number, country and postal_code take
         * the last match, the first locality or postal_town wins, and the last named route wins,
         * with "unnamed road" discarded. location must be non-null, since the final constructor
         * call reads it.
         */
        public MyPlace fromGeocodingWs(PickLatLng location, JSONArray results){
            List<String> place_types = new ArrayList<>();
            // placeId is reassigned for each result and only its first value is kept in
            // google_place_id.
            String route = null, locality = null, administrative_area_level_1 = null, train_station = null, streetNumber = null, google_place_id = null, country = null, country_full = null, the_postal_code = null, placeId;
            List<PickLatLng> bounds = null;
            try {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONArray address_components = result.optJSONArray("address_components");
                    if(address_components!=null) {
                        for (int j = 0; j < address_components.length(); j++) {
                            JSONObject component = address_components.getJSONObject(j);
                            List<String> types = Utils.parseJSONArrayToStringList(component.getJSONArray("types"));
                            if (types.contains("street_number")) {
                                streetNumber = component.getString("short_name");
                            }
                            if (types.contains("country")) {
                                country = component.getString("short_name");
                                country_full = component.getString("long_name");
                            }
                            if (types.contains("postal_code")) {
                                the_postal_code = component.getString("short_name");
                            }
                            // stations are only taken while no place id has been read yet
                            if(google_place_id==null && (types.contains("bus_station") || types.contains("subway_station") || types.contains("transit_station") || types.contains("train_station"))){
                                train_station = component.getString("long_name");
                                place_types = types;
                            }
                            if (types.contains("route")) {
                                String routeName = component.get("long_name") instanceof String ? component.getString("long_name") : null;
                                if (routeName != null) {
                                    if (routeName.toLowerCase().equals("unnamed road")) {
                                        routeName = null;
                                    }
                                    route = routeName;
                                }
                            }
                            if (locality == null && (types.contains("locality") || types.contains("postal_town"))) {
                                locality = component.getString("short_name");
                            }
                            // A first-level administrative area is read while none is stored yet,
                            // or while the stored one equals the locality found so far. So a
                            // later, different area name can replace one that only repeats the
                            // city.
                            if (administrative_area_level_1 == null || administrative_area_level_1.equals(locality)) {
                                if (types.contains("administrative_area_level_1")) {
                                    administrative_area_level_1 = component.getString("short_name");
                                }
                            }
                        }
                    }
                    // optString returns "" rather than null, so after the first result
                    // google_place_id is never null. The station check above therefore only takes
                    // stations from the first result, and a result without "place_id" leaves the
                    // id as "".
                    placeId = result.optString("place_id");
                    if (placeId != null) {
                        if(google_place_id==null) google_place_id = placeId;
                    }

                    // The bounds come from the first result that has a complete geometry viewport.
                    if(bounds == null){
                        List<PickLatLng> viewport = getCityViewport(result);
                        if(viewport!=null) bounds = viewport;
                    }
                }

                // Without either a locality or an area name, no place is built. Otherwise the city
                // falls back to the area name.
                if(locality==null && administrative_area_level_1==null) return null;
                if(locality==null) locality = administrative_area_level_1;

                if(route!=null && route.toLowerCase().equals("unnamed road")) route = null;

            } catch (JSONException e){
                // on a parse error the place is still built from what was read so far
                e.printStackTrace();
            }

            // When an exception skipped the null check above, locality and area can both be null
            // here, and the place is built with null city and district. The number is only
            // appended to the route, for example "Main St" and "12" give "Main St 12". finalRoute
            // is used only when route is non-null.
            String finalRoute = streetNumber!=null? route + " " + streetNumber : route;

            // The street is the route text, else the station name, else the locality. The name
            // passed below is the station name, which is null when none was found.
            String the_street = route!=null ? finalRoute : train_station!=null ? train_station : locality;

            return new MyPlace(train_station,the_street,locality!=null?locality:administrative_area_level_1,administrative_area_level_1!=null?administrative_area_level_1:locality, location.getLatitude(), location.getLongitude(), google_place_id, place_types, country, country_full, the_postal_code, bounds);

        }

        /**
         * Reads geometry.viewport.northeast and geometry.viewport.southwest. It returns null when
         * the viewport is absent, or when a corner or coordinate is missing, since that exception
         * is caught. The order ne then sw matches city_bounds.
         */
        private List<PickLatLng> getCityViewport(JSONObject component){
            JSONObject bounds = component.optJSONObject("geometry")!=null ? component.optJSONObject("geometry").optJSONObject("viewport") : null;
            List<PickLatLng> result = null;
            if(bounds != null){
                try {
                    JSONObject jsonNorth = bounds.getJSONObject("northeast");
                    JSONObject jsonSouth = bounds.getJSONObject("southwest");

                    PickLatLng ne = new PickLatLng(jsonNorth.getDouble("lat"), jsonNorth.getDouble("lng"));
                    PickLatLng sw = new PickLatLng(jsonSouth.getDouble("lat"), jsonSouth.getDouble("lng"));
                    result = new ArrayList<PickLatLng>(){{
                        add(ne);
                        add(sw);
                    }};

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Unlike getJSON, this writes documentID, city, street, district, googlePlaceId and
         * place_types even when null or empty, and it requires location to be non-null. The type
         * list is put into the map as the same list object.
         */
        @Override
        public Map<String, Object> encode() {
            Map<String, Object> json = new HashMap<>();
                if(this.name!=null) json.put("name",this.name);

                json.put("documentID",this.documentID);

                json.put("city", this.city);

                json.put("street", this.street);

                json.put("district", this.district);

                json.put("googlePlaceId", this.googlePlaceId);

                json.put("latitude",location.getLatitude());
                json.put("longitude",location.getLongitude());


                   json.put("place_types",this.place_types);


                if(this.country_id!=null) json.put("country_id",this.country_id);

                if(this.country_full!=null) json.put("country_full",this.country_full);

                if(this.postal_code!=null) json.put("postal_code",this.postal_code);

                // This reads indexes 0 and 1, so non-null bounds must hold two points.
                if(this.city_bounds!=null){
                    json.put("city_bounds",new HashMap<String,HashMap>(){{
                        put("ne",new HashMap<String,Double>(){{
                            put("lat",city_bounds.get(0).getLatitude());
                            put("lng",city_bounds.get(0).getLongitude());
                        }});
                        put("sw",new HashMap<String,Double>(){{
                            put("lat",city_bounds.get(1).getLatitude());
                            put("lng",city_bounds.get(1).getLongitude());
                        }});
                    }});
                }

            return json;
        }

        /**
         * Reads from the map stored under the key "place" inside data, not from data itself.
         * Without that key, nothing changes. Missing keys give null for name, ids, country, postal
         * code and place_types, "" for city and street, and the city for district. Numbers must be
         * stored as Double, because the (double) casts unbox a Double. Only location is set, not
         * the raw latitude and longitude fields.
         */
        @Override
        public void decode(Map<String, Object> data) {
            HashMap placeHashMap = data.containsKey("place")?(HashMap) data.get("place"):null;
            if(placeHashMap!=null){

                this.name = placeHashMap.containsKey("name")?(String) placeHashMap.get("name"):null;

                this.documentID = placeHashMap.containsKey("documentID")?(String) placeHashMap.get("documentID"):null;

                String city = placeHashMap.containsKey("city") ? (String) placeHashMap.get("city") : "";
                this.city = city;

                String street = placeHashMap.containsKey("street") ? (String) placeHashMap.get("street") : "";
                this.street = street;

                this.googlePlaceId = placeHashMap.containsKey("googlePlaceId") ? (String) placeHashMap.get("googlePlaceId"):null;

                double latitude = placeHashMap.containsKey("latitude") ? (double) placeHashMap.get("latitude") : Double.NaN;
                if(!Double.isNaN(latitude)){
                    double longitude = placeHashMap.containsKey("longitude") ? (double) placeHashMap.get("longitude") : Double.NaN;
                    if(!Double.isNaN(longitude)){
                        this.location = Utils.parseLatLngToLocation(new PickLatLng(latitude,longitude));
                    }
                }

                // A missing key leaves place_types null. mainPlaceType and the display methods
                // that use it need a non-null list.
                this.place_types = placeHashMap.containsKey("place_types") ? (List<String>) placeHashMap.get("place_types"):null;

                this.district = placeHashMap.containsKey("district") ? (String) placeHashMap.get("district"):city;


                //geocoding

                this.country_full = placeHashMap.containsKey("country_full") ? (String) placeHashMap.get("country_full"):null;

                this.country_id = placeHashMap.containsKey("country_id") ? (String) placeHashMap.get("country_id"):null;

                this.postal_code = placeHashMap.containsKey("postal_code") ? (String) placeHashMap.get("postal_code"):null;

                HashMap bounds = placeHashMap.containsKey("city_bounds") ? (HashMap) placeHashMap.get("city_bounds") : null;
                if(bounds!=null){
                    HashMap ne = (HashMap) bounds.get("ne");
                    if(ne != null){
                        HashMap sw = (HashMap) bounds.get("sw");
                        if(sw!=null){
                            PickLatLng cne = new PickLatLng((double) ne.get("lat"), (double) ne.get("lng"));
                            PickLatLng csw = new PickLatLng((double) sw.get("lat"), (double) sw.get("lng"));
                            this.city_bounds = new ArrayList<PickLatLng>(){{
                                add(cne);
                                add(csw);
                            }};
                        }
                    }
                }
            }

        }

        /**
         * Returns the first non-empty of name and street, else the city. For example, with no name
         * and street "Main St 12", the result is "Main St 12".
         */
        public String primaryText(){
            if(this.name!=null && !this.name.equals("")) return this.name;

            if(this.street!=null && !this.street.equals("")) return this.street;

            return this.city;
        }

        /**
         * Transit stations show the city, plus the district when it differs, for example "Getafe,
         * Madrid". Other places prefix the street only when there is a name whose letters and
         * digits, ignoring case, differ from the street's. Example: name "Calle Mayor, 5" and
         * street "Calle Mayor 5" both reduce to "callemayor5", so only "Madrid" is shown. The
         * district replaces the city when the city equals the name. street and city must be
         * non-null.
         */
        public String secondaryText(){
            boolean isTransitStation = isTransitStation();
            if(isTransitStation){
                return this.city + (!this.city.equals(this.district) ? ", " + this.district : "");
            } else {
                String name = this.name != null && !this.name.equals("") ? this.name.replaceAll("[^a-zA-Z0-9]","") : "";
                String street = this.street.replaceAll("[^a-zA-Z0-9]","");
                return (this.name!=null && !this.name.equals("") &&  !name.toLowerCase().equals(street.toLowerCase()) && this.street!=null && !this.street.equals("") ? this.street +", " : "") + (this.city.equals(this.name) ? this.district: this.city);
            }
        }

        /**
         * Example: name "Museo" and city "Madrid" give "Museo, Madrid". When the primary text is
         * the city itself, only the city is returned.
         */
        public String nameForDetail(){
            return primaryText() + (primaryText().equals(this.city) ? "" : ", " + this.city);
        }

        /**
         * When district equals city and a country name exists, the country is used as the broader
         * reference. The postal code is shown only together with a street, and the street prefix
         * appears only when there is also a name. Example: name "Museo", street "Calle Mayor 5",
         * postal code "28013" and city "Madrid" give "Calle Mayor 5, 28013 Madrid". With only the
         * city "Madrid", district "Madrid" and country "Spain", the result is "Spain". district
         * must be non-null.
         */
        public String addressForDetail(){
            String city_of_reference = this.district.equals(this.city) && this.country_full!=null && !this.country_full.equals("") ? this.country_full : this.district;
            String city = (this.postal_code!= null &&  !this.postal_code.equals("") && this.street!= null && !this.street.equals("") ? this.postal_code + " " : "") +  (!primaryText().equals(this.city) ? this.city : city_of_reference);
            return (this.name!=null && !this.name.equals("") && this.street!=null && !this.street.equals("") ? this.street+", " : "") + city;
        }

        /**
         * Only the four station types count. Because AIRPORT and HOSPITAL have higher priority, a
         * place typed both "airport" and "train_station" is not treated as a station.
         */
        private boolean isTransitStation(){
            PlaceType mainType = mainPlaceType();
            return mainType == PlaceType.TRAINSTATION ||
                    mainType == PlaceType.TRANSITSTATION ||
                    mainType == PlaceType.BUSSTATION ||
                    mainType == PlaceType.SUBWAYSTATION;
        }

        public PlaceType mainPlaceType(){
            return PlaceType.getMainType(place_types);
        }

            /*******************************GETTER AND SETTERS******************************/

        public String getName() {
            return name;
        }

        public String getDocumentID() {
            return documentID;
        }

        public String getStreet(){
            return street;
        }

        public String getDistrict(){
            return district;
        }


        public String getCity() {
            return city;
        }

        public String getGooglePlaceId() {
            return googlePlaceId;
        }

        public String getPostal_code() {
            return postal_code;
        }

        public List<PickLatLng> getCityBounds() {
            return city_bounds;
        }

        public String getCountry_id() {
            return country_id;
        }

        public String getCountry_full() {
            return country_full;
        }

        public MyLocation getLocation() {
            return location;
        }

        public List<String> getPlace_types() {
            return place_types;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDocumentID(String documentID) {
            this.documentID = documentID;
        }

        public void setStreet(String street){
            this.street = street;
        }

        public void setDistrict(String district){
            this.district = district;
        }

        public void setCity(String city) {
            this.city = city;
        }

        /**
         * Takes the nested ne/sw map shape that getCity_bounds returns. If either corner is
         * missing, the current bounds are left unchanged.
         */
        public void setCity_bounds(HashMap<String,HashMap<String,Double>> city_bounds) {
            HashMap<String,Double> ne = city_bounds.get("ne");
            if(ne != null){
                HashMap<String,Double> sw = city_bounds.get("sw");
                if(sw!=null){
                    PickLatLng cne = new PickLatLng(ne.get("lat"), ne.get("lng"));
                    PickLatLng csw = new PickLatLng(sw.get("lat"), sw.get("lng"));
                    this.city_bounds = new ArrayList<PickLatLng>(){{
                        add(cne);
                        add(csw);
                    }};
                }
            }
        }

        /**
         * Builds a new nested map from index 0 (ne) and index 1 (sw), so city_bounds must be
         * non-null with two points.
         */
        public HashMap<String,HashMap<String,Double>> getCity_bounds() {
            return new HashMap<String, HashMap<String, Double>>(){{
                put("ne",new HashMap<String,Double>(){{
                    put("lat",city_bounds.get(0).getLatitude());
                    put("lng",city_bounds.get(0).getLongitude());
                }});
                put("sw",new HashMap<String,Double>(){{
                    put("lat",city_bounds.get(1).getLatitude());
                    put("lng",city_bounds.get(1).getLongitude());
                }});
            }};
        }

        /**
         * Keeps the raw field and location in step. When there is no location yet, one is created
         * first so that the value has somewhere to go. setLongitude below does the same.
         */
        public void setLatitude(double latitude) {
            this.latitude = latitude;
            if(this.location==null) this.location = new MyLocation("");
            this.location.setLatitude(latitude);
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
            if(this.location==null) this.location = new MyLocation("");
            this.location.setLongitude(longitude);
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setGooglePlaceId(String googlePlaceId) {
            this.googlePlaceId = googlePlaceId;
        }

        public void setPostal_code(String postal_code) {
            this.postal_code = postal_code;
        }

        public void setCityBounds(List<PickLatLng> city_bounds) {
            this.city_bounds = city_bounds;
        }

        public void setCountry_id(String country_id) {
            this.country_id = country_id;
        }

        public void setCountry_full(String country_full) {
            this.country_full = country_full;
        }

        public void setLocation(MyLocation location) {
            this.location = location;
        }

        /**
         * Stores the given list itself, so later changes the caller makes to it show up here.
         */
        public void setPlace_types(List<String> place_types) {
            this.place_types = place_types;
        }
    }
}

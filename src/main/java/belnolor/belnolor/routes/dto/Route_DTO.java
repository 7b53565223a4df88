/*
 * Holds one route built from legs and converts it between several forms: the platform response
 * (fromBelnolorPlatform), the app's own JSON shape (decode and encode), an Android Parcel, the
 * request body for the platform web service (getBelnolorWsJSON) and an archive record
 * (getDataToArchive). The parsing and building methods fill or read the same fields, so a route
 * parsed from the platform can later be encoded, parcelled or archived. Fare, pass, warning and
 * schedule queries all start from getTransitLegs, which keeps non-walking legs that have
 * recommended transit details. Those queries iterate the legs list, so a route must have legs set
 * before any of them is called.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.Place_DTO;

/**
 * A route made of legs. It is filled from the platform response (fromBelnolorPlatform), from its
 * own JSON form (decode/encode) or from a Parcel. A value of -1 in the timestamps, userTripId and
 * price means unset.
 */
public class Route_DTO extends Belnolor_DTO implements Serializable {

    /**
     * Last JSON object given to fromBelnolorPlatform or decode, or set by setRouteObject; nothing
     * else in this class reads it.
     */
    private JSONObject routeObject;

    private String origin = "";
    private String destination = "";
    private List<RouteLeg_DTO> legs;
    private Polyline polyline;
    private int transfers = 0;
    private double distance = 0, walkingDistance = 0, duration = 0, walkingDuration = 0;
    private PickLatLng from, to;
    private String summary = "";
    private RouteDate_DTO departureTime;
    /**
     * Built without duplicates by both parsers, which append to this list instead of replacing it,
     * so parsing twice merges the modes of both inputs.
     */
    private List<RouteVehicle_DTO.VehicleType> usedModes = new ArrayList<RouteVehicle_DTO.VehicleType>();
    /**
     * Each starts at -1, and encode leaves out a timestamp that is still -1.
     */
    private long startTimestamp = -1, endTimestamp = -1, boughtTripTimestamp = -1;
    private boolean isScheduled = false;
    private CO2_DTO co2;
    private int userTripId = -1;
    /**
     * Maps a ticket id string to its ticket, as read from the "tickets" array in decode and
     * written back by encode.
     */
    private Map<String,Ticket_DTO> tickets;
    /**
     * Maps a leg key to a list of ticket id strings; it is only filled by decode or the Parcel
     * constructor and stays null after fromBelnolorPlatform.
     */
    private Map<Integer,List<String>> legsTickets;
    private List<Integer> passengersAge;
    /**
     * Boxed so encode and getBelnolorWsJSON can compare it with equals(-1.0); it stays -1 until a
     * fare array, a fare object or a "price" key supplies a value.
     */
    private Double price = -1d;
    private String currency;

    private Place_DTO.MyPlace fromPlace, toPlace;
    /**
     * Left null when the source text is the literal string "null" in any case, with surrounding
     * spaces ignored.
     */
    private String availabilityWarning;

    public Route_DTO(){super();}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one method without the other shifts every later read.
     */
    protected Route_DTO(Parcel in) {

        origin = in.readString();
        destination = in.readString();
        transfers = in.readInt();
        legs = new ArrayList<RouteLeg_DTO>();
        in.readList(legs, RouteLeg_DTO.class.getClassLoader());
        polyline = in.readParcelable(Polyline.class.getClassLoader());
        distance = in.readDouble();
        walkingDistance = in.readDouble();
        duration = in.readDouble();
        walkingDuration = in.readDouble();
        from = in.readParcelable(PickLatLng.class.getClassLoader());
        to = in.readParcelable(PickLatLng.class.getClassLoader());
        summary = in.readString();
        departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        co2 = in.readParcelable(CO2_DTO.class.getClassLoader());
        usedModes = new ArrayList<RouteVehicle_DTO.VehicleType>();
        in.readList(usedModes, RouteVehicle_DTO.VehicleType.class.getClassLoader());

        startTimestamp = in.readLong();
        endTimestamp = in.readLong();
        boughtTripTimestamp = in.readLong();
        isScheduled = in.readByte() != 0;
        userTripId = in.readInt();
        passengersAge = new ArrayList<Integer>();
        in.readList(passengersAge, Integer.class.getClassLoader());

        price = in.readDouble();
        currency = in.readString();

        // A size of 0 gives an empty map, so a route parcelled with null tickets comes back with
        // an empty map, not null.
        int tktSize = in.readInt();
        tickets = new HashMap<String, Ticket_DTO>(tktSize);
        for (int i = 0; i<tktSize; i++) {
            String key = (String)in.readValue(String.class.getClassLoader());
            Ticket_DTO value = in.readParcelable(Ticket_DTO.class.getClassLoader());
            tickets.put(key, value);
        }

        // Each entry is a boxed leg key followed by its list of ticket ids, mirroring the loop in
        // writeToParcel.
        int legsTktSize = in.readInt();
        legsTickets = new HashMap<>(legsTktSize);
        for (int i = 0; i<legsTktSize; i++) {
            Integer legKey = (Integer)in.readValue(Integer.class.getClassLoader());
            List<String> ticketKeys = new ArrayList<>();
            in.readList(ticketKeys, String.class.getClassLoader());
            legsTickets.put(legKey, ticketKeys);
        }

        // writeToParcel stores a place as its JSON text or null; both null and an empty string
        // leave the place unset.
        String parcelFromPlace = in.readString();
        if (parcelFromPlace != null && !parcelFromPlace.equals(""))
            fromPlace = new Place_DTO.MyPlace(parcelFromPlace);

        String parcelToPlace = in.readString();
        if (parcelToPlace != null && !parcelToPlace.equals(""))
            toPlace = new Place_DTO.MyPlace(parcelToPlace);

        availabilityWarning = in.readString();
    }

    /**
     * Lets Android rebuild a Route_DTO, or an array of them, from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Route_DTO> CREATOR = new Parcelable.Creator<Route_DTO>() {
        @Override
        public Route_DTO createFromParcel(Parcel in) {
            return new Route_DTO(in);
        }

        @Override
        public Route_DTO[] newArray(int size) {
            return new Route_DTO[size];
        }
    };

    public Route_DTO(JSONObject responseRoute){ super();}

    /**
     * Reads a route from the platform response, setting a field only when its key is present, so
     * absent keys keep the defaults or earlier values. A JSONException stops parsing where it
     * happens and is only printed: fields read before it keep their new values and later ones are
     * unchanged. Unlike decode, it reads "tripId", the place objects
     * "originPlace"/"destinationPlace", a fare array, and modes through fromGoogleData.
     */
    @Override
    public void fromBelnolorPlatform(final JSONObject routeObject) {
        this.routeObject = routeObject;
        try {
            if(routeObject.has("origin"))
                origin= routeObject.getString("origin");

            if(routeObject.has("destination"))
                destination= routeObject.getString("destination");

            if(routeObject.has("transfers"))
                transfers = routeObject.getInt("transfers");

            if(routeObject.has("distance"))
                distance = routeObject.getDouble("distance");

            if(routeObject.has("walkingDistance"))
                walkingDistance = routeObject.getDouble("walkingDistance");

            if(routeObject.has("duration"))
                duration = routeObject.getDouble("duration");

            if(routeObject.has("walkingDuration"))
                walkingDuration = routeObject.getDouble("walkingDuration");

            if(routeObject.has("summary"))
                summary = routeObject.getString("summary");

            // The anonymous subclass parses its JSON in an instance initializer; a JSONException
            // thrown there propagates out of the constructor to the catch at the end of this
            // method.
            if(routeObject.has("departureTime")) {
                departureTime = new RouteDate_DTO() {
                    {
                        fromBelnolorPlatform(routeObject.getJSONObject("departureTime"));
                    }
                };
            }
            if(routeObject.has("co2")) {
                co2 = new CO2_DTO() {
                    {
                        fromBelnolorPlatform(routeObject.getJSONObject("co2"));
                    }
                };
            }
            // A "polyline" key holding anything other than an object, such as a string, is skipped
            // rather than raising an error.
            if(routeObject.has("polyline") && routeObject.get("polyline") instanceof JSONObject)
            {
                JSONObject polyline= routeObject.getJSONObject("polyline");
                if(polyline.has("points"))
                    this.polyline=new Polyline(polyline.getString("points"));
            }

            // The fares are summed into price and the first fare sets the currency; fares 2.5 EUR
            // and 1.0 give 3.5 EUR, and the currency of later fares is not read. An empty fare
            // array falls back to the top-level price and currency keys.
            if(routeObject.has("fare")) {
                JSONArray fare = routeObject.getJSONArray("fare");
                if (fare.length() > 0) {
                    for (int i = 0; i < fare.length(); i++) {
                        Fare_DTO fareDTO = new Fare_DTO();
                        fareDTO.fromBelnolorPlatform(fare.getJSONObject(i));
                        if (i == 0) {
                            this.price = fareDTO.getValue();
                            this.currency = fareDTO.getCurrency();
                        } else this.price += fareDTO.getValue();
                    }
                } else {
                    if(routeObject.has("price")) {
                        this.price = routeObject.getDouble("price");
                    }
                    if(routeObject.has("currency")) {
                        this.currency = routeObject.getString("currency");
                    }
                }
            }
            else {
                if(routeObject.has("price")) {
                    this.price = routeObject.getDouble("price");
                }
                if(routeObject.has("currency")) {
                    this.currency = routeObject.getString("currency");
                }
            }

            // Replaces any earlier legs with a fresh list; each leg object is parsed by
            // RouteLeg_DTO with the platform format.
            if(routeObject.has("legs"))
            {
                legs = new ArrayList<RouteLeg_DTO>();
                JSONArray legs= routeObject.getJSONArray("legs");
                for(int i = 0; i< legs.length(); i++)
                {
                    RouteLeg_DTO routeLeg= new RouteLeg_DTO();
                    routeLeg.fromBelnolorPlatform(legs.getJSONObject(i));
                    this.legs.add(routeLeg);
                }
            }

            // The "from" and "to" objects must contain both "lat" and "lng", otherwise the
            // JSONException ends the parse here.
            if(routeObject.has("from")) {
                JSONObject from = routeObject.getJSONObject("from");
                this.from = new PickLatLng(from.getDouble("lat"), from.getDouble("lng"));
            }
            if(routeObject.has("to")) {
                JSONObject to = routeObject.getJSONObject("to");
                this.to = new PickLatLng(to.getDouble("lat"), to.getDouble("lng"));
            }

            // fromGoogleData is evaluated once for the check and again for the add; two entries
            // that map to the same type add it once.
            if (routeObject.has("usedModes")) {
                JSONArray modes = routeObject.getJSONArray("usedModes");
                for (int i = 0; i < modes.length(); i++)
                    if (!usedModes.contains(RouteVehicle_DTO.VehicleType.fromGoogleData(modes.getString(i))))
                        usedModes.add(RouteVehicle_DTO.VehicleType.fromGoogleData(modes.getString(i)));
            }

            if(routeObject.has("tripId"))
                this.userTripId=routeObject.getInt("tripId");

            // Only object values become places; these are read with fromBelnolorWS, whereas decode
            // builds places from JSON text.
            if(routeObject.has("originPlace") && routeObject.get("originPlace") instanceof JSONObject) {
                this.fromPlace = new Place_DTO.MyPlace().fromBelnolorWS(routeObject.getJSONObject("originPlace"));
            }
            if(routeObject.has("destinationPlace") && routeObject.get("destinationPlace") instanceof JSONObject) {
                this.toPlace = new Place_DTO.MyPlace().fromBelnolorWS(routeObject.getJSONObject("destinationPlace"));
            }

            // getString is called twice, once for the test and once for the value; a warning of
            // "null" or " NULL " is ignored.
            if(routeObject.has("availabilityWarning") && !routeObject.getString("availabilityWarning").toLowerCase().trim().equals("null"))
                this.availabilityWarning = routeObject.getString("availabilityWarning");

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the shape encode writes, including passengers and the ticket maps. Absent keys and a
     * JSONException are handled as in fromBelnolorPlatform.
     */
    @Override
    public void decode(JSONObject routeObject) {
        this.routeObject = routeObject;
        try {
            // A "passengers" array of ints replaces passengersAge; an absent key leaves the
            // previous list, which may be null.
            if(routeObject.has("passengers")){
                passengersAge = new ArrayList<>();
                JSONArray ages = routeObject.getJSONArray("passengers");
                for (int i=0; i<ages.length();i++){
                    passengersAge.add(ages.getInt(i));
                }
            }
            if(routeObject.has("origin"))
                origin= routeObject.getString("origin");

            if(routeObject.has("destination"))
                destination= routeObject.getString("destination");

            if(routeObject.has("isScheduled"))
                isScheduled = routeObject.getBoolean("isScheduled");

            if (routeObject.has("startTimestamp"))
                startTimestamp = routeObject.getLong("startTimestamp");

            if (routeObject.has("endTimestamp"))
                endTimestamp = routeObject.getLong("endTimestamp");

            if (routeObject.has("boughtTripTimestamp"))
                boughtTripTimestamp = routeObject.getLong("boughtTripTimestamp");

            if(routeObject.has("transfers"))
                transfers = routeObject.getInt("transfers");

            if(routeObject.has("distance"))
                distance = routeObject.getDouble("distance");

            if(routeObject.has("walkingDistance"))
                walkingDistance = routeObject.getDouble("walkingDistance");

            if(routeObject.has("duration"))
                duration = routeObject.getDouble("duration");

            if(routeObject.has("walkingDuration"))
                walkingDuration = routeObject.getDouble("walkingDuration");

            if(routeObject.has("summary"))
                summary = routeObject.getString("summary");

            if(routeObject.has("departureTime")) {
                departureTime = new RouteDate_DTO() {
                    {
                        decode(routeObject.getJSONObject("departureTime"));
                    }
                };
            }
            if(routeObject.has("co2")) {
                co2 = new CO2_DTO() {
                    {
                        decode(routeObject.getJSONObject("co2"));
                    }
                };
            }

            // Unlike fromBelnolorPlatform, "polyline" must be an object here; any other value
            // throws and ends decoding at this point.
            if(routeObject.has("polyline")) {
                JSONObject polyline = routeObject.getJSONObject("polyline");
                if (polyline.has("points"))
                    this.polyline = new Polyline(polyline.getString("points"));
            }

            // Here "fare" is a single object, as opposed to the array read from the platform, and
            // it overrides any "price" and "currency" keys, which are read only when "fare" is
            // absent.
            if(routeObject.has("fare")) {
                JSONObject fareObject = routeObject.getJSONObject("fare");
                Fare_DTO fare = new Fare_DTO();
                fare.decode(fareObject);
                this.price = fare.getValue();
                this.currency = fare.getCurrency();
            } else {
                if(routeObject.has("price")) {
                    this.price = routeObject.getDouble("price");
                }
                if(routeObject.has("currency")) {
                    this.currency = routeObject.getString("currency");
                }
            }

            if(routeObject.has("legs"))
            {
                legs = new ArrayList<RouteLeg_DTO>();
                JSONArray legs= routeObject.getJSONArray("legs");
                for(int i = 0; i< legs.length(); i++)
                {
                    RouteLeg_DTO routeLeg= new RouteLeg_DTO();
                    routeLeg.decode(legs.getJSONObject(i));
                    this.legs.add(routeLeg);
                }
            }

            if(routeObject.has("from")) {
                JSONObject from = routeObject.getJSONObject("from");
                this.from = new PickLatLng(from.getDouble("lat"), from.getDouble("lng"));
            }
            if(routeObject.has("to")) {
                JSONObject to = routeObject.getJSONObject("to");
                this.to = new PickLatLng(to.getDouble("lat"), to.getDouble("lng"));
            }

            // Modes are read with valueOf, which needs the exact enum constant name and throws
            // IllegalArgumentException for any other text; encode writes toString(), so the two
            // stay compatible only while toString returns that name.
            if (routeObject.has("usedModes")) {
                JSONArray modes = routeObject.getJSONArray("usedModes");
                for (int i = 0; i < modes.length(); i++)
                    if (!usedModes.contains(RouteVehicle_DTO.VehicleType.valueOf(modes.getString(i))))
                        usedModes.add(RouteVehicle_DTO.VehicleType.valueOf(modes.getString(i)));
            }

            // encode writes the trip id under "userTripId", while fromBelnolorPlatform reads
            // "tripId".
            if(routeObject.has("userTripId"))
                this.userTripId=routeObject.getInt("userTripId");

            // Each array element carries "ticketId" and a nested "ticket" object; a repeated
            // ticketId keeps only the last ticket.
            if(routeObject.has("tickets")) {
                JSONArray arr = routeObject.getJSONArray("tickets");
                tickets = new HashMap<>();
                for (int i=0; i<arr.length();i++){
                    final JSONObject el = arr.getJSONObject(i);
                    tickets.put(el.getString("ticketId"), new Ticket_DTO(){
                        {decode(el.getJSONObject("ticket"));}
                    });
                }
            }

            // Each element gives a "leg" int and a "tickets" array of id strings; a repeated leg
            // key keeps only the last list.
            if(routeObject.has("legsTickets")) {
                JSONArray arr = routeObject.getJSONArray("legsTickets");
                legsTickets = new HashMap<>();
                for (int i=0; i<arr.length();i++){
                    List<String> ticketIds = new ArrayList<>();
                    JSONObject el = arr.getJSONObject(i);
                    JSONArray tickets = el.getJSONArray("tickets");
                    for (int j=0; j<tickets.length(); j++)
                        ticketIds.add(tickets.getString(j));
                    legsTickets.put(el.getInt("leg"), ticketIds);
                }
            }

            // Place values here are JSON text, matching what encode writes with getJSON().
            if(routeObject.has("fromPlace"))
                this.fromPlace = new Place_DTO.MyPlace(routeObject.getString("fromPlace"));

            if(routeObject.has("toPlace"))
                this.toPlace = new Place_DTO.MyPlace(routeObject.getString("toPlace"));

            if(routeObject.has("availabilityWarning") && !routeObject.getString("availabilityWarning").toLowerCase().trim().equals("null"))
                this.availabilityWarning = routeObject.getString("availabilityWarning");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the fields into routeObject in the shape decode reads. A value equal to its -1
     * sentinel is left out, as are empty origin and destination, while isScheduled is always
     * written. origin and destination must be non-null because equals is called on them. A
     * JSONException stops writing at that point and is only printed, leaving the keys already put.
     */
    @Override
    public void encode(JSONObject routeObject) {
        try {
            // Tickets become [{"ticketId": id, "ticket": {...}}], one element per map entry, in
            // map iteration order.
            if (tickets != null) {
                JSONArray ticketsArray = new JSONArray();
                for (Map.Entry<String, Ticket_DTO> entry : tickets.entrySet()) {
                    JSONObject entryObject = new JSONObject();
                    entryObject.put("ticketId", entry.getKey());
                    entryObject.put("ticket", entry.getValue().getJSONObject());
                    ticketsArray.put(entryObject);
                }
                routeObject.put("tickets", ticketsArray);
            }

            // Each entry becomes {"leg": key, "tickets": [ids]}; decode reads it back with
            // getInt("leg").
            if (legsTickets != null) {
                JSONArray ticketsArray = new JSONArray();
                for (Map.Entry<Integer, List<String>> entry : legsTickets.entrySet()) {
                    JSONObject entryObject = new JSONObject();
                    JSONArray ticketIds = new JSONArray();
                    List<String> tktIds = entry.getValue();
                    for (int i=0; i<tktIds.size(); i++)
                        ticketIds.put(tktIds.get(i));
                    entryObject.put("leg", entry.getKey());
                    entryObject.put("tickets", ticketIds);
                    ticketsArray.put(entryObject);
                }
                routeObject.put("legsTickets", ticketsArray);
            }

            if (passengersAge != null){
                JSONArray ages = new JSONArray();
                for (Integer age: passengersAge)
                    ages.put(age.intValue());
                routeObject.put("passengers", ages);
            }
            if (!origin.equals("")) routeObject.put("origin", origin);
            if (!destination.equals("")) routeObject.put("destination", destination);
            routeObject.put("isScheduled", isScheduled);
            if(startTimestamp != -1) routeObject.put("startTimestamp", startTimestamp);
            if(endTimestamp != -1) routeObject.put("endTimestamp", endTimestamp);
            if(userTripId != -1) routeObject.put("userTripId", userTripId);
            if(boughtTripTimestamp!= -1) routeObject.put("boughtTripTimestamp", boughtTripTimestamp);
            if(transfers != -1) routeObject.put("transfers", transfers);
            // Double.equals compares the boxed value, so only exactly -1.0 is treated as unset.
            if(!price.equals(-1.0) ) routeObject.put("price", price);
            if(currency!=null) routeObject.put("currency", currency);

            if (legs != null){
                JSONArray legArray = new JSONArray();
                for (RouteLeg_DTO leg: legs)
                    legArray.put(leg.getJSONObject());
                routeObject.put("legs", legArray);
            }
            if(distance != -1) routeObject.put("distance", distance);
            if(walkingDistance != -1) routeObject.put("walkingDistance", walkingDistance);
            if(duration != -1) routeObject.put("duration", duration);
            if(walkingDuration != -1) routeObject.put("walkingDuration", walkingDuration);
            // The anonymous JSONObject fills itself in an initializer; a JSONException from put
            // propagates to the catch below.
            if (from != null) routeObject.put("from", new JSONObject(){{
                put("lat", from.getLatitude());
                put("lng", from.getLongitude());
            }});
            if (to != null) routeObject.put("to", new JSONObject(){{
                put("lat", to.getLatitude());
                put("lng", to.getLongitude());
            }});
            if(summary != null) routeObject.put("summary", summary);
            if(departureTime != null) routeObject.put("departureTime", departureTime.getJSONObject());
            if(co2 != null) routeObject.put("co2", co2.getJSONObject());
            if(polyline != null) routeObject.put("polyline", new JSONObject(){{
                put("points", polyline.getEncodedText());
            }});
            if (usedModes != null) {
                JSONArray modes = new JSONArray();
                for (RouteVehicle_DTO.VehicleType mode : usedModes)
                    modes.put(mode.toString());
                routeObject.put("usedModes", modes);
            }

            if (fromPlace != null) routeObject.put("fromPlace",this.fromPlace.getJSON());
            if (toPlace != null) routeObject.put("toPlace",this.toPlace.getJSON());
            if (availabilityWarning != null) routeObject.put("availabilityWarning", availabilityWarning);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body for the platform web service. Each leg's endpoints are written as
     * "lat,lng" strings, so a latitude of 40.4 and a longitude of -3.7 become "40.4,-3.7". When
     * departureId is non-empty, the leg is not walking and the leg has transit details for that
     * id, the leg times come from those details; otherwise the leg's own times are used.
     */
    public JSONObject getBelnolorWsJSON(boolean includePrice, String departureId)
    {
        JSONObject jsonObject = new JSONObject();
        try{

            JSONArray tripLegs = new JSONArray();
            for(RouteLeg_DTO leg : legs)
            {
                JSONObject jsonLeg = new JSONObject();
                jsonLeg.put("from", leg.getFrom().getLatitude() + "," + leg.getFrom().getLongitude());
                jsonLeg.put("to", leg.getTo().getLatitude() + "," + leg.getTo().getLongitude());
                jsonLeg.put("travelMode", leg.getMode().toString());
                jsonLeg.put("departureTime", (departureId!= null && !departureId.equals("") && leg.getTransitDetailsForId(departureId) != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) ? leg.getTransitDetailsForId(departureId).getDepartureTime().getBelnolorWsJSON() : leg.getDepartureTime().getBelnolorWsJSON());
                jsonLeg.put("arrivalTime", (departureId!= null && !departureId.equals("") && leg.getTransitDetailsForId(departureId) != null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) ? leg.getTransitDetailsForId(departureId).getArrivalTime().getBelnolorWsJSON() : leg.getArrivalTime().getBelnolorWsJSON());
                jsonLeg.put("duration", leg.getDuration());
                jsonLeg.put("distance", leg.getDistance());
                jsonLeg.put("shape", leg.getPolyline().getEncodedText());
                jsonLeg.put("instructions", leg.getInstructions());
                // Steps are sent only when the first step has a distance other than -1; otherwise
                // the leg sends the transit details for departureId instead.
                if(leg.getSteps() != null && leg.getSteps().size() != 0  && leg.getSteps().get(0).getDistance()!= -1)
                {
                    JSONArray steps = new JSONArray();
                    for(RouteStep_DTO step : leg.getSteps())
                    {
                        JSONObject jsonStep = new JSONObject();
                        jsonStep.put("from", step.getFrom().getLatitude() + "," + step.getFrom().getLongitude());
                        jsonStep.put("to", step.getTo().getLatitude() + "," + step.getTo().getLongitude());
                        jsonStep.put("duration", step.getDuration());
                        jsonStep.put("distance", step.getDistance());
                        jsonStep.put("description", step.getInstructions());

                        steps.put(jsonStep);
                    }
                    jsonLeg.put("steps", steps);
                }else{
                    jsonLeg.put("transitDetails", leg.getTransitDetailsForId(departureId).getBelnolorWsJSON());
                }

                tripLegs.put(jsonLeg);
            }
            // Price and "currencyType" are sent only when asked for and when price is not the -1
            // sentinel.
            if (includePrice && !price.equals(-1.0)) {
                jsonObject.put("price", price);
                jsonObject.put("currencyType", currency);
            }
            jsonObject.put("tripScheduled", isScheduled);
            jsonObject.put("distance", distance);
            jsonObject.put("walkingDistance", walkingDistance);
            jsonObject.put("duration", duration);
            jsonObject.put("walkingDuration", walkingDuration);
            jsonObject.put("transfers", transfers);
            jsonObject.put("legs", tripLegs);
            JSONArray trip_usedModes=new JSONArray();
            // Modes use stringForBelnolorMeans here, not toString as in encode and
            // getDataToArchive.
            for(RouteVehicle_DTO.VehicleType mode:usedModes)
                trip_usedModes.put(mode.stringForBelnolorMeans());
            jsonObject.put("usedModes", trip_usedModes);

            // Each place is sent only as its Google place id, and only when that id is non-empty.
            if(fromPlace != null && fromPlace.getGooglePlaceId() != null && !fromPlace.getGooglePlaceId().equals("")) {
                jsonObject.put("originPlace", fromPlace.getGooglePlaceId());
            }
            if(toPlace != null && toPlace.getGooglePlaceId() != null && !toPlace.getGooglePlaceId().equals("")) {
                jsonObject.put("destinationPlace", toPlace.getGooglePlaceId());
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds a JSON record under the archive keys (tripId, tripFrom, tripTo, shapes) and hands it
     * to SavedRoute_DTO.decode. Since decode runs last, a JSONException earlier in the block
     * returns a SavedRoute_DTO that never received the record.
     */
    public SavedRoute_DTO getDataToArchive() {
        SavedRoute_DTO archived = new SavedRoute_DTO();
        JSONObject jsonObject = new JSONObject();

        try {
            if(userTripId != -1) jsonObject.put("tripId", userTripId);
            if(origin != null) jsonObject.put("tripFrom", origin);
            if(destination != null) jsonObject.put("tripTo", destination);
            if(!price.equals(-1.0) ) jsonObject.put("price", price);
            if(currency!=null) jsonObject.put("currency", currency);
            if(departureTime != null) jsonObject.put("departureTime", departureTime.getJSONObject());
            if(co2 != null) jsonObject.put("co2", co2.getJSONObject());

            if (usedModes != null) {
                JSONArray modes = new JSONArray();
                for (RouteVehicle_DTO.VehicleType mode : usedModes)
                    modes.put(mode.toString());
                jsonObject.put("usedModes", modes);
            }

            JSONArray legArray = new JSONArray();
            // Each leg contributes its shape, color and mode; "travelMode" and "usedMode" carry
            // the same string.
            for (RouteLeg_DTO leg: legs) {
                JSONObject legInfo = new JSONObject();
                legInfo.put("shape", leg.getPolyline().getEncodedText());
                legInfo.put("travelMode", leg.getMode().toString());
                legInfo.put("lineColor", leg.getColor());
                legInfo.put("usedMode", leg.getMode().toString());
                legArray.put(legInfo);
            }
            jsonObject.put("shapes", legArray);

            archived.decode(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return archived;
    }

    /**
    * Indicates if the route has at least one
    * transit leg that is a long route
    * @return {@code true} if the recommended transit details
    * of any transit leg are a long route
    * */
    public boolean isLongRoute()
    {
        // With no transit legs the loop does not run and the result is false.
        List<RouteLeg_DTO> legs = getTransitLegs();
        for(RouteLeg_DTO leg : legs)
            if(leg.getRecommendedTransitDetails().isLongRoute())
                return true;
        return false;
    }

    /**
     * A leg counts as transit only when it has recommended transit details and its mode is not
     * WALKING. The returned list is new on each call, so callers can change it without touching
     * legs.
     */
    public List<RouteLeg_DTO> getTransitLegs()
    {
        List<RouteLeg_DTO> transitLegs= new ArrayList<>();
        for(RouteLeg_DTO leg : this.legs)
        {
            if(leg.getRecommendedTransitDetails()!= null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING)
                transitLegs.add(leg);
        }
        return transitLegs;
    }

    /**
     * Collects the recommended details' warnings from every transit leg, then drops repeats by
     * equals, keeping the first occurrence and the original order. The contains check makes this
     * quadratic in the number of warnings.
     */
    public List<Notification_WS_DTO> getAllRouteWarnings(){
        List<Notification_WS_DTO> routeWarnings= new ArrayList<>();
        for(RouteLeg_DTO leg: getTransitLegs()) {
            List<Notification_WS_DTO> legwarnings = leg.getRecommendedTransitDetails().getAllWarnings();
            routeWarnings.addAll(legwarnings);
        }
        List<Notification_WS_DTO> sinRepetidos = new ArrayList<>();
        for(Notification_WS_DTO warning: routeWarnings)
            if(!sinRepetidos.contains(warning))
                sinRepetidos.add(warning);
        return sinRepetidos;
    }

    /* Retorna el nombre del pase si tiene, sino retorna null*/
    public String getCreditName()
    {
        // getTransitLegs is rebuilt on each size check and each get, so every pass of the loop
        // scans all legs again. The first transit leg, in route order, whose recommended fare has
        // a non-null, non-empty credit name supplies the result.
        for(int i = 0; i< getTransitLegs().size(); i++)
        {
            RouteLeg_DTO leg= getTransitLegs().get(i);
            if(leg.getRecommendedTransitDetails().getFare()!= null && leg.getRecommendedTransitDetails().getFare().getCreditName() != null && !leg.getRecommendedTransitDetails().getFare().getCreditName().equals(""))
                return leg.getRecommendedTransitDetails().getFare().getCreditName();
        }
        return null;
    }

    /**
     * Returns the schedule of the first transit leg, in route order, whose recommended details
     * have one, or null when none do.
     */
    public Schedule_DTO getSchedule()
    {
        List<RouteLeg_DTO> legs = getTransitLegs();
        for(int i=0;i<legs.size();i++)
        {
            if(legs.get(i).getRecommendedTransitDetails().getSchedule()!= null)
                return legs.get(i).getRecommendedTransitDetails().getSchedule();
        }
        return null;
    }

    /*
    * Indica si el valor final de la ruta es cero
    * */
    public boolean isToGo(){
        // Both price checks use one freshly computed value each. A route whose positive fares are
        // fully covered by credits gives 0, and with every fared leg carrying a credit name the
        // result is true. A final price of exactly -1 is excluded even though it is below zero.
        return getFinalPrice()<=0 && getFinalPrice()!=-1 && hasPassForAllLegs();
    }

    /*  @return El valor de las tarifas que se pagan con crédito
    * */
    public double getValueInCredit()
    {
        // Only legs whose recommended details have a fare are scanned. Each fare with a credit
        // ticket id or the credit flag adds its value: fares of 2.0 (credit) and 1.5 (not credit)
        // give 2.0.
        double val = 0;
        for(RouteLeg_DTO leg: getTransitLegs()) {
            RouteTransitDetails_DTO details = leg.getRecommendedTransitDetails();
            if(details.getFare()!=null)
                for(Fare_DTO fareComp : details.getFares()) {
                    if(fareComp!=null)
                        val= val + ((fareComp.getCreditTicketId()!=null || fareComp.isCredit())?fareComp.getValue():0d);
                }
        }
        return val;
    }
    /*
    * Devuelve true si todos los legs excepto los caminatas tienen pase con el que se puede viajar
    * */
    public boolean hasPassForAllLegs(){
        // Legs without a fare do not affect the result, and a route with no transit legs returns
        // true. The loop stops at the first fared leg whose fare has no credit name.
        List<RouteLeg_DTO> legs  =  getTransitLegs();
        boolean hasPass= true;
        for(int i= 0; hasPass && i < legs.size();i++) {
            RouteTransitDetails_DTO details = legs.get(i).getRecommendedTransitDetails();
                if(details.getFare()!=null)
                    if(details.getFare().getCreditName()==null)
                        hasPass=false;
        }
        return hasPass;
    }

    /**
     * Legs are chosen by their recommended details, but the fare and stop come from the details
     * for departureId. The first such leg, in route order, with a fare gives its departure stop;
     * null is returned when none has a fare.
     */
    public RouteStop_DTO getFirstRouteStopWithFare(String departureId)
    {
        List<RouteLeg_DTO> legs = getTransitLegs();
        if(legs.size()>0) {
            for(int i = 0; i< legs.size();i++) {
                if (legs.get(i).getTransitDetailsForId(departureId).getFare() != null) {
                    return legs.get(i).getTransitDetailsForId(departureId).getDepartureStop();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Scans the transit legs from last to first and returns the arrival stop of the first one,
     * from the end, whose details for departureId have a fare.
     */
    public RouteStop_DTO getLastRouteStopWithFare(String departureId)
    {
        List<RouteLeg_DTO> legs = getTransitLegs();
        if(legs.size()>0) {
            for(int i = legs.size()-1; i >= 0;i--) {
                if (legs.get(i).getTransitDetailsForId(departureId).getFare() != null) {
                    return legs.get(i).getTransitDetailsForId(departureId).getArrivalStop();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Sums the positive fare values of the recommended details, then subtracts the value of every
     * credit fare and the promo value of every promo fare. Fares of 3.0 (credit) and 2.0 (promo,
     * promo value 0.5) give 5.0 - 3.0 - 0.5 = 1.5. A fare value of 0 or less is left out of the
     * sum but still counts in the credit subtraction.
     */
    public double getFinalPrice() {
        double price = 0d;
        double creditsToSub = 0d;
        double promoToSub = 0d;
        for (RouteLeg_DTO leg : getTransitLegs()) {
            RouteTransitDetails_DTO transitDetails = leg.getRecommendedTransitDetails();
            if (transitDetails.getFare() != null)
                for (Fare_DTO fare : transitDetails.getFares()) {
                    if(fare!=null) {
                        if ((fare.getCreditTicketId() != null || fare.isCredit()))
                            creditsToSub = creditsToSub + fare.getValue();
                        if (fare.isPromo())
                            promoToSub = promoToSub + fare.getPromoValue();
                        price = price + ((fare.getValue() > 0) ? fare.getValue() : 0);
                    }
                }
        }
        return price - creditsToSub-promoToSub;
    }

    /**
     * Same sum of positive fare values as getFinalPrice, with no credit or promo subtraction:
     * fares of 3.0 and 2.0 give 5.0.
     */
    public double getFinalPriceWithoutCredits() {
        double price = 0d;
        for (RouteLeg_DTO leg : getTransitLegs()) {
            RouteTransitDetails_DTO transitDetails = leg.getRecommendedTransitDetails();
            if (transitDetails.getFare() != null)
                for (Fare_DTO fare : transitDetails.getFares()) {
                    if(fare!=null) {
                        price = price + ((fare.getValue() > 0) ? fare.getValue() : 0);
                    }
                }
        }
        return price;
    }

    /**
     * Delegates to each leg with the picked id; a route whose legs are null is left unchanged.
     */
    public void cleanLegsTransitDetails(String pickedId) {
        if (legs != null)
            for (RouteLeg_DTO leg : legs)
                leg.removeOtherTransitDetails(pickedId);
    }

    /**
     * Returns {departure, arrival}. When the first transit leg has a schedule, the times come from
     * the long-distance details chain, or from departureTime plus duration when that chain is
     * empty. Otherwise arrival is departureTime plus duration, with a realtime value added from
     * the last transit leg when it has one. duration is cast to int seconds, so 1800.7 counts as
     * 1800 and a 10:00 departure gives 10:30. departureTime must be set on every path.
     */
    public RouteDate_DTO[] departureAndArrivalTimeForSelectedDetails() {
        RouteDate_DTO[] timeForDetails = new RouteDate_DTO[2];
        List<RouteLeg_DTO> legs = getTransitLegs();

        if(legs.size() > 0 && legs.get(0).getRecommendedTransitDetails().getSchedule() != null)
        {
            List<RouteTransitDetails_DTO> details = getLongDistanceSelectedDetails();
            if(details.isEmpty())
            {
                Calendar cal = departureTime.getCalendar();
                cal.add(Calendar.SECOND,(int)duration);
                long departureTime = cal.getTimeInMillis();

                timeForDetails[0] = this.departureTime;
                timeForDetails[1]= new RouteDate_DTO(new Date(departureTime), this.departureTime.getTimezone());

            }else{
                // Uses the first selected details' departure and the last selected details'
                // arrival, which may belong to different legs.
                timeForDetails[0] = details.get(0).getDepartureTime();
                timeForDetails[1] = details.get(details.size()-1).getArrivalTime();
            }
        }else{
            Calendar cal = departureTime.getCalendar();
            cal.add(Calendar.SECOND,(int)duration);
            RouteDate_DTO arrivalTimeRoute = new RouteDate_DTO(cal.getTime(), departureTime.getTimezone());
            if(legs.size() > 0)
            {
                RouteLeg_DTO longLeg = legs.get(legs.size() - 1);
                if (longLeg != null && longLeg.getRecommendedTransitDetails().getArrivalTime().getRealtimeCalendar() != null)
                {
                    Calendar arrivalRealTime = longLeg.getRecommendedTransitDetails().getArrivalTime().getRealtimeCalendar();
                    // The gap between realtime and scheduled arrival keeps its sign, so an early
                    // arrival moves the realtime arrival earlier. A 10:00 departure and a 1800 s
                    // duration give 10:32 with a 120 s delay and 10:28 when 120 s early. The
                    // timezone comes from the last transit leg's arrival.
                    int timeInSeconds = (int) TimeUnit.SECONDS.convert(arrivalRealTime.getTimeInMillis() - longLeg.getRecommendedTransitDetails().getArrivalTime().getCalendar().getTimeInMillis(), TimeUnit.MILLISECONDS);
                    long departureMiliSeconds = this.departureTime.getCalendar().getTimeInMillis() + TimeUnit.MILLISECONDS.convert((int) (duration) + timeInSeconds, TimeUnit.SECONDS);

                    arrivalTimeRoute = new RouteDate_DTO(arrivalTimeRoute.getDateWithTz(), longLeg.getArrivalTime().getTimezone());
                    arrivalTimeRoute.setRealtime(new Date(departureMiliSeconds));
                }
            }
            timeForDetails[0] = this.departureTime;
            timeForDetails[1] = arrivalTimeRoute;
        }
        return timeForDetails;
    }

    /**
     * Anchors on the recommended details of the first long-distance leg. For each later
     * long-distance leg it tries the recommended details first, then the next alternatives, and
     * keeps the first whose schedule id equals the anchor's schedule id. A leg with no matching
     * candidate adds nothing, so the result can be shorter than the number of long-distance legs.
     */
    public List<RouteTransitDetails_DTO> getLongDistanceSelectedDetails() {
        List<RouteLeg_DTO> legs =  longDistanceLegs();
        if(legs.isEmpty()) return new ArrayList<>();
        // Removing the first leg only alters the list longDistanceLegs just built, not legs.
        RouteLeg_DTO firstLeg = legs.remove(0);
        List<RouteTransitDetails_DTO> result = new ArrayList<>();
        result.add(firstLeg.getRecommendedTransitDetails());
        for (RouteLeg_DTO leg: legs){
            List<RouteTransitDetails_DTO> alternatives = leg.getNextAlternativeTrips()!=null
            && leg.getNextAlternativeTrips().size()>0?leg.getNextAlternativeTrips():new ArrayList<RouteTransitDetails_DTO>();
            alternatives.add(0, leg.getRecommendedTransitDetails());
            RouteTransitDetails_DTO selected = null;
            for (RouteTransitDetails_DTO details: alternatives)
                if ((details.getSchedule() != null && result.get(0).getSchedule() != null 
                        && details.getSchedule().getId().equals(result.get(0).getSchedule().getId()))){
                    selected = details;
                    break;
                }
            if (selected != null) result.add(selected);
        }
        return result;
    }

    /**
     * Keeps non-walking legs with recommended details whose fare has a seat or whose details have
     * a schedule, and whose fare list is not empty. The conditions are checked left to right, so
     * the fare is read before the schedule.
     */
    public List<RouteLeg_DTO> longDistanceLegs(){
        List<RouteLeg_DTO> legs = new ArrayList<>();
        for(RouteLeg_DTO leg : this.legs)
        {
            if(leg.getRecommendedTransitDetails()!= null && leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && 
                    ((leg.getRecommendedTransitDetails().getFare().getSeat() != null) || leg.getRecommendedTransitDetails().getSchedule() != null) &&
                    !leg.getRecommendedTransitDetails().getFares().isEmpty())
            {
                legs.add(leg);
            }
        }
        return legs;
    }

    //Getters & Setters

    public int getTransfers() {
        // Plain accessors follow; none of them copies the lists, maps or objects it takes or
        // returns.
        return transfers;
    }

    public void setTransfers(int transfers) {
        this.transfers = transfers;
    }

    public List<RouteLeg_DTO> getLegs() {
        return legs;
    }

    public void setLegs(List<RouteLeg_DTO> legs) {
        this.legs = legs;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getWalkingDistance() {
        return walkingDistance;
    }

    public void setWalkingDistance(double walkingDistance) {
        this.walkingDistance = walkingDistance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getWalkingDuration() {
        return walkingDuration;
    }

    public void setWalkingDuration(double walkingDuration) {
        this.walkingDuration = walkingDuration;
    }

    public PickLatLng getFrom() {
        return from;
    }

    public void setFrom(PickLatLng from) {
        this.from = from;
    }

    public PickLatLng getTo() {
        return to;
    }

    public void setTo(PickLatLng to) {
        this.to = to;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public List<RouteVehicle_DTO.VehicleType> getUsedModes() {
        return usedModes;
    }

    public void setUsedModes(List<RouteVehicle_DTO.VehicleType> usedModes) {
        this.usedModes = usedModes;
    }

    public JSONObject getRouteObject() {
        return routeObject;
    }

    public void setRouteObject(JSONObject routeObject) {
        this.routeObject = routeObject;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public long getBoughtTripTimestamp() {
        return boughtTripTimestamp;
    }

    public void setBoughtTripTimestamp(long boughtTripTimestamp) {
        this.boughtTripTimestamp = boughtTripTimestamp;
    }

    public int getUserTripId() {
        return userTripId;
    }

    public void setUserTripId(int userTripId) {
        this.userTripId = userTripId;
    }

    public List<Integer> getPassengersAge() {
        return passengersAge;
    }

    public void setPassengersAge(List<Integer> passengersAge) {
        this.passengersAge = passengersAge;
    }

    public Map<String, Ticket_DTO> getTickets() {
        return tickets;
    }

    public void setTickets(Map<String, Ticket_DTO> tickets) {
        this.tickets = tickets;
    }

    public Map<Integer, List<String>> getLegsTickets() {
        return legsTickets;
    }

    public void setLegsTickets(Map<Integer, List<String>> legsTickets) {
        this.legsTickets = legsTickets;
    }

    /**
     * Unboxes price, so an unset route returns -1.0.
     */
    public double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Place_DTO.MyPlace getFromPlace() {
        return fromPlace;
    }

    public void setFromPlace(Place_DTO.MyPlace fromPlace) {
        this.fromPlace = fromPlace;
    }

    public Place_DTO.MyPlace getToPlace() {
        return toPlace;
    }

    public void setToPlace(Place_DTO.MyPlace toPlace) {
        this.toPlace = toPlace;
    }

    public String getAvailabilityWarning() {
        return availabilityWarning;
    }

    public void setAvailabilityWarning(String availabilityWarning) {
        this.availabilityWarning = availabilityWarning;
    }

    /**
     * No file descriptors are written, so the flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor; both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(origin);
        dest.writeString(destination);
        dest.writeInt(transfers);
        dest.writeList(legs);
        dest.writeParcelable(polyline,flags);
        dest.writeDouble(distance);
        dest.writeDouble(walkingDistance);
        dest.writeDouble(duration);
        dest.writeDouble(walkingDuration);
        dest.writeParcelable(from,flags);
        dest.writeParcelable(to,flags);
        dest.writeString(summary);
        dest.writeParcelable(departureTime,flags);
        dest.writeParcelable(co2,flags);
        dest.writeList(usedModes);
        dest.writeLong(startTimestamp);
        dest.writeLong(endTimestamp);
        dest.writeLong(boughtTripTimestamp);
        // A boolean goes as one byte, 1 or 0, and the constructor reads any non-zero byte as true.
        dest.writeByte((byte) (isScheduled ? 1 : 0));
        dest.writeInt(userTripId);
        dest.writeList(passengersAge);
        dest.writeDouble(price);
        dest.writeString(currency);

        // Sizes and place strings are always written so the reading constructor stays aligned
        if(tickets != null) {
            dest.writeInt(tickets.size());
            for (Map.Entry<String,Ticket_DTO> entry : tickets.entrySet()) {
                dest.writeValue(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        } else dest.writeInt(0);

        if(legsTickets != null) {
            dest.writeInt(legsTickets.size());
            for (Map.Entry<Integer,List<String>> entry : legsTickets.entrySet()) {
                dest.writeValue(entry.getKey());
                dest.writeList(entry.getValue());
            }
        } else dest.writeInt(0);

        // Places travel as their JSON text and are rebuilt with the MyPlace(String) constructor on
        // read.
        if(fromPlace != null) dest.writeString(fromPlace.getJSON());
        else dest.writeString(null);
        if(toPlace != null) dest.writeString(toPlace.getJSON());
        else dest.writeString(null);
        dest.writeString(availabilityWarning);
    }

    public CO2_DTO getCo2() {
        return co2;
    }

    public void setCo2(CO2_DTO co2) {
        this.co2 = co2;
    }
}

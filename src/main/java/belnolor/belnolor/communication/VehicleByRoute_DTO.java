/*
 * Holds one vehicle on a route as sent by the platform: its position, identifiers, upcoming trip
 * times and the stops ahead with their arrival times. fromBelnolorPlatform, also used by decode,
 * fills the fields from JSON, while encode writes back only position and the trip list. The Parcel
 * form carries only vehiclePosition and nextTrips, so after unparceling the other lists are empty,
 * the strings are null and numStops is 0. Times arrive in seconds and are stored as Date
 * milliseconds, wrapped in RouteDate_DTO with a timezone id.
 */
package belnolor.belnolor.communication;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Encapsulation of a vehicle on a route
 *
 */
public class VehicleByRoute_DTO extends Belnolor_DTO {
    /*--- CONSTANTS DECLARATION BLOCK ---*/
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final String TIME = "time";
    private static final String TIMEZONE = "timezone";
    private static final String VEHICLE_ID = "vehicleId";
    private static final String HEADSIGN = "headsign";
    private static final String PICK_ROUTE_ID = "pickRouteId";
    private static final String PICK_TRIP_ID = "pickTripId";
    private static final String AGENCY_NAME = "agencyName";
    private static final String POSITION = "position";
    private static final String NEXT_TIMES = "nextTimes";
    private static final String NEXT_STOPS = "nextStops";
    private static final String ARRIVAL_TIME_OBJ = "arrivalTimeObj";
    private static final String WARNINGS = "warnings";
    private static final String HAS_GATE = "hasGate";
    private static final String ID = "id";
    private static final String NAME = "name";

    /*--- CONSTANT DECLARATION BLOCK ---*/

    /*--- PROPERTIES DECLARATION BLOCK ---*/
    private PickLatLng vehiclePosition;
    /**
     * Created empty by the public constructor and rebuilt from the Parcel by the other one;
     * fromBelnolorPlatform appends one entry for each nextTimes element.
     */
    private List<RouteDate_DTO> nextTrips;
    /**
     * usedStops, stopsTimes and stopsTimestamps are only appended to by fromBelnolorPlatform, so
     * parsing twice into one object accumulates entries.
     */
    private List<RouteStop_DTO> usedStops = new ArrayList<>();
    private String vehicleId;
    /**
     * Keyed by the stop identifier as text, and holding the same RouteDate_DTO objects that
     * stopsTimestamps lists. Stops without arrivalTimeObj.time get no entry, so stopsTimestamps
     * can be shorter than usedStops and its index i need not match stop i. Two stops with one
     * identifier keep only the later time here, but both times stay in the list.
     */
    private HashMap<String, RouteDate_DTO> stopsTimes = new HashMap<>();
    private List<RouteDate_DTO> stopsTimestamps = new ArrayList<>();
    private String agencyName;
    private String headsign;
    private String pickTripId;
    private String pickRouteId;
    /**
     * Set to the size of usedStops only when nextStops is present and at least one stop was
     * parsed; otherwise it keeps its value, which is 0 by default.
     */
    private int numStops;

    public VehicleByRoute_DTO() {
        nextTrips = new ArrayList<>();
    }

    /**
     * Reads vehiclePosition and then the trip list, matching the order of writeToParcel, so a
     * change to one must be made in the other.
     */
    protected VehicleByRoute_DTO(Parcel in) {
        this.vehiclePosition = in.readParcelable(PickLatLng.class.getClassLoader());
        this.nextTrips = in.createTypedArrayList(RouteDate_DTO.CREATOR);

    }

    public static final Parcelable.Creator<VehicleByRoute_DTO> CREATOR = new Parcelable.Creator<VehicleByRoute_DTO>() {
        @Override
        public VehicleByRoute_DTO createFromParcel(Parcel in) {
            return new VehicleByRoute_DTO(in);
        }

        @Override
        public VehicleByRoute_DTO[] newArray(int size) {
            return new VehicleByRoute_DTO[size];
        }
    };

    @Override
    public void decode(JSONObject json) {
        fromBelnolorPlatform(json);

    }

    @Override
    public void encode(JSONObject json) {
        // A null vehiclePosition or a null trip list leaves its key out of json rather than
        // writing null.
        try {
            if (vehiclePosition != null) {
                JSONObject serviceJSON = new JSONObject();
                serviceJSON.put(LAT, vehiclePosition.getLatitude());
                serviceJSON.put(LNG, vehiclePosition.getLongitude());
                json.put(POSITION, serviceJSON);
            }
            // Trips are written as an array under "nextTimes" in the platform form, seconds
            // from RouteDate_DTO.getBelnolorWsJSON(), since decode reads the platform format.
            if (nextTrips != null) {
                JSONArray transferTrips = new JSONArray();
                for (RouteDate_DTO date : nextTrips) {
                    transferTrips.put(date.getBelnolorWsJSON());
                }
                json.put(NEXT_TIMES, transferTrips);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        // A JSONException anywhere ends the parse at that point: fields assigned before it keep
        // their new values and later keys are not read. A missing lat or lng in position, or a
        // missing id or name in a next stop, triggers it.
        try {
            if (json.has(POSITION)) {
                JSONObject serviceJSON = json.getJSONObject(POSITION);
                vehiclePosition = new PickLatLng(serviceJSON.getDouble(LAT), serviceJSON.getDouble(LNG));
            }
            if (json.has(VEHICLE_ID)) {
                vehicleId = json.getString(VEHICLE_ID);
            }
            if (json.has(HEADSIGN)) {
                headsign = json.getString(HEADSIGN);
            }
            if (json.has(PICK_ROUTE_ID)) {
                pickRouteId = json.getString(PICK_ROUTE_ID);
            }
            if (json.has(PICK_TRIP_ID)) {
                pickTripId = json.getString(PICK_TRIP_ID);
            }
            if (json.has(AGENCY_NAME)) {
                agencyName = json.getString(AGENCY_NAME);
            }
            if (json.has(NEXT_TIMES)) {

                final JSONArray times = json.getJSONArray(NEXT_TIMES);
                for (int i = 0; i < times.length(); i++) {
                    // Each nextTimes element must have a time key, while timezone is optional.
                    JSONObject jsonTime = times.getJSONObject(i);
                    // time is in seconds, and multiplying the long by 1000 gives Date
                    // milliseconds, so 90 becomes 90000 ms after the epoch.
                    Date date = new Date(jsonTime.getLong(TIME) * 1000);
                    RouteDate_DTO dto;
                    if (jsonTime.has(TIMEZONE)) {
                        dto = new RouteDate_DTO(date, jsonTime.getString(TIMEZONE));
                    } else {
                        // Without a timezone key, the id of the device default
                        // TimeZone is used.
                        dto = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                    }
                    // The realtime value is set to the same Date as the scheduled one.
                    dto.setRealtime(date);
                    nextTrips.add(dto);
                }
            }
            if (json.has(NEXT_STOPS)) {

                JSONArray nextStopsJSON = json.getJSONArray(NEXT_STOPS);
                for (int i = 0; i < nextStopsJSON.length(); i++) {
                    JSONObject nextStopsJSONObject = nextStopsJSON.getJSONObject(i);
                    // A next stop without position is skipped entirely: it is not added to
                    // usedStops and its arrival time is not read.
                    if (nextStopsJSONObject.has(POSITION)) {
                        JSONObject serviceJSON = nextStopsJSONObject.getJSONObject(POSITION);
                        // Coordinates are read as text and parsed with Double.parseDouble, so
                        // numeric and string JSON values both work. A non-numeric string throws
                        // NumberFormatException, which the JSONException handler does not catch,
                        // so it reaches the caller.
                        String lat = serviceJSON.getString(LAT);
                        String lng = serviceJSON.getString(LNG);
                        boolean hasGate = false;

                        if (nextStopsJSONObject.has(HAS_GATE)) {
                            hasGate = nextStopsJSONObject.getBoolean(HAS_GATE);
                        }

                        // Warnings stay an empty list unless the key holds a JSON array; each
                        // element is an anonymous Notification_WS_DTO subclass that parses itself
                        // in its initializer.
                        ArrayList<Notification_WS_DTO> warnings = new ArrayList<>();

                        if (nextStopsJSONObject.has(WARNINGS) && nextStopsJSONObject.get(WARNINGS) instanceof JSONArray) {
                            final JSONArray warningsJSON = nextStopsJSONObject.getJSONArray(WARNINGS);
                            for (int j = 0; j < warningsJSON.length(); j++) {
                                final int index = j;
                                warnings.add(new Notification_WS_DTO() {{
                                    fromBelnolorPlatform(warningsJSON.getJSONObject(index));
                                }});
                            }
                        }


                        // An integer id is turned into text, so 17 becomes "17", and any other id
                        // is read with getString; name is required.
                        RouteStop_DTO stop = new RouteStop_DTO(
                                nextStopsJSONObject.get(ID) instanceof Integer ? String.valueOf(nextStopsJSONObject.getInt(ID)) : nextStopsJSONObject.getString(ID),
                                nextStopsJSONObject.getString(NAME),
                                new PickLatLng(Double.parseDouble(lat), Double.parseDouble(lng)),
                                -1,
                                -1,
                                hasGate,
                                warnings
                        );
                        // The stop is added before its arrival time is read, so a stop without
                        // arrivalTimeObj still counts toward numStops.
                        usedStops.add(stop);
                        if (nextStopsJSONObject.has(ARRIVAL_TIME_OBJ)) {
                            JSONObject jsonTime = nextStopsJSONObject.getJSONObject(ARRIVAL_TIME_OBJ);
                            if (jsonTime.has(TIME)) {
                                Date date = new Date(jsonTime.getLong(TIME) * 1000);
                                RouteDate_DTO dto;
                                if (jsonTime.has(TIMEZONE)) {
                                    dto = new RouteDate_DTO(date, jsonTime.getString(TIMEZONE));
                                } else {
                                    dto = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                                }
                                dto.setRealtime(date);
                                // make a dto of arrival to the stop
                                stopsTimes.put("" + stop.getIdentifier(), dto);
                                // This is the same object as the map entry just stored, so a
                                // change to it shows in both collections.
                                stopsTimestamps.add(dto);
                            }
                        }

                    }
                }

                if (usedStops.size() > 0) {
                    this.numStops = usedStops.size();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PickLatLng getVehiclePosition() {
        return vehiclePosition;
    }

    public void setVehiclePosition(PickLatLng vehiclePosition) {
        this.vehiclePosition = vehiclePosition;
    }

    public List<RouteDate_DTO> getNextTrips() {
        return nextTrips;
    }

    public void setNextTrips(List<RouteDate_DTO> nextTrips) {
        this.nextTrips = nextTrips;
    }

    /**
     * Writes in the order the Parcel constructor reads, passing flags on to the PickLatLng write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(vehiclePosition, flags);
        dest.writeTypedList(this.nextTrips);
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setUsedStops(List<RouteStop_DTO> usedStops) {
        this.usedStops = usedStops;
    }

    public int getNumStops() {
        return numStops;
    }

    public void setNumStops(int numStops) {
        this.numStops = numStops;
    }

    public List<RouteStop_DTO> getUsedStops() {
        return usedStops;
    }


    public HashMap<String, RouteDate_DTO> getStopsTimes() {
        return stopsTimes;
    }

    public void setStopsTimes(HashMap<String, RouteDate_DTO> stopsTimes) {
        this.stopsTimes = stopsTimes;
    }

    public List<RouteDate_DTO> getStopsTimestamps() {
        return stopsTimestamps;
    }

    public void setStopsTimestamps(List<RouteDate_DTO> stopsTimestamps) {
        this.stopsTimestamps = stopsTimestamps;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public String getHeadsign() {
        return headsign;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public String getPickTripId() {
        return pickTripId;
    }

    public void setPickTripId(String pickTripId) {
        this.pickTripId = pickTripId;
    }

    public String getPickRouteId() {
        return pickRouteId;
    }

    public void setPickRouteId(String pickRouteId) {
        this.pickRouteId = pickRouteId;
    }
}

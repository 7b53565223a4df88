/*
 * Holds one transit leg of a route: its end stops and times, line, fares, the stops it passes with
 * per-stop departure times, warnings, vehicle position, polylines and next trips.
 * fromBelnolorPlatform fills it from platform JSON. encode and decode write and re-read its own
 * JSON form. The Parcel constructor and writeToParcel pass it between Android components and must
 * keep the same field order. usedStops, stopsTimes and stopsTimestamps are filled together while
 * parsing, and getBelnolorWsJSON reads them together when it builds a request body. getAllWarnings
 * merges leg and stop warnings, and the unread checks use that merged list.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * Scalar fields use -1 to mean "not known" (headway, numStops, stopTimesTripId, busNumber), and
 * encode skips a key while its field still holds -1.
 */
public class RouteTransitDetails_DTO extends Belnolor_DTO {

    /**
     * Android Parcelable factory; createFromParcel delegates to the protected Parcel constructor,
     * so the read order is kept in one place.
     */
    public static final Creator<RouteTransitDetails_DTO> CREATOR = new Creator<RouteTransitDetails_DTO>() {
        @Override
        public RouteTransitDetails_DTO createFromParcel(Parcel in) {
            return new RouteTransitDetails_DTO(in);
        }

        @Override
        public RouteTransitDetails_DTO[] newArray(int size) {
            return new RouteTransitDetails_DTO[size];
        }
    };

    private RouteStop_DTO arrivalStop;
    private RouteStop_DTO departureStop;
    private RouteDate_DTO arrivalTime;
    private RouteDate_DTO departureTime;
    private String headsign;
    /**
     * Stays -1 unless set; fromBelnolorPlatform replaces it only when the JSON value is a Double,
     * and encode omits the key while it is -1.
     */
    private double headway = -1;
    /**
     * selectedFareOption indexes fareOptions in getTotalPrice; it is neither encoded nor written
     * to the parcel, so it is back at 0 after either round trip.
     */
    private int numStops = -1, selectedFareOption = 0;
    private RouteLine_DTO line;
    /**
     * Element 0 is treated as the primary fare by getFare and setFare; the list is null until
     * parsing, decoding or a setter provides one.
     */
    private List<Fare_DTO>  fares;
    /**
     * Set only through its setter and not parsed, encoded or parcelled; when non-empty it replaces
     * fares in getBelnolorWsJSON.
     */
    private List<Fare_DTO>  bookingFares;
    private boolean hasGate = false;
    private boolean hasInspection = false;
    private boolean hasValidation = false;

    /**
     * Stops in travel order; the first and last supply the from and to identifiers in
     * getBelnolorWsJSON. Parsing appends to this list, so parsing twice into one instance adds the
     * stops twice.
     */
    private List<RouteStop_DTO> usedStops = new ArrayList<>();
    /**
     * Departure time per stop, keyed by the stop identifier as a string; only stops whose JSON
     * carried departure_time get an entry.
     */
    private HashMap<String,RouteDate_DTO> stopsTimes = new HashMap<String,RouteDate_DTO>();
    /**
     * The same departure times in the order they were read; its size equals usedStops only when
     * every stop had a time, and getBelnolorWsJSON pairs by index only in that case.
     */
    private List<RouteDate_DTO> stopsTimestamps = new ArrayList<>();
    private int stopTimesTripId = -1;

    private boolean isLongRoute = false;
    private Schedule_DTO schedule;
    /**
     * -1 means no bus number, and encode then omits the key.
     */
    private int busNumber = -1;
    private boolean hasReturn = false;

    /**
     * Appended to by both parsers; getTotalPrice reads the entry at selectedFareOption.
     */
    private List<FareOptions_DTO> fareOptions = new ArrayList<>();
    /**
     * Leg-level warnings only; warnings for single stops live on each RouteStop_DTO and are merged
     * in getAllWarnings.
     */
    private List<Notification_WS_DTO> warnings = new ArrayList<>();

    /**
     * Filled from either a vehiclePosition or a vehicleLocation object, each with lat and lng
     * keys.
     */
    private PickLatLng vehiclePosition;
    /**
     * Both polylines are built from an encoded "points" string, and encode writes getEncodedText
     * back under the same key.
     */
    private Polyline completePolyline;
    private Polyline polyline;

    /**
     * Appended to by both parsers, one RouteDate_DTO per entry of the nextTrips array.
     */
    private List <RouteDate_DTO> nextTrips = new ArrayList<>();

    /**
     * Leaves every field at its default until fromBelnolorPlatform, decode or the setters fill it.
     */
    public RouteTransitDetails_DTO() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only makes every later read take the wrong bytes. Lists come back through
     * createTypedArrayList, and the map comes back as a count followed by key/value pairs.
     */
    protected RouteTransitDetails_DTO(Parcel in) {
        this.arrivalStop = in.readParcelable(RouteStop_DTO.class.getClassLoader());
        this.departureStop = in.readParcelable(RouteStop_DTO.class.getClassLoader());
        this.arrivalTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.headsign = in.readString();
        this.headway = in.readDouble();
        this.numStops = in.readInt();
        this.line = in.readParcelable(RouteLine_DTO.class.getClassLoader());
        this.fares = in.createTypedArrayList(Fare_DTO.CREATOR);
        // Each boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        this.hasGate = (in.readByte() != 0);
        this.hasInspection = (in.readByte() != 0);
        this.hasValidation = (in.readByte() != 0);
        this.usedStops = in.createTypedArrayList(RouteStop_DTO.CREATOR);
        // Count written by writeToParcel just before the stopsTimes entries; the loop below reads
        // exactly that many pairs.
        int size = in.readInt();
        this.stopsTimes = new HashMap<String,RouteDate_DTO>(size);
        for (int i = 0; i < size; i++) {
            // readValue pairs with the writeValue used for keys in writeToParcel.
            String key = (String) in.readValue(String.class.getClassLoader());
            RouteDate_DTO dt = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            this.stopsTimes.put(key, dt);
        }
        this.stopsTimestamps = in.createTypedArrayList(RouteDate_DTO.CREATOR);
        this.stopTimesTripId = in.readInt();
        this.isLongRoute = (in.readByte() != 0);
        this.schedule = in.readParcelable(Schedule_DTO.class.getClassLoader());
        this.busNumber = in.readInt();
        this.hasReturn = (in.readByte() != 0);
        this.fareOptions = in.createTypedArrayList(FareOptions_DTO.CREATOR);
        this.warnings = in.createTypedArrayList(Notification_WS_DTO.CREATOR);
        this.vehiclePosition = in.readParcelable(PickLatLng.class.getClassLoader());
        this.completePolyline = in.readParcelable(Polyline.class.getClassLoader());
        this.polyline = in.readParcelable(Polyline.class.getClassLoader());
        this.nextTrips = in.createTypedArrayList(RouteDate_DTO.CREATOR);
    }

    public List<Fare_DTO> getFares() {
        return fares;
    }

    public void setFares(List<Fare_DTO> fares) {
        this.fares = fares;
    }

    /**
     * Returns the primary fare, or null when the list is null or empty.
     */
    public Fare_DTO getFare(){
        if (fares!=null && fares.size()>0){
            return fares.get(0);
        }
        return null;
    }

    /**
     * When fares is null, a one-element placeholder list is created so that set(0) has a slot to
     * replace; an existing list that is empty has no index 0, so set throws
     * IndexOutOfBoundsException.
     */
    public void setFare(Fare_DTO newFare){
        if(fares==null){
            fares = new ArrayList<>();
            fares.add(new Fare_DTO());
        }
        fares.set(0,newFare);
    }

    public void setBookingFares(List<Fare_DTO> bookingFares) {
        this.bookingFares = bookingFares;
    }

    public List<Fare_DTO> getBookingFares() {
        return bookingFares;
    }

    public List<RouteStop_DTO> getUsedStops() {
        return usedStops;
    }

    public void setUsedStops(List<RouteStop_DTO> usedStops) {
        this.usedStops = usedStops;
    }

    /**
     * Returns the field itself, not a copy, so changes made through it show up in encode and
     * getBelnolorWsJSON.
     */
    public HashMap<String, RouteDate_DTO> getStopsTimes() {
        return stopsTimes;
    }

    public void setStopsTimes(HashMap<String, RouteDate_DTO> stopsTimes) {
        this.stopsTimes = stopsTimes;
    }

    /**
     * Every key is optional. Stops and line are read with fromGoogleData; times, fares, schedule,
     * options and warnings are read with fromBelnolorPlatform. One try covers the whole body, so a
     * JSONException stops parsing at that key and keeps whatever was set before it. departureStop
     * and arrivalStop are parsed first because the hasGate and usedStops steps write into them.
     */
    @Override
    public void fromBelnolorPlatform(final JSONObject object) {
        try {
            if (object.has("departureStop")) {
                JSONObject departureStop = object.getJSONObject("departureStop");
                this.departureStop = new RouteStop_DTO();
                this.departureStop.fromGoogleData(departureStop);
            }
            if (object.has("arrivalStop")) {
                JSONObject arrivalStop = object.getJSONObject("arrivalStop");
                this.arrivalStop = new RouteStop_DTO();
                this.arrivalStop.fromGoogleData(arrivalStop);
            }
            if (object.has("departureTime")) {
                // The instance-initializer block parses during construction, so the field receives
                // an anonymous RouteDate_DTO subclass that is already filled.
                this.departureTime = new RouteDate_DTO() {
                    {
                        this.fromBelnolorPlatform(object.getJSONObject("departureTime"));
                    }
                };
            }
            if (object.has("arrivalTime")) {
                this.arrivalTime = new RouteDate_DTO() {
                    {
                        this.fromBelnolorPlatform(object.getJSONObject("arrivalTime"));
                    }
                };
            }
            if (object.has("headsign")) {
                this.headsign = object.getString("headsign");
            }
            // Only a Double is accepted: org.json reads a whole number such as 10 as an Integer,
            // so that value is ignored and headway stays -1.
            if (object.has("headway") && object.get("headway") instanceof Double) {
                this.headway = object.getDouble("headway");
            }
            if (object.has("numStops")) {
                this.numStops = object.getInt("numStops");
            }
            if (object.has("line")) {
                JSONObject transport = object.getJSONObject("line");
                this.line = new RouteLine_DTO();
                this.line.fromGoogleData(transport);

            }
            // The "fare" key holds an array, and a new list replaces any fares already held.
            if (object.has("fare")) {
                this.fares = new ArrayList<>();
                JSONArray fares = object.getJSONArray("fare");
                for (int i = 0; i < fares.length(); i++) {
                    Fare_DTO fare = new Fare_DTO();
                    fare.fromBelnolorPlatform(fares.getJSONObject(i));
                    this.fares.add(fare);
                }
            }
            // The leg's gate flag is copied to both end stops here; when usedStops is present, the
            // flags of its first and last entries override these copies further down.
            if (object.has("hasGate")) {
                this.hasGate = object.getBoolean("hasGate");
                if (this.departureStop != null) {
                    this.departureStop.setHasGate(hasGate);
                }
                if (this.arrivalStop != null) {
                    this.arrivalStop.setHasGate(hasGate);
                }
            }
            if (object.has("hasInspection")) {
                this.hasInspection = object.getBoolean("hasInspection");
            }
            if (object.has("hasValidation")) {
                this.hasValidation = object.getBoolean("hasValidation");
            }
            if (object.has("stopTimesTripId")) {
                this.stopTimesTripId = object.getInt("stopTimesTripId");
            }
            // An entry is kept only if it has both stop_lat and stop_lon, so usedStops can end up
            // shorter than the JSON array. The coordinates are strings parsed with
            // Double.parseDouble; a non-numeric value throws NumberFormatException, which the
            // JSONException catch does not handle.
            if (object.has("usedStops")) {
                JSONArray usedStops = object.getJSONArray("usedStops");
                for (int i = 0; i < usedStops.length(); i++) {
                    final JSONObject stopObj = usedStops.getJSONObject(i);
                    String lat;
                    String lng;
                    if (stopObj.has("stop_lat") && (lat = stopObj.getString("stop_lat")) != null && stopObj.has("stop_lon") && (lng = stopObj.getString("stop_lon")) != null) {
                        // zone_id is used only when the value is an Integer and falls back to -1
                        // otherwise; agency_id falls back to -1 only when the key is absent.
                        int zoneId = (stopObj.has("zone_id") && stopObj.get("zone_id") instanceof Integer) ? stopObj.getInt("zone_id") : -1;
                        int agencyId = stopObj.has("agency_id") ? stopObj.getInt("agency_id") : -1;
                        // A stop counts as gated only when hasGate is present and true.
                        boolean hasGate = (stopObj.has("hasGate") && stopObj.getBoolean("hasGate")) ? true : false;

                        // Warnings for this stop are parsed into a fresh list, and the new
                        // RouteStop_DTO keeps that list.
                        final List<Notification_WS_DTO> warnings = new ArrayList<>();
                        if (stopObj.has("warnings") && stopObj.get("warnings") instanceof JSONArray) {
                            JSONArray alerts = stopObj.getJSONArray("warnings");
                            for (int j = 0; j < alerts.length(); j++) {
                                final int finalJ = j;
                                warnings.add(new Notification_WS_DTO() {
                                    {
                                        this.fromBelnolorPlatform(alerts.getJSONObject(finalJ));
                                    }
                                });
                            }
                        }

                        // An end stop gets its identifier from the used stop whose stop_name
                        // equals its name exactly. stop_id is turned into a string whether the
                        // JSON holds a number or text (1234 becomes "1234"), so identifiers
                        // compare as strings everywhere. departureStop and arrivalStop must
                        // already be set, because getName is called on them.
                        if (stopObj.getString("stop_name").equals(this.departureStop.getName())){
                            this.departureStop.setIdentifier(stopObj.get("stop_id") instanceof Integer ? String.valueOf(stopObj.getInt("stop_id")) : stopObj.getString("stop_id"));
                        }

                        if (stopObj.getString("stop_name").equals(this.arrivalStop.getName())){
                            this.arrivalStop.setIdentifier(stopObj.get("stop_id") instanceof Integer ? String.valueOf(stopObj.getInt("stop_id")) : stopObj.getString("stop_id"));
                        }

                        // The identifier uses the same number-or-string handling as the end stops,
                        // so stopsTimes keys match the identifiers of those stops.
                        RouteStop_DTO stop = new RouteStop_DTO(stopObj.get("stop_id") instanceof Integer ? String.valueOf(stopObj.getInt("stop_id")) : stopObj.getString("stop_id"), stopObj.getString("stop_name"), new PickLatLng(Double.parseDouble(lat), Double.parseDouble(lng)), zoneId, agencyId, hasGate, warnings);
                        this.usedStops.add(stop);
                        // Each departure time is stored twice: by identifier in stopsTimes and by
                        // position in stopsTimestamps. A repeated identifier overwrites the map
                        // entry but appends to the list, so the two can differ in size.
                        if (stopObj.has("departure_time")) {
                            RouteDate_DTO timeDep = new RouteDate_DTO() {
                                {
                                    this.fromBelnolorPlatform(stopObj.getJSONObject("departure_time"));
                                }
                            };
                            stopsTimes.put(String.valueOf(stop.getIdentifier()), timeDep);
                            stopsTimestamps.add(timeDep);
                        }
                    }
                }
                // numStops is replaced by the number of accepted stops, overriding any numStops
                // key read earlier; for example, JSON numStops 5 with 7 usable entries gives 7.
                if (this.usedStops.size() > 0){
                    // the gate flags of the first and last used stops apply to departure and arrival
                    numStops = this.usedStops.size();
                    this.departureStop.setHasGate(this.usedStops.get(0).isHasGate());
                    this.arrivalStop.setHasGate(this.usedStops.get(this.usedStops.size()-1).isHasGate());
                }
            }
            // Read only as a flag; getBelnolorWsJSON's isLongCourse depends on schedule, not on
            // this field.
            if (object.has("isLongRoute")) {
                this.isLongRoute = object.getBoolean("isLongRoute");
            }
            if (object.has("schedule")) {
                this.schedule = new Schedule_DTO();
                this.schedule.fromBelnolorPlatform(object.getJSONObject("schedule"));
            }
            if (object.has("busNumber")) {
                this.busNumber = object.getInt("busNumber");
            }
            if (object.has("hasReturn")) {
                this.hasReturn = object.getBoolean("hasReturn");
            }
            // Parsed only when the value is an array; new options are appended after any the list
            // already holds.
            if (object.has("fareOptions") && object.get("fareOptions") instanceof JSONArray) {
                JSONArray fareOptions = object.getJSONArray("fareOptions");
                for (int k = 0; k < fareOptions.length(); k++) {
                    final int finalK = k;
                    this.fareOptions.add(new FareOptions_DTO() {{
                        this.fromBelnolorPlatform(fareOptions.getJSONObject(finalK));
                    }});
                }
            }
            // Leg warnings are appended to the existing list, one Notification_WS_DTO per array
            // entry.
            if (object.has("warnings") && object.get("warnings") instanceof JSONArray) {
                JSONArray alerts = object.getJSONArray("warnings");
                for (int k = 0; k < alerts.length(); k++) {
                    final int finalK = k;
                    this.warnings.add(new Notification_WS_DTO() {{
                        this.fromBelnolorPlatform(alerts.getJSONObject(finalK));
                    }});
                }
            }
            // vehiclePosition takes precedence; vehicleLocation is read only when vehiclePosition
            // is absent.
            if (object.has("vehiclePosition")){
                JSONObject vPos = object.getJSONObject("vehiclePosition");
                double lat = vPos.getDouble("lat");
                double lon = vPos.getDouble("lng");
                this.vehiclePosition = new PickLatLng(lat,lon);
            }else if (object.has("vehicleLocation")){
                JSONObject vPos = object.getJSONObject("vehicleLocation");
                double lat = vPos.getDouble("lat");
                double lon = vPos.getDouble("lng");
                this.vehiclePosition = new PickLatLng(lat,lon);
            }
            // Each polyline object carries its encoded path under "points".
            if (object.has("completePolyline")){
                JSONObject polylineObj = object.getJSONObject("completePolyline");
                this.completePolyline = new Polyline(polylineObj.getString("points"));
            }
            if (object.has("polyline")){
                JSONObject polylineObj = object.getJSONObject("polyline");
                this.polyline = new Polyline(polylineObj.getString("points"));
            }
            // Each array entry is parsed into one RouteDate_DTO through an initializer block, like
            // the times above.
            if (object.has("nextTrips")){
                JSONArray nextDepArr = object.getJSONArray("nextTrips");
                for (int j = 0;j<nextDepArr.length();j++){
                    final int finalJ = j;
                    this.nextTrips.add(new RouteDate_DTO(){{
                        this.fromBelnolorPlatform(nextDepArr.getJSONObject(finalJ));
                    }});
                }
            }
        } catch (JSONException e) {
            // The trace is printed and the method returns normally, so callers cannot tell a
            // partial parse from a full one.
            e.printStackTrace();
        }
    }

    /**
     * Reads the form produced by encode, so key names must match those written there. Unlike
     * fromBelnolorPlatform, it does not recount numStops or copy gate flags onto the stops, and it
     * accepts any numeric headway.
     */
    @Override
    public void decode(final JSONObject object) {
        try {
            if (object.has("departureStop")) {
                JSONObject departureStop = object.getJSONObject("departureStop");
                this.departureStop = new RouteStop_DTO();
                this.departureStop.decode(departureStop);
            }
            if (object.has("arrivalStop")) {
                JSONObject arrivalStop = object.getJSONObject("arrivalStop");
                this.arrivalStop = new RouteStop_DTO();
                this.arrivalStop.decode(arrivalStop);
            }
            if (object.has("departureTime")) {
                // Same initializer pattern as fromBelnolorPlatform, but it calls decode to read
                // the form that encode wrote.
                this.departureTime = new RouteDate_DTO() {{
                        this.decode(object.getJSONObject("departureTime"));
                    }};
                }
            if (object.has("arrivalTime")) {
                this.arrivalTime = new RouteDate_DTO() {{
                        this.decode(object.getJSONObject("arrivalTime"));
                }};
            }
            if (object.has("headsign")) {
                this.headsign = object.getString("headsign");
            }
            // encode writes headway as a double, so any numeric value is taken here.
            if (object.has("headway")) {
                this.headway = object.getDouble("headway");
            }
            if (object.has("numStops")) {
                this.numStops = object.getInt("numStops");
            }
            if (object.has("line")) {
                JSONObject transport = object.getJSONObject("line");
                this.line = new RouteLine_DTO();
                this.line.decode(transport);
            }
            // As in fromBelnolorPlatform, a new list replaces any fares already held; encode omits
            // the key for an empty list, so that case leaves fares untouched.
            if (object.has("fare")) {
                this.fares = new ArrayList<>();
                JSONArray fares = object.getJSONArray("fare");
                for (int i = 0; i < fares.length(); i++) {
                    Fare_DTO fare = new Fare_DTO();
                    fare.decode(fares.getJSONObject(i));
                    this.fares.add(fare);
                }
            }
            if (object.has("hasGate")) {
                this.hasGate = object.getBoolean("hasGate");
            }
            if (object.has("hasInspection")) {
                this.hasInspection = object.getBoolean("hasInspection");
            }
            if (object.has("hasValidation")) {
                this.hasValidation = object.getBoolean("hasValidation");
            }
            if (object.has("stopTimesTripId")) {
                this.stopTimesTripId = object.getInt("stopTimesTripId");
            }
            // Entries without a location key are skipped. Each kept stop is rebuilt with
            // RouteStop_DTO.decode rather than from stop_lat and stop_lon.
            if (object.has("usedStops")) {
                JSONArray usedStops = object.getJSONArray("usedStops");
                for (int i = 0; i < usedStops.length(); i++) {
                    final JSONObject stopObj = usedStops.getJSONObject(i);
                    if (stopObj.has("location")){
                        RouteStop_DTO stop = new RouteStop_DTO();
                        stop.decode(stopObj);
                        this.usedStops.add(stop);
                        if (stopObj.has("departure_time")) {
                            RouteDate_DTO timeDep = new RouteDate_DTO() {
                                {
                                    this.decode(stopObj.getJSONObject("departure_time"));
                                }
                            };
                            // The key String.valueOf(identifier) is what encode looks up, so a
                            // stop keeps its departure time across an encode/decode round trip.
                            stopsTimes.put(String.valueOf(stop.getIdentifier()), timeDep);
                            stopsTimestamps.add(timeDep);
                        }
                    }
                }
            }
            if (object.has("isLongRoute")) {
                this.isLongRoute = object.getBoolean("isLongRoute");
            }
            if (object.has("schedule")) {
                // The schedule is built and decoded in one initializer block, so the field holds
                // an anonymous Schedule_DTO subclass.
                this.schedule = new Schedule_DTO() {{this.decode(object.getJSONObject("schedule"));}};
            }
            if (object.has("busNumber")) {
                this.busNumber = object.getInt("busNumber");
            }
            if (object.has("hasReturn")) {
                this.hasReturn = object.getBoolean("hasReturn");
            }
            if (object.has("fareOptions") && object.get("fareOptions") instanceof JSONArray) {
                JSONArray fareOptions = object.getJSONArray("fareOptions");
                for (int k = 0; k < fareOptions.length(); k++) {
                    final int finalK = k;
                    this.fareOptions.add(new FareOptions_DTO() {{
                        this.fromBelnolorPlatform(fareOptions.getJSONObject(finalK));
                    }});
                }
            }
            if (object.has("warnings") && object.get("warnings") instanceof JSONArray) {
                JSONArray alerts = object.getJSONArray("warnings");
                for (int k = 0; k < alerts.length(); k++) {
                    final int finalK = k;
                    this.warnings.add(new Notification_WS_DTO() {{
                        this.decode(alerts.getJSONObject(finalK));
                    }});
                }
            }
            // Only the vehiclePosition key is read here, which is the key encode writes.
            if (object.has("vehiclePosition")){
                JSONObject vPos = object.getJSONObject("vehiclePosition");
                double lat = vPos.getDouble("lat");
                double lon = vPos.getDouble("lng");
                this.vehiclePosition = new PickLatLng(lat,lon);
            }
            if (object.has("completePolyline")){
                JSONObject polylineObj = object.getJSONObject("completePolyline");
                this.completePolyline = new Polyline(polylineObj.getString("points"));
            }
            if (object.has("polyline")){
                JSONObject polylineObj = object.getJSONObject("polyline");
                this.polyline = new Polyline(polylineObj.getString("points"));
            }
            // nextTrips entries are appended, so decoding into a used instance keeps earlier
            // trips.
            if (object.has("nextTrips")){
                JSONArray nextDepArr = object.getJSONArray("nextTrips");
                for (int j = 0;j<nextDepArr.length();j++){
                    final int finalJ = j;
                    this.nextTrips.add(new RouteDate_DTO(){{
                        this.decode(nextDepArr.getJSONObject(finalJ));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes into the caller's object with the keys decode reads. Null references and -1 sentinels
     * leave their key out, while hasGate, hasInspection, hasValidation, isLongRoute and hasReturn
     * are always written. Nested DTOs are written through their getJSONObject.
     */
    @Override
    public void encode(JSONObject inputObj) {
        try {
            if (departureStop != null){
                inputObj.put("departureStop", this.departureStop.getJSONObject());
            }
            if (arrivalStop != null){
                inputObj.put("arrivalStop", this.arrivalStop.getJSONObject());
            }
            if (arrivalTime != null){
                inputObj.put("arrivalTime", this.arrivalTime.getJSONObject());
            }
            if (departureTime != null){
                inputObj.put("departureTime", this.departureTime.getJSONObject());
            }
            if (headsign != null){
                inputObj.put("headsign", this.headsign);
            }
            if (headway != -1){
                inputObj.put("headway", this.headway);
            }
            if (numStops != -1){
                inputObj.put("numStops", this.numStops);
            }
            if (line != null){
                inputObj.put("line", this.line.getJSONObject());
            }
            if (stopTimesTripId != -1){
                inputObj.put("stopTimesTripId", this.stopTimesTripId);
            }
            // stopsTimestamps is not written on its own; each used stop carries its
            // departure_time, looked up by identifier in stopsTimes. decode rebuilds both
            // collections from these embedded times, so after a round trip the list holds only
            // times whose identifier was a map key, in usedStops order.
            if (usedStops != null){
                JSONArray usedStopsArr = new JSONArray();
                for (RouteStop_DTO stop : usedStops){
                    JSONObject obj = stop.getJSONObject();
                    if (stopsTimes.containsKey(stop.getIdentifier())) {
                        obj.put("departure_time", (stopsTimes.get(stop.getIdentifier())).getJSONObject());
                    }
                    usedStopsArr.put(obj);
                }
                inputObj.put("usedStops", usedStopsArr);
            }
            // An empty fare list writes no key at all, unlike usedStops, which is written as an
            // empty array.
            if (fares!=null && fares.size()>0){
                JSONArray faresArr = new JSONArray();
                for (Fare_DTO fare : fares){
                    faresArr.put(fare.getJSONObject());
                }
                inputObj.put("fare", faresArr);
            }
            inputObj.put("hasGate", this.hasGate);
            inputObj.put("hasInspection", this.hasInspection);
            inputObj.put("hasValidation", this.hasValidation);
            inputObj.put("isLongRoute", this.isLongRoute);
            if (schedule != null){
                inputObj.put("schedule",this.schedule.getJSONObject());
            }
            if (busNumber != -1){
                inputObj.put("busNumber",this.busNumber);
            }
            inputObj.put("hasReturn",this.hasReturn);

            if (fareOptions != null){
                JSONArray fareOptionsArr = new JSONArray();
                for (FareOptions_DTO fOpt : fareOptions){
                    fareOptionsArr.put(fOpt.getJSONObject());
                }
                inputObj.put("fareOptions",fareOptionsArr);
            }
            if (warnings != null){
                JSONArray warningsArr = new JSONArray();
                for (RealtimeWarning_DTO banner : warnings){
                    warningsArr.put(banner.getJSONObject());
                }
                inputObj.put("warnings",warningsArr);
            }
            // Written as an object with lat and lng, the shape both parsers read.
            if (vehiclePosition != null){
                JSONObject vPosObj = new JSONObject();
                vPosObj.put("lat",this.vehiclePosition.getLatitude());
                vPosObj.put("lng",this.vehiclePosition.getLongitude());
                inputObj.put("vehiclePosition", vPosObj);
            }
            // The anonymous JSONObject fills itself in its initializer, giving {"points": encoded
            // text}.
            if (completePolyline != null){
                inputObj.put("completePolyline", new JSONObject() {{
                    this.put("points", completePolyline.getEncodedText());
                }});
            }
            if (polyline != null){
                inputObj.put("polyline", new JSONObject() {{
                    this.put("points", polyline.getEncodedText());
                }});
            }
            if (nextTrips != null){
                JSONArray nextTripsArr = new JSONArray();
                for (RouteDate_DTO nT : nextTrips){
                    nextTripsArr.put(nT.getJSONObject());
                }
                inputObj.put("nextTrips",nextTripsArr);
            }

        } catch (JSONException e) {
            // On JSONException the keys already put stay in the caller's object.
            e.printStackTrace();
        }
    }

    /**
     * Builds a small body with the departure time, the schedule id and the value of each fare.
     * departureTime, schedule and fares must all be non-null. It returns null only when a
     * JSONException is raised.
     */
    public JSONObject getBelnolorRoundTripWsJSON(){
        JSONObject out = new JSONObject();
        try {
            // Integer division by 1000 truncates the getTime value; for example, 90500 becomes 90.
            out.put("departure_time",this.departureTime.getDateWithTz().getTime()/1000);
            out.put("schedule_id",this.schedule.getId());
            JSONArray fares = new JSONArray();
            for (Fare_DTO fare : this.fares){
                fares.put(fare.getValue());
            }
            out.put("fares",fares);
            return out;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the web-service description of the leg: end stops by coordinates and name, line and
     * route fields, details of the first agency, from and to identifiers, fares, used stops with
     * their departure times, and isLongCourse. line must be non-null and must have at least one
     * agency. A JSONException is caught, and the partly filled object is still returned.
     */
    public JSONObject getBelnolorWsJSON(){
        JSONObject out = new JSONObject();
        try {
            JSONObject departureWsObj = new JSONObject();
            // Both end-stop objects are always added, and an empty object stands in for a null
            // stop.
            if (departureStop != null){
                departureWsObj.put("stop_lat", this.departureStop.getLocation().getLatitude());
                departureWsObj.put("stop_lon", this.departureStop.getLocation().getLongitude());
                departureWsObj.put("name", this.departureStop.getName());
            }
            JSONObject arrivalWsObj = new JSONObject();
            if (arrivalStop != null){
                arrivalWsObj.put("stop_lat",this.arrivalStop.getLocation().getLatitude());
                arrivalWsObj.put("stop_lon",this.arrivalStop.getLocation().getLongitude());
                arrivalWsObj.put("name", this.arrivalStop.getName());
            }

            out.put("departureStop", departureWsObj);
            out.put("arrivalStop", arrivalWsObj);
            out.put("routeName", this.line.getName());
            out.put("headsign", this.headsign);
            out.put("numStops", this.numStops);
            if (this.line.getShortName() != null){
                out.put("routeShortName", this.line.getShortName());
            }
            // Only the low 24 bits are kept, formatted as six upper-case hex digits after "#"; for
            // example, 0xFF1A2B3C becomes "#1A2B3C" because the alpha byte is dropped.
            out.put("color", String.format("#%06X", (0xFFFFFF & this.line.getColor())));
            if (this.stopTimesTripId != -1) {
                out.put("stopTimesTripId", this.stopTimesTripId);
            }
            // An empty identifier counts as absent, so "from" is written only for a non-empty
            // identifier of the first used stop.
            String depId = "";
            if (this.usedStops.size()>0){
                depId = this.usedStops.get(0).getIdentifier();
            }
            if (!depId.equals("")){
                out.put("from", depId);
            }
            // Only the first agency of the line is used, and -1 means no agency id.
            int agencyId = this.line.getAgencies().get(0).getId();
            if (agencyId!=-1) {
                out.put("agencyId", agencyId);
            }
            String agencyName = this.line.getAgencies().get(0).getName();
            if (agencyName!= null){
                out.put("agencyName", agencyName);
            }
            // The customer-support URL is preferred over the agency's own URL; when neither
            // exists, no agencyUrl key is written.
            String agencyUrl = null;
            if (this.line.getAgencies().get(0).getCustomerSupport()!=null && this.line.getAgencies().get(0).getCustomerSupport().getUrl() != null){
                agencyUrl = this.line.getAgencies().get(0).getCustomerSupport().getUrl();
            }else if (this.line.getAgencies().get(0).getUrl() != null){
                agencyUrl = this.line.getAgencies().get(0).getUrl().toString();
            }
            if (agencyUrl != null){
                out.put("agencyUrl",agencyUrl);
            }
            String destId = "";
            if (this.usedStops.size()>0){
                destId = this.usedStops.get(this.usedStops.size()-1).getIdentifier();
            }
            if (!destId.equals("")){
                out.put("to", destId);
            }
            int routeType = line.getType();
            if (routeType != -1) {
                out.put("routeType",routeType);
            }
            int routeId = line.getId();
            if (routeId != -1) {
                out.put("routeId",routeId);
            }
            // Non-empty bookingFares win over fares; each fare is written through its own
            // getBelnolorWsJSON.
            if (bookingFares!=null && bookingFares.size()>0){
                JSONArray fares = new JSONArray();
                for (Fare_DTO fare : bookingFares){
                    fares.put(fare.getBelnolorWsJSON());
                }
                out.put("fare", fares);
            }else if (fares!=null && fares.size()>0){
                JSONArray fares = new JSONArray();
                for (Fare_DTO fare : this.fares){
                    fares.put(fare.getBelnolorWsJSON());
                }
                out.put("fare", fares);
            }

            if (usedStops != null && usedStops.size()>0){
                JSONArray usedStopsArray =  new JSONArray();
                for (int i = 0; i<usedStops.size();i++){
                    RouteStop_DTO stop = usedStops.get(i);
                    // Pairs stops and timestamps by index when every stop has one; otherwise the
                    // time is looked up by stop identifier, and a stop without one gets none.
                    RouteDate_DTO dep_dt = stopsTimestamps.size() == usedStops.size() ? stopsTimestamps.get(i) : stopsTimes.get(String.valueOf(stop.getIdentifier()));
                    JSONObject obj = stop.getBelnolorWsJSON();
                    if (dep_dt != null) {
                        obj.put("departure_time", dep_dt.getBelnolorWsJSON());
                    }
                    usedStopsArray.put(obj);
                }
                out.put("usedStops",usedStopsArray);
            }
            // true whenever a schedule is present, independent of the isLongRoute flag.
            out.put("isLongCourse", this.schedule != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Falls back to BUS when the line, its vehicle or the vehicle type is missing.
     */
    public RouteVehicle_DTO.VehicleType getVehicleType(){
        if (this.line!=null && this.line.getVehicle()!=null && this.line.getVehicle().getType() != null){
            return this.line.getVehicle().getType();
        }
        return RouteVehicle_DTO.VehicleType.BUS;
    }

    public RouteStop_DTO getArrivalStop() {
        return arrivalStop;
    }

    public void setArrivalStop(RouteStop_DTO arrivalStop) {
        this.arrivalStop = arrivalStop;
    }

    public RouteStop_DTO getDepartureStop() {
        return departureStop;
    }

    public int getStopTimesTripId() {
        return stopTimesTripId;
    }

    public void setStopTimesTripId(int stopTimesTripId) {
        this.stopTimesTripId = stopTimesTripId;
    }

    public void setDepartureStop(RouteStop_DTO departureStop) {
        this.departureStop = departureStop;
    }

    public RouteDate_DTO getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(RouteDate_DTO arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public String getHeadsign() {
        return headsign;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public double getHeadway() {
        return headway;
    }

    public void setHeadway(double headway) {
        this.headway = headway;
    }

    public int getNumStops() {
        return numStops;
    }

    public void setNumStops(int numStops) {
        this.numStops = numStops;
    }

    public RouteLine_DTO getLine() {
        return line;
    }

    public void setLine(RouteLine_DTO line) {
        this.line = line;
    }

    public List<RouteDate_DTO> getStopsTimestamps() {
        return stopsTimestamps;
    }

    public void setStopsTimestamps(List<RouteDate_DTO> stopsTimestamps) {
        this.stopsTimestamps = stopsTimestamps;
    }

    public boolean isLongRoute() {
        return isLongRoute;
    }

    public void setLongRoute(boolean longRoute) {
        isLongRoute = longRoute;
    }

    public Schedule_DTO getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule_DTO schedule) {
        this.schedule = schedule;
    }

    public boolean isHasGate() {
        return hasGate;
    }

    public void setHasGate(boolean hasGate) {
        this.hasGate = hasGate;
    }

    public boolean isHasInspection() {
        return hasInspection;
    }

    public void setHasInspection(boolean hasInspection) {
        this.hasInspection = hasInspection;
    }

    public boolean isHasValidation() {
        return hasValidation;
    }

    public void setHasValidation(boolean hasValidation) {
        this.hasValidation = hasValidation;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public boolean isHasReturn() {
        return hasReturn;
    }

    public void setHasReturn(boolean hasReturn) {
        this.hasReturn = hasReturn;
    }

    public List<FareOptions_DTO> getFareOptions() {
        return fareOptions;
    }

    public void setFareOptions(List<FareOptions_DTO> fareOptions) {
        this.fareOptions = fareOptions;
    }

    public List<Notification_WS_DTO> getWarnings() {
        return warnings;
    }

    public List<Notification_WS_DTO> getAllWarnings() {
        // A new list is built on each call, leg warnings first and then each stop's warnings in
        // usedStops order. Each stop's getWarnings must be non-null, since addAll fails on null.
        List<Notification_WS_DTO> wl = new ArrayList<>(warnings);
        List<Notification_WS_DTO> out = new ArrayList<>();
        for (RouteStop_DTO stop : usedStops){
            wl.addAll(stop.getWarnings());
        }

        // Duplicates are removed with contains, which uses equals, and the first occurrence is
        // kept; the merge is quadratic in the number of warnings.
        for (Notification_WS_DTO warning : wl) {
            if (!out.contains(warning)) {
                out.add(warning);
            }
        }
        return out;
    }

    /**
     * Stops at the first unread warning of the merged list.
     */
    public boolean hasUnreadWarnings(){
        for (Notification_WS_DTO warning : getAllWarnings()){
            if (!warning.isRead()){
                return true;
            }
        }
        return false;
    }

    /**
     * Counts unread warnings after duplicates are removed, so a warning attached to two stops
     * counts once.
     */
    public int getUnreadWarningsNumber(){
        int out = 0;
        for (Notification_WS_DTO warning : getAllWarnings()){
            if (!warning.isRead()){
                out++;
            }
        }
        return out;
    }

    public void setWarnings(List<Notification_WS_DTO> warnings) {
        this.warnings = warnings;
    }

    public PickLatLng getVehiclePosition() {
        return vehiclePosition;
    }

    public void setVehiclePosition(PickLatLng vehiclePosition) {
        this.vehiclePosition = vehiclePosition;
    }

    /**
     * When fareOptions is non-empty and selectedFareOption is above 0, the chosen option's total
     * price is used. If that total is -1, its unit price is multiplied by the number of fares,
     * e.g. 2.5 with 3 fares gives 7.5. Otherwise, including when index 0 is selected, the fare
     * values are summed, giving 0 for no fares. An index past the end of fareOptions throws
     * IndexOutOfBoundsException.
     */
    public double getTotalPrice()
    {
        if(!fareOptions.isEmpty() && selectedFareOption>0)
        {
           if(fareOptions.get(selectedFareOption).getTotalPrice()!=-1)
           {
               return fareOptions.get(selectedFareOption).getTotalPrice();
           }
           else
           {
               return fareOptions.get(selectedFareOption).getPrice()*(fares == null ? 0 : fares.size());
           }
        }
        else
        {
            double price = 0;

            if (this.fares != null)
            {
                for (Fare_DTO f: this.fares)
                {
                    price+=f.getValue();
                }
            }

            return price;
        }

    }

    public int getSelectedFareOption() {
        return selectedFareOption;
    }

    public void setSelectedFareOption(int selectedFareOption) {
        this.selectedFareOption = selectedFareOption;
    }

    /**
     * Sums the fare values, e.g. 1.2 and 0.8 give 2.0, and returns -1 rather than 0 when there are
     * no fares.
     */
    public double getTotalFarePrice()
    {
        if(fares!=null && fares.size()>0){
            double total = 0.0;
            for(Fare_DTO fare: fares){
                total+=fare.getValue();
            }
            return total;
        }
        return -1;
    }

    /**
     * For each stop with alerts, the first used stop with the same name, identifier and agency id
     * takes that stop's warnings list, as the same list rather than a copy. Stops with no match
     * are ignored. Used stops need non-null names and identifiers for equals to be called on them.
     */
    public void assignUsedStopsAlerts(List<RouteStop_DTO> stopsWithAlerts){
        for (int i =0;i<stopsWithAlerts.size();i++){
            RouteStop_DTO stopWithAlert = stopsWithAlerts.get(i);
            for (int j = 0;j<this.usedStops.size();j++){
                RouteStop_DTO localStop = this.usedStops.get(j);
                if (localStop.getName().equals(stopWithAlert.getName()) && localStop.getIdentifier().equals(stopWithAlert.getIdentifier()) && localStop.getAgencyId() == stopWithAlert.getAgencyId()){
                    localStop.setWarnings(stopWithAlert.getWarnings());
                    break;
                }
            }
        }
    }

    public Polyline getCompletePolyline() {
        return completePolyline;
    }

    public void setCompletePolyline(Polyline completePolyline) {
        this.completePolyline = completePolyline;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public List<RouteDate_DTO> getNextTrips() {
        return nextTrips;
    }

    public void setNextTrips(List<RouteDate_DTO> nextTrips) {
        this.nextTrips = nextTrips;
    }

    //<editor-fold desc="Parcelable">
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. bookingFares and
        // selectedFareOption are not written, so they come back at their defaults.
        dest.writeParcelable(this.arrivalStop, flags);
        dest.writeParcelable(this.departureStop, flags);
        dest.writeParcelable(this.arrivalTime, flags);
        dest.writeParcelable(this.departureTime, flags);
        dest.writeString(this.headsign);
        dest.writeDouble(this.headway);
        dest.writeInt(this.numStops);
        dest.writeParcelable(this.line, flags);
        dest.writeTypedList(this.fares);
        dest.writeByte(this.hasGate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasInspection ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasValidation ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.usedStops);
        // The map goes out as its size followed by key/value pairs, which is the shape the
        // constructor's loop reads back.
        if (this.stopsTimes != null) {
            dest.writeInt(this.stopsTimes.size());
            for (Map.Entry<String, RouteDate_DTO> entry : this.stopsTimes.entrySet()) {
                dest.writeValue(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
        dest.writeTypedList(this.stopsTimestamps);
        dest.writeInt(this.stopTimesTripId);
        dest.writeByte(this.isLongRoute ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.schedule,flags);
        dest.writeInt(this.busNumber);
        dest.writeByte(this.hasReturn ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.fareOptions);
        dest.writeTypedList(this.warnings);
        dest.writeParcelable(this.vehiclePosition,flags);
        dest.writeParcelable(this.completePolyline,flags);
        dest.writeParcelable(this.polyline,flags);
        dest.writeTypedList(this.nextTrips);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    //</editor-fold>

    public enum TravelMode { WALKING, DRIVING, TRANSIT };

    //<editor-fold desc="Equals && Hashcode">
    @Override
    public boolean equals(Object o) {
        // Compares the end stops, headsign, line, used stops and the scalar flags. Times, fares,
        // headway, schedule, warnings, polylines and vehicle position are ignored, so legs that
        // differ only in those fields are equal.
        if (this == o) return true;
        if (!(o instanceof RouteTransitDetails_DTO)) return false;
        RouteTransitDetails_DTO that = (RouteTransitDetails_DTO) o;
        return numStops == that.numStops &&
                hasGate == that.hasGate &&
                hasInspection == that.hasInspection &&
                hasValidation == that.hasValidation &&
                stopTimesTripId == that.stopTimesTripId &&
                isLongRoute == that.isLongRoute &&
                busNumber == that.busNumber &&
                hasReturn == that.hasReturn &&
                Objects.equals(arrivalStop, that.arrivalStop) &&
                Objects.equals(departureStop, that.departureStop) &&
                Objects.equals(headsign, that.headsign) &&
                Objects.equals(line, that.line) &&
                Objects.equals(usedStops, that.usedStops);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal objects get equal hash codes.
        return Objects.hash(arrivalStop, departureStop, headsign, numStops, line, hasGate, hasInspection, hasValidation, usedStops, stopTimesTripId, isLongRoute, busNumber, hasReturn);
    }
    //</editor-fold>
}

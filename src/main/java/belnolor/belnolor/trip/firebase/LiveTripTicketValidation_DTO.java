package belnolor.belnolor.trip.firebase;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

/**
 * Ticket validation entry of a live trip, converted to and from a Firebase map.
 */
public class LiveTripTicketValidation_DTO implements FirebaseObject {

    private RouteDate_DTO timestamp;
    private int stopId;
    private int routeId = -1; // Default -1, not encoded
    private int agencyId;
    private boolean forced;
    private boolean devEnvironment;

    public static String TIMESTAMP_KEY = "timestamp";
    public static String STOP_ID_KEY = "stopId";
    public static String ROUTE_ID_KEY = "routeId";
    public static String AGENCY_ID_KEY = "agencyId";
    public static String FORCED_KEY = "forced";
    public static String DEV_ENVIRONMENT_KEY = "devEnvironment";

    /**
     * -1 marks stopId, routeId and agencyId as unset.
     */
    public LiveTripTicketValidation_DTO() {
        stopId = -1;
        routeId = -1;
        agencyId = -1;
        forced = false;
        devEnvironment = false;
    }

    /**
     *
     * @param timestamp date of the validation
     * @param stopId Id of the stop of the validation, -1 leaves it out of the encoded map
     * @param agencyId Id of the agency of the validation, -1 leaves it out of the encoded map
     * @param forced If the ticket validation was forced by the user
     * @param devEnvironment If the validation belongs to the development environment
     */
    public LiveTripTicketValidation_DTO(RouteDate_DTO timestamp, int stopId, int agencyId, boolean forced,
                                        boolean devEnvironment) {
        // routeId keeps its field default of -1 because this constructor takes no routeId.
        this.timestamp = timestamp;
        this.stopId = stopId;
        this.agencyId = agencyId;
        this.forced = forced;
        this.devEnvironment = devEnvironment;
    }

    /**
     * stopId and agencyId are written only when they are not -1. forced and devEnvironment are
     * always written, and routeId is never written.
     */
    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        if (timestamp != null && timestamp.getDate() != null) {
            map.put(TIMESTAMP_KEY, timestamp.getFirebaseObj());
        }

        if (stopId != -1) {
            map.put(STOP_ID_KEY, stopId);
        }

        if (agencyId != -1) {
            map.put(AGENCY_ID_KEY, agencyId);
        }

        map.put(FORCED_KEY, forced);

        map.put(DEV_ENVIRONMENT_KEY, devEnvironment);

        return map;
    }

    /**
     * forced and devEnvironment must both be present, because unboxing a missing value throws
     * NullPointerException. A missing stopId or agencyId is read as -1. The timestamp is replaced
     * only when its key exists, and
     * routeId is left as it was.
     */
    @Override
    public void decode(Map<String, Object> encodedFirebaseObject) {
        if (encodedFirebaseObject.containsKey(TIMESTAMP_KEY)) {
            HashMap timeObj = (HashMap) encodedFirebaseObject.get(TIMESTAMP_KEY);
            // decodeFromFirebase fills the object during construction. The stored value must be a
            // HashMap or the cast throws.
            timestamp = new RouteDate_DTO() {
                {
                    decodeFromFirebase(timeObj);
                }
            };
        }

        stopId = encodedFirebaseObject.containsKey(STOP_ID_KEY)
                ? ((Number) encodedFirebaseObject.get(STOP_ID_KEY)).intValue() : -1;

        agencyId = encodedFirebaseObject.containsKey(AGENCY_ID_KEY)
                ? ((Number) encodedFirebaseObject.get(AGENCY_ID_KEY)).intValue() : -1;

        forced = ((Boolean) encodedFirebaseObject.get(FORCED_KEY));

        devEnvironment = ((Boolean) encodedFirebaseObject.get(DEV_ENVIRONMENT_KEY));
    }




    /** Getters and setters **/

    public HashMap<String, Object> getTimestamp() {
        // Returns the map form even without a date, although encode drops a timestamp that has no
        // date.
        if (timestamp != null) {
            return timestamp.getFirebaseObj();
        }

        return null;
    }

    public void setTimestamp(HashMap<String, Object> timestamp) {
        this.timestamp = new RouteDate_DTO() {
            {
                decodeFromFirebase(timestamp);
            }
        };
    }

    public void setTimestampRaw(RouteDate_DTO timestamp) { this.timestamp = timestamp; }

    public RouteDate_DTO getTimestampRaw() {
        return this.timestamp;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isDevEnvironment() {
        return devEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        this.devEnvironment = devEnvironment;
    }
}

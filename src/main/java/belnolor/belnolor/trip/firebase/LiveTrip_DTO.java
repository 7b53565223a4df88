/*
 * Holds the state of one live trip (start and end timestamps, user location, current leg, last
 * stop, status flags, version and environment flag) and converts it to and from a string-keyed
 * map. encode leaves out fields holding their "unset" values, and decode turns absent keys back
 * into those values. documentID travels outside the map and must be set on its own. The Context
 * constructor is the only one that derives devEnvironment from the build's production setting.
 */
package belnolor.belnolor.trip.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class LiveTrip_DTO implements FirebaseObject {

    /**
     * This value never enters or leaves the map, so after decode it must be set through the
     * constructor or setDocumentID.
     */
    private String documentID;
    private RouteDate_DTO startTimestamp;
    private String userLocation;
    /**
     * -1 means unset for both leg and stop. encode omits it and decode restores -1 when the value
     * is absent.
     */
    private int currentLeg;
    private int lastStop;
    private boolean leftStation;
    private RouteDate_DTO endTimestamp;
    private boolean tripCancelled;
    /**
     * Defaults to "v1.0.1". It must be non-null whenever encode runs.
     */
    private String version;

    private boolean devEnvironment;

    public static String START_KEY = "startTimestamp";
    public static String USER_LOCATION_KEY = "userLocation";
    public static String CURRENT_LEG_KEY = "currentLeg";
    public static String LAST_STOP_KEY = "lastStop";
    public static String LEFT_STATION_KEY = "leftStation";
    public static String END_KEY = "endTimestamp";
    public static String TRIP_CANCELLED_KEY = "tripCancelled";
    public static String VERSION_KEY = "version";
    public static String DEV_ENVIRONMENT_KEY = "devEnvironment";

    /**
     * Both timestamps stay null, so a fresh object encodes no timestamp keys.
     */
    public LiveTrip_DTO() {
        userLocation = "";
        currentLeg = -1;
        lastStop = -1;
        leftStation = false;
        tripCancelled = false;
        version = "v1.0.1";
        documentID = "";
        devEnvironment = false;
    }

    public LiveTrip_DTO(Context context) {
        userLocation = "";
        currentLeg = -1;
        lastStop = -1;
        leftStation = false;
        tripCancelled = false;
        version = "v1.0.1";
        documentID = "";
        // This is the inverse of the production check, so any non-production setup marks the trip
        // as development.
        devEnvironment = !WSConstants.getInstance().isProduction(context);
    }

    /**
     *
     * @param documentID The document ID of the trip
     * @param userLocation The user's location
     * @param currentLeg The current leg index, -1 leaves it out of the encoded map
     * @param lastStop The last stop, -1 leaves it out of the encoded map
     * @param tripCancelled Indicates if the trip has been cancelled
     * @param version The version of the trip
     */
    public LiveTrip_DTO(String documentID, RouteDate_DTO startTimestamp, String userLocation, int currentLeg,
                        int lastStop, boolean leftStation, RouteDate_DTO endTimestamp, boolean tripCancelled,
                        String version) {
        // This constructor takes no devEnvironment argument. It stays false unless
        // setDevEnvironment is called.
        devEnvironment = false;

        this.documentID = documentID;
        this.startTimestamp = startTimestamp;
        this.userLocation = userLocation;
        this.currentLeg = currentLeg;
        this.lastStop = lastStop;
        this.leftStation = leftStation;
        this.endTimestamp = endTimestamp;
        this.tripCancelled = tripCancelled;
        this.version = version;
    }

    /**
     * Note: {@code documentID} is not included here
     */
    @Override
    public Map<String, Object> encode() {
        // For example, a LiveTrip_DTO() with no changes encodes to exactly four keys: leftStation
        // false, tripCancelled false, version "v1.0.1" and devEnvironment false.
        Map<String, Object> map = new HashMap<>();

        // Both the object and its date must be non-null before the timestamp is written.
        if (startTimestamp != null && startTimestamp.getDate() != null) {
            map.put(START_KEY, startTimestamp.getFirebaseObj());
        }

        // version must be non-null here because equals is called on it. A null or empty
        // userLocation, or an empty version, leaves the key out of the map.
        if (userLocation != null && !userLocation.equals("")) {
            map.put(USER_LOCATION_KEY, userLocation);
        }

        // A leg of 0 is written, while -1 is omitted.
        if (currentLeg != -1) {
            map.put(CURRENT_LEG_KEY, currentLeg);
        }

        if (lastStop != -1) {
            map.put(LAST_STOP_KEY, lastStop);
        }

        // leftStation, tripCancelled and devEnvironment are written unconditionally, which is what
        // lets decode unbox them from a map this method produced.
        map.put(LEFT_STATION_KEY, leftStation);

        if (endTimestamp != null && endTimestamp.getDate() != null) {
            map.put(END_KEY, endTimestamp.getFirebaseObj());
        }

        map.put(TRIP_CANCELLED_KEY, tripCancelled);

        if (!version.equals("")) {
            map.put(VERSION_KEY, version);
        }

        map.put(DEV_ENVIRONMENT_KEY, devEnvironment);

        return map;
    }

    /**
     * The leftStation, tripCancelled and devEnvironment keys must be present, because a missing
     * one makes unboxing throw NullPointerException. A missing currentLeg or lastStop becomes -1.
     * A missing userLocation or version becomes null. The start and end timestamps are replaced only when
     * their keys exist, so earlier values stay otherwise. documentID is never touched.
     */
    @Override
    public void decode(Map<String, Object> encodedFirebaseObject) {
        if (encodedFirebaseObject.containsKey(START_KEY)) {
            // The cast requires a HashMap, and the anonymous subclass's initializer decodes it
            // into a new RouteDate_DTO.
            HashMap startTime = (HashMap) encodedFirebaseObject.get(START_KEY);
            startTimestamp = new RouteDate_DTO() {
                {
                    decodeFromFirebase(startTime);
                }
            };
        }

        userLocation = (String) encodedFirebaseObject.get(USER_LOCATION_KEY);

        // This checks get() for null rather than containsKey, so a key stored with a null value
        // also gives -1.
        currentLeg = encodedFirebaseObject.get(CURRENT_LEG_KEY) != null
                ? ((Number) encodedFirebaseObject.get(CURRENT_LEG_KEY)).intValue() : -1;

        lastStop = encodedFirebaseObject.get(LAST_STOP_KEY) != null
                ? ((Number) encodedFirebaseObject.get(LAST_STOP_KEY)).intValue() : -1;

        leftStation = ((Boolean) encodedFirebaseObject.get(LEFT_STATION_KEY));

        if (encodedFirebaseObject.containsKey(END_KEY)) {
            HashMap endTime = (HashMap) encodedFirebaseObject.get(END_KEY);
            endTimestamp = new RouteDate_DTO() {
                {
                    decodeFromFirebase(endTime);
                }
            };
        }

        tripCancelled = ((Boolean) encodedFirebaseObject.get(TRIP_CANCELLED_KEY));

        // A map without this key leaves version null. It must be given a non-null value before the
        // next encode.
        version = (String) encodedFirebaseObject.get(VERSION_KEY);

        devEnvironment = ((Boolean) encodedFirebaseObject.get(DEV_ENVIRONMENT_KEY));
    }




    /** Getters and setters **/

    public HashMap<String, Object> getStartTimestamp() {
        // Returns the map form of the start timestamp, or null when none is set.
        if (startTimestamp != null) {
            return startTimestamp.getFirebaseObj();
        }

        return null;
    }

    /**
     * Wraps the map in a new RouteDate_DTO, while the Raw setter stores the given object as it is.
     */
    public void setStartTimestamp(HashMap<String, Object> startTimestamp) {
        this.startTimestamp = new RouteDate_DTO() {
            {
                decodeFromFirebase(startTimestamp);
            }
        };
    }

    public void setStartTimestampRaw(RouteDate_DTO startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public RouteDate_DTO getStartTimestampRaw() {
        return this.startTimestamp;
    }

    public String getUserLocation() {
        return userLocation;
    }

    public void setUserLocation(String userLocation) {
        this.userLocation = userLocation;
    }

    public int getCurrentLeg() {
        return currentLeg;
    }

    public void setCurrentLeg(int currentLeg) {
        this.currentLeg = currentLeg;
    }

    public int getLastStop() {
        return lastStop;
    }

    public void setLastStop(int lastStop) {
        this.lastStop = lastStop;
    }

    public boolean isLeftStation() {
        return leftStation;
    }

    public void setLeftStation(boolean leftStation) {
        this.leftStation = leftStation;
    }

    /**
     * Returns the map form of the end timestamp, or null when none is set.
     */
    public HashMap<String, Object> getEndTimestamp() {
        if (endTimestamp != null) {
            return endTimestamp.getFirebaseObj();
        }

        return null;
    }

    /**
     * Decodes the map into a new RouteDate_DTO, which replaces any earlier end timestamp.
     */
    public void setEndTimestamp(HashMap<String, Object> endTimestamp) {
        this.endTimestamp = new RouteDate_DTO() {
            {
                decodeFromFirebase(endTimestamp);
            }
        };
    }

    public void setEndTimestampRaw(RouteDate_DTO endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public RouteDate_DTO getEndTimestampRaw() {
        return this.endTimestamp;
    }

    public boolean isTripCancelled() {
        return this.tripCancelled;
    }

    public void setTripCancelled(boolean tripCancelled) {
        this.tripCancelled = tripCancelled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public boolean isDevEnvironment() {
        return devEnvironment;
    }

    /**
     * This overrides whatever the constructors derived, and the value is written on every encode.
     */
    public void setDevEnvironment(boolean devEnvironment) {
        this.devEnvironment = devEnvironment;
    }
}

/*
 * Holds one gate-request record (a timestamp, a type string, a data string and a leg number) and
 * converts it to and from a string-keyed map through encode and decode. The nested Type enum
 * supplies lowercase strings for the type field, but the field itself is a plain String that this
 * class never checks against the enum.
 */
package belnolor.belnolor.trip.firebase;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class LiveTripOpenGateRequests_DTO implements FirebaseObject {

    public RouteDate_DTO timestamp;
    public String type;
    public String data;
    public int userOnLeg;

    public static String TIMESTAMP_KEY = "timestamp";
    public static String TYPE_KEY = "type";
    public static String DATA_KEY = "data";
    public static String USER_ON_LEG_KEY = "userOnLeg";

    /**
     * The timestamp stays null here, so encode leaves it out until one is set.
     */
    public LiveTripOpenGateRequests_DTO() {
        type = "";
        data = "";
        userOnLeg = 0;
    }

    public LiveTripOpenGateRequests_DTO(RouteDate_DTO timestamp, String type, String data, int userOnLeg) {
        this.timestamp = timestamp;
        this.type = type;
        this.data = data;
        this.userOnLeg = userOnLeg;
    }

    @Override
    public Map<String, Object> encode() {
        Map<String, Object> map = new HashMap<>();

        // The timestamp is written only when both the object and its date are non-null. Null type
        // or data is skipped. userOnLeg is always written, so a default 0 appears in the map.
        if (timestamp != null && timestamp.getDate() != null) {
            map.put(TIMESTAMP_KEY, timestamp.getFirebaseObj());
        }

        if (type != null) {
            map.put(TYPE_KEY, type);
        }

        if (data != null) {
            map.put(DATA_KEY, data);
        }

        map.put(USER_ON_LEG_KEY, userOnLeg);

        return map;
    }

    @Override
    public void decode(Map<String, Object> encodedFirebaseObject) {
        // The timestamp is replaced only when its key exists, so an earlier value survives a map
        // without it.
        if (encodedFirebaseObject.containsKey(TIMESTAMP_KEY)) {
            HashMap timeObj = (HashMap) encodedFirebaseObject.get(TIMESTAMP_KEY);
            // An anonymous subclass's initializer calls decodeFromFirebase on the map. A value
            // that is not a HashMap throws ClassCastException at the cast above.
            timestamp = new RouteDate_DTO() {
                {
                    decodeFromFirebase(timeObj);
                }
            };
        }

        // A missing type or data key yields null.
        type = (String) encodedFirebaseObject.get(TYPE_KEY);

        data = (String) encodedFirebaseObject.get(DATA_KEY);

        // userOnLeg must be present, or the intValue call throws NullPointerException. Casting to
        // Number accepts both Long and Integer, so a stored Long 2 becomes 2.
        userOnLeg = ((Number) encodedFirebaseObject.get(USER_ON_LEG_KEY)).intValue();
    }




    /** Getters and setters **/

    public HashMap<String, Object> getTimestamp() {
        // Returns the map form from getFirebaseObj, or null when no timestamp is set.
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

    public void setTimestampRaw(RouteDate_DTO timestamp) {
        this.timestamp = timestamp;
    }

    public RouteDate_DTO getTimestampRaw() {
        return this.timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getUserOnLeg() {
        return userOnLeg;
    }

    public void setUserOnLeg(int userOnLeg) {
        this.userOnLeg = userOnLeg;
    }

    public enum Type {
        QR_CODE_READ,
        REQUEST_SENT,
        REQUEST_RECEIVED;

        /**
         * Java needs a return after a switch over enum constants, so the final return only
         * satisfies the compiler for these three values.
         */
        public String getString() {
            switch (this) {
                case QR_CODE_READ:
                    return "qr_code_read";
                case REQUEST_SENT:
                    return "request_sent";
                case REQUEST_RECEIVED:
                    return "request_received";
            }
            return "qr_code_read";
        }
    }
}

/*
 * Describes one parking notification: which parking and vehicle it concerns, when it expires, and
 * which ParkState it signals. The state and parkingId together yield a numeric request code.
 * getJSONObject and decode use the same keys, so the object round-trips through JSON. ParkState
 * supplies the localized title, message and button text for each state, and OK maps to empty
 * strings.
 */
package belnolor.belnolor.home.park.dto;

import android.content.Context;

import com.google.common.base.CharMatcher;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class ParkNotification_DTO {
    /**
     * The value -1 in expireTime, expireTime2 or timeUntil means unset and keeps that key out of
     * the JSON. The no-argument constructor leaves these fields at 0, and 0 is written.
     */
    private long expireTime;
    private long expireTime2;
    private int timeUntil;
    private String vehicle;
    private String providerID;

    public String getProviderID() {
        return providerID;
    }

    public void setProviderID(String providerID) {
        this.providerID = providerID;
    }

    public int getTimeUntil() {
        return timeUntil;
    }

    public void setTimeUntil(int timeUntil) {
        this.timeUntil = timeUntil;
    }

    public ParkNotification_DTO() {
    }

    public ParkNotification_DTO(ParkState parkState, long expireTime, long expireTime2, int timeUntil, String vehicle, String parkingId, String providerID) {
        this.expireTime = expireTime;
        this.expireTime2 = expireTime2;
        this.timeUntil = timeUntil;
        this.vehicle = vehicle;
        this.parkingId = parkingId;
        this.providerID = providerID;
        this.parkState = parkState;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public long getExpireTime2() {
        return expireTime2;
    }

    public void setExpireTime2(long expireTime2) {
        this.expireTime2 = expireTime2;
    }

    public String getVehicle() {
        return vehicle;
    }

    public void setVehicle(String vehicle) {
        this.vehicle = vehicle;
    }

    private String parkingId;
    private ParkState parkState;

    /**
     * Takes up to the first four digits of parkingId, adds one, multiplies by 100 and adds the
     * state's ordinal, so each state of one parking gets its own code. For example, parkingId
     * "P-98765" with EXPIRING gives digits "98765" and prefix 9876, so the code is (9876 + 1) *
     * 100 + 2 = 987702. parkState must be set.
     */
    public int getRequestCode() {
        // Keeps only the digits 0 to 9 and drops letters and separators.
        String digits = CharMatcher.inRange('0', '9').retainFrom(parkingId);
        if (!digits.isEmpty()) {
            // Four digits at most keep the result far below the int limit, since the largest case
            // is (9999 + 1) * 100 + 3 = 1000003. Ordinals 0 to 3 stay under 100, so they never
            // spill into the prefix part.
            return (Integer.parseInt(digits.substring(0, Math.min(4, digits.length()))) + 1) * 100 + parkState.ordinal();
        } else {
            // With no digits, all such parkings share the codes 100 to 103, one for each state.
            return parkState.ordinal() + 100;
        }
    }

    public String getParkingId() {
        return parkingId;
    }

    public void setParkingId(String parkingId) {
        this.parkingId = parkingId;
    }

    public ParkState getParkState() {
        return parkState;
    }

    public void setParkState(ParkState parkState) {
        this.parkState = parkState;
    }

    /**
     * Leaves out unset values (-1 numbers, null strings and a null state), so decode keeps the
     * matching fields untouched. The state is stored as its ordinal, so reordering ParkState
     * changes the meaning of saved JSON.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (expireTime != -1)
                jsonObject.put("expireTime", expireTime);
            if (expireTime2 != -1)
                jsonObject.put("expireTime2", expireTime2);
            if (timeUntil != -1)
                jsonObject.put("timeUntil", timeUntil);

            if (parkingId != null)
                jsonObject.put("parkingId", parkingId);
            if (providerID != null)
                jsonObject.put("providerID", providerID);
            if (vehicle != null)
                jsonObject.put("vehicle", vehicle);
            if (parkState != null)
                jsonObject.put("parkState", parkState.ordinal());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Overwrites only the fields whose keys are present and keeps the current values for absent
     * keys. A JSONException stops at the failing key, and the keys read before it stay applied.
     */
    public void decode(JSONObject jsonObject) {
        try {
            if (jsonObject.has("expireTime"))
                expireTime = jsonObject.getLong("expireTime");
            if (jsonObject.has("expireTime2"))
                expireTime2 = jsonObject.getLong("expireTime2");
            if (jsonObject.has("timeUntil"))
                timeUntil = jsonObject.getInt("timeUntil");
            if (jsonObject.has("parkingId"))
                parkingId = jsonObject.getString("parkingId");
            if (jsonObject.has("providerID"))
                providerID = jsonObject.getString("providerID");
            if (jsonObject.has("vehicle"))
                vehicle = jsonObject.getString("vehicle");
            if (jsonObject.has("parkState"))
                parkState = ParkState.values()[jsonObject.getInt("parkState")];
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ParkNotification_DTO))
            return false;
        ParkNotification_DTO that = (ParkNotification_DTO) o;
        return
                getExpireTime() == that.getExpireTime() &&
                        getExpireTime2() == that.getExpireTime2() &&
                        Objects.equals(getParkingId(), that.getParkingId()) &&
                        Objects.equals(getVehicle(), that.getVehicle()) &&
                        getParkState().ordinal() == that.getParkState().ordinal();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. Hashing the enum agrees with comparing
        // ordinals, because equal ordinals mean the same constant.
        return Objects.hash(getExpireTime(), getExpireTime2(), getParkingId(), getVehicle(), getParkState());
    }

    public enum ParkState {
        OK, EXPIRING_15, EXPIRING, EXPIRED;

        /**
         * Both expiring states share one title, and OK returns an empty string.
         */
        public String getTitle(Context context) {
            switch (this) {
                case EXPIRED:
                    return context.getString(R.string.park_expired_title);
                case EXPIRING:
                case EXPIRING_15:
                    return context.getString(R.string.park_expiring_title);
                default:
                    return "";
            }
        }

        /**
         * EXPIRED formats only the name into its template. The expiring states also pass time as a
         * string, so name "Car" and time 15 become the arguments "Car" and "15".
         */
        public String getMessage(Context context, String name, int time) {
            switch (this) {
                case EXPIRED:
                    return String.format(context.getString(R.string.park_expired_msg), name);
                case EXPIRING:
                case EXPIRING_15:
                    return String.format(context.getString(R.string.park_expiring_msg), name, String.valueOf(time));
                default:
                    return "";
            }
        }

        /**
         * Expired notifications offer an acknowledgement and expiring ones an extension, while OK
         * has no option text.
         */
        public String getMainOptionText(Context context) {
            switch (this) {
                case EXPIRED:
                    return context.getString(R.string.ok);
                case EXPIRING:
                case EXPIRING_15:
                    return context.getString(R.string.extend);
                default:
                    return "";
            }
        }
    }


}

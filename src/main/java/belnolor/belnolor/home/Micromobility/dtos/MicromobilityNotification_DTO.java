/*
 * Describes one micromobility expiry notification: two expiry timestamps, a vehicle label, a
 * numeric id and a MicroState. getJSONObject and decode turn it into JSON and back. That JSON
 * stores the state as its ordinal, so the enum's constant order is part of the stored format.
 * MicroState picks the title and message strings by ordinal, and getRequestCode combines id and
 * state into one integer. equals and hashCode both use the same five fields, so equal objects hash
 * alike.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.content.Context;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class MicromobilityNotification_DTO {

    private long expireTime;
    private long expireTime2;
    private String vehicle;
    private int micromobilityId;
    private MicroState microState;

    /**
     * Leaves the numeric fields at 0, not at the -1 that getJSONObject treats as absent, so an
     * object built this way writes 0 values.
     */
    public MicromobilityNotification_DTO() {
    }

    public MicromobilityNotification_DTO(MicroState microState, long expireTime, long expireTime2, String vehicle, int micromobilityId) {
        this.expireTime = expireTime;
        this.expireTime2 = expireTime2;
        this.vehicle = vehicle;
        this.micromobilityId = micromobilityId;
        this.microState = microState;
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

    public int getMicromobilityId() {
        return micromobilityId;
    }

    public void setMicromobilityId(int micromobilityId) {
        this.micromobilityId = micromobilityId;
    }

    public MicroState getMicroState() {
        return microState;
    }

    public void setMicroState(MicroState microState) {
        this.microState = microState;
    }

    /**
     * Builds JSON with only the fields that are set: -1 marks an absent number and null an absent
     * object. For example, micromobilityId -1 with microState EXPIRED gives {"microState":3} plus
     * any other set fields.
     */
    public JSONObject getJSONObject(){

        JSONObject encoded = new JSONObject();

        try {
            if (expireTime != -1){
                encoded.put("expireTime", this.expireTime);
            }
            if (expireTime2 != -1){
                encoded.put("expireTime2", this.expireTime2);
            }

            if (micromobilityId != -1){
                encoded.put("micromobilityId", this.micromobilityId);

            }

            if (vehicle != null ){
                encoded.put("vehicle",this.vehicle);
            }

            if (microState != null){
                encoded.put("microState",this.microState.ordinal());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Overwrites only the fields whose keys are present; missing keys keep their current values. A
     * bad value throws JSONException, which is printed, and any fields that come after it stay
     * untouched.
     */
    public void decode(JSONObject toDecode){

        try {

            if (toDecode.has("expireTime")){
                this.expireTime = toDecode.getLong("expireTime");
            }

            if (toDecode.has("expireTime2")){
                this.expireTime2= toDecode.getLong("expireTime2");
            }

            if (toDecode.has("micromobilityId")){
                this.micromobilityId = toDecode.getInt("micromobilityId");
            }

            if (toDecode.has("vehicle")){
                this.vehicle = toDecode.getString("vehicle");
            }

            if (toDecode.has("microState")){
                // Maps the stored ordinal back by index. An index outside 0..3 throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle.
                this.microState = MicroState.values()[toDecode.getInt("microState")];
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MicromobilityNotification_DTO)) return false;
        MicromobilityNotification_DTO that = (MicromobilityNotification_DTO) o;
        return getExpireTime() == that.getExpireTime() &&
                getExpireTime2() == that.getExpireTime2() &&
                getMicromobilityId() == that.getMicromobilityId() &&
                Objects.equals(getVehicle(), that.getVehicle()) &&
                Objects.equals(getMicroState(), that.getMicroState());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getExpireTime(), getExpireTime2(), getMicromobilityId(), getVehicle(), getMicroState());
    }

    public enum MicroState {
        OK,
        EXPIRING_15,
        EXPIRING,
        EXPIRED;

        /**
         * EXPIRING_15 and EXPIRING (ordinals 1 and 2) share one title, EXPIRED (3) has its own,
         * and OK falls through to an empty string.
         */
        public String getTitle(Context context) {

            switch (this.ordinal()) {
                case 1:
                case 2:
                    return context.getString(R.string.micro_expiring_title);
                case 3:
                    return context.getString(R.string.micro_expired_title_);
            }

            return "";
        }

        /**
         * Uses the same ordinal mapping as getTitle: both expiring states share one message,
         * EXPIRED has its own, and OK gives an empty string.
         */
        public String getMessage(Context context, String vehicle, double  batteryPercent) {

            switch (this.ordinal()) {
                case 1:
                case 2:
                    return context.getString(R.string.micro_expiring_msg);
                case 3:
                    return context.getString(R.string.micro_expired_msg_);
            }

            return "";
        }


    }

    /**
     * Gives a distinct code for each id and state because the ordinal stays below 100, e.g. id 4
     * with EXPIRED gives (4+1)*100+3 = 503. microState must not be null.
     */
    public int getRequestCode() {
        return (micromobilityId+1) * 100 + microState.ordinal();
    }
}

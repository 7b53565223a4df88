/*
 * Carries a fee quote: a duration, start and end dates, an active flag, a price and optional
 * fee-type and parking-method ids. It reads the platform JSON, whose keys are startingDate,
 * endingDate and amount. It writes and reads a local JSON that uses startDate, endDate and price
 * instead; the other keys are the same in both. Every JSON error is printed, not thrown, and the
 * Parcel form must be read in the order writeToParcel writes it.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Fee_DTO  extends Belnolor_DTO{

    private long duration;
    private RouteDate_DTO startDate;
    private RouteDate_DTO endDate;
    /**
     * Stays false unless a reader finds a bActive key.
     */
    private boolean bActive = false;
    private double price;

    private String feeTypeID;
    private String parkingMethodID;

    public Fee_DTO() {

    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public RouteDate_DTO getStartDate() {
        return startDate;
    }

    public void setStartDate(RouteDate_DTO startDate) {
        this.startDate = startDate;
    }

    public RouteDate_DTO getEndDate() {
        return endDate;
    }

    public void setEndDate(RouteDate_DTO endDate) {
        this.endDate = endDate;
    }

    public boolean isbActive() {
        return bActive;
    }

    public void setbActive(boolean bActive) {
        this.bActive = bActive;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * The required keys are duration, startingDate, endingDate and amount, and the reader stops at
     * the first missing one, only printing the error. Example: without startingDate, duration is
     * already updated, but the dates, bActive, both ids and price keep their previous values.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            duration = object.getLong("duration");
            startDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("startingDate"));
            }};

            endDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("endingDate"));
            }};
            if (object.has("bActive"))
                bActive = object.getBoolean("bActive");
            if (object.has("feeTypeID"))
                feeTypeID  = object.getString("feeTypeID");
            if (object.has("parkingMethodID"))
                parkingMethodID  = object.getString("parkingMethodID");

            // amount is read last, so a missing amount still leaves every other field updated.
            price = object.getDouble("amount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the local keys that decode expects; startDate and endDate must be non-null. put with
     * a null feeTypeID or parkingMethodID removes that key, and decode tolerates this through its
     * has() checks.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            object.put("duration", duration);
            object.put("startDate", startDate.getJSONObject());
            object.put("endDate", endDate.getJSONObject());
            object.put("bActive", bActive);
            object.put("price", price);
            object.put("feeTypeID", feeTypeID);
            object.put("parkingMethodID", parkingMethodID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors encode. Optional keys absent from the JSON leave their fields unchanged, and a
     * missing required key is printed, with the remaining fields left untouched.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            duration = object.getLong("duration");
            startDate = new RouteDate_DTO() {{
                decode(object.getJSONObject("startDate"));
            }};

            endDate = new RouteDate_DTO() {{
                decode(object.getJSONObject("endDate"));
            }};
            if (object.has("bActive"))

                bActive = object.getBoolean("bActive");
            if (object.has("feeTypeID"))

                feeTypeID  = object.getString("feeTypeID");
            if (object.has("parkingMethodID"))
                parkingMethodID  = object.getString("parkingMethodID");



            price = object.getDouble("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getFeeTypeID() {
        return feeTypeID;
    }

    public void setFeeTypeID(String feeTypeID) {
        this.feeTypeID = feeTypeID;
    }

    public String getParkingMethodID() {
        return parkingMethodID;
    }

    public void setParkingMethodID(String parkingMethodID) {
        this.parkingMethodID = parkingMethodID;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * bActive is written as one byte, 1 or 0, and any non-zero byte reads back as true. The field
     * order here is the layout that both readers follow.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeParcelable(startDate,flags);
        dest.writeParcelable(endDate,flags);
        dest.writeByte((byte) (bActive ? 1:0));
        dest.writeDouble(price);
        dest.writeString(feeTypeID);
        dest.writeString(parkingMethodID);
    }

    /**
     * Reads in the same order as writeToParcel; keep writeToParcel, this constructor and
     * readFromParcel in step.
     */
    protected Fee_DTO(Parcel in) {
        duration = in.readLong();
        startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        bActive = in.readByte() !=0;
        price = in.readDouble();
        feeTypeID = in.readString();
        parkingMethodID = in.readString();
    }

    /**
     * Refills an existing object, in the same order as the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        duration = in.readLong();
        startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        bActive = in.readByte() !=0;
        price = in.readDouble();
        feeTypeID = in.readString();
        parkingMethodID = in.readString();
    }

    /**
     * The Parcel framework's entry point; createFromParcel uses the protected constructor.
     */
    public static final Parcelable.Creator<Fee_DTO> CREATOR = new Parcelable.Creator<Fee_DTO>() {
        @Override
        public Fee_DTO createFromParcel(Parcel in) {
            return new Fee_DTO(in);
        }

        @Override
        public Fee_DTO[] newArray(int size) {
            return new Fee_DTO[size];
        }
    };
}

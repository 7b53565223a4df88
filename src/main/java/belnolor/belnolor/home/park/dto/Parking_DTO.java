/*
 * Holds one parking session (id, duration, limit, start and end dates, price) and converts it
 * between two JSON shapes and a Parcel. fromBelnolorPlatform reads the platform's keys
 * ("parkingID", "startingDate", "endingDate", "amount"). encode and decode use the object's own
 * keys ("parkingId", "startDate", "endDate", "price"), so JSON from encode must go back through
 * decode, not fromBelnolorPlatform.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Parking_DTO extends Belnolor_DTO {
    public static final Creator<Parking_DTO> CREATOR = new Creator<Parking_DTO>() {
        @Override
        public Parking_DTO createFromParcel(Parcel in) {
            return new Parking_DTO(in);
        }

        @Override
        public Parking_DTO[] newArray(int size) {
            return new Parking_DTO[size];
        }
    };
    private String parkingId;
    private long duration;
    private long limit;

    public Parking_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        // parkingID is required, while duration and limit keep their current values when absent. A
        // JSONException skips every later assignment and keeps the earlier ones.
        try {
            parkingId = jsonObject.getString("parkingID");
            if (jsonObject.has("duration"))
                duration = jsonObject.getLong("duration");
            if (jsonObject.has("limit"))
                limit = jsonObject.getLong("limit");
            // The double-brace initializer runs fromBelnolorPlatform on the new RouteDate_DTO. A
            // missing "startingDate" throws, and nothing after it is assigned.
            startDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(jsonObject.getJSONObject("startingDate"));
            }};
            endDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(jsonObject.getJSONObject("endingDate"));
            }};
            // The platform names the price "amount".
            price = jsonObject.getDouble("amount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            jsonObject.put("parkingId", parkingId);
            jsonObject.put("duration", duration);
            jsonObject.put("limit", limit);
            jsonObject.put("startDate", startDate.getJSONObject());
            jsonObject.put("endDate", endDate.getJSONObject());
            jsonObject.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        try {
            parkingId = jsonObject.getString("parkingId");
            duration = jsonObject.getLong("duration");
            limit = jsonObject.getLong("limit");
            // Each date is an anonymous RouteDate_DTO subclass that decodes itself in its
            // initializer, and a failure there reaches the catch below.
            startDate = new RouteDate_DTO() {{
                decode(jsonObject.getJSONObject("startDate"));
            }};
            endDate = new RouteDate_DTO() {{
                decode(jsonObject.getJSONObject("endDate"));
            }};
            price = jsonObject.getDouble("price");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getParkingId() {
        return parkingId;
    }

    public void setParkingId(String parkingId) {
        this.parkingId = parkingId;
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

    private RouteDate_DTO startDate;
    private RouteDate_DTO endDate;

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    private double price;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parkingId);
        dest.writeLong(duration);
        dest.writeLong(limit);
        dest.writeParcelable(startDate, flags);
        dest.writeParcelable(endDate, flags);
        dest.writeDouble(price);
    }

    /**
     * Refills an existing instance the same way the Parcel constructor does, so keep both in step
     * with writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.parkingId = in.readString();
        this.duration = in.readLong();
        this.limit = in.readLong();
        this.startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.price = in.readDouble();
    }

    protected Parking_DTO(Parcel in) {
        this.parkingId = in.readString();
        this.duration = in.readLong();
        this.limit = in.readLong();
        this.startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.price = in.readDouble();
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }
}

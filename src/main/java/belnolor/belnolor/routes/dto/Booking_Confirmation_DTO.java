/*
 * Holds the id of a confirmed booking, read from the platform's JSON, written back to JSON, or
 * sent between screens as a Parcel. decode reads the same "id" key as fromBelnolorPlatform, and
 * CREATOR rebuilds the object through the Parcel constructor.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The booking the platform returns once a booking is confirmed. Its id is the one payment
 * confirmation refers to.
 */
public class Booking_Confirmation_DTO extends Belnolor_DTO {
    private String id;

    public Booking_Confirmation_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            // Without an "id" key the field keeps its value, which is null on a new object; a JSON
            // error is only printed.
            if (object.has("id")) this.id = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject object) {
        try {
            // A null id writes no key, so decoding that output gives a null id again.
            if (this.id != null) object.put("id", this.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject object) {
        fromBelnolorPlatform(object);
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Parcelable.Creator<Booking_Confirmation_DTO> CREATOR = new Parcelable.Creator<Booking_Confirmation_DTO>() {
        @Override
        public Booking_Confirmation_DTO createFromParcel(Parcel in) {
            return new Booking_Confirmation_DTO(in);
        }

        @Override
        public Booking_Confirmation_DTO[] newArray(int size) {
            return new Booking_Confirmation_DTO[size];
        }
    };

    /**
     * Reads the single string that writeToParcel writes.
     */
    protected Booking_Confirmation_DTO(Parcel in) {
        id = in.readString();
    }
}

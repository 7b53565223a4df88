/*
 * Carries a limit, title and message that are read from a platform JSON object, written back to
 * JSON and passed between components as a Parcelable. decode reuses fromBelnolorPlatform, so both
 * reading paths set only the keys present and leave the other fields as they were, and encode
 * writes only the fields that hold a value.
 */
package belnolor.belnolor.home.park;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Booking_Timeout_DTO extends Belnolor_DTO implements Parcelable {

    /**
     * -1 marks an unset limit, and encode leaves the key out in that case.
     */
    private int limit = -1;
    private String title;
    private String message;

    public Booking_Timeout_DTO() { }

    /**
     * Reads in the same order writeToParcel writes, limit then title then message; changing one
     * without the other mixes up the fields.
     */
    protected Booking_Timeout_DTO(Parcel in) {
        limit = in.readInt();
        title = in.readString();
        message = in.readString();
    }

    public static final Creator<Booking_Timeout_DTO> CREATOR = new Creator<Booking_Timeout_DTO>() {
        @Override
        public Booking_Timeout_DTO createFromParcel(Parcel in) {
            return new Booking_Timeout_DTO(in);
        }

        @Override
        public Booking_Timeout_DTO[] newArray(int size) {
            return new Booking_Timeout_DTO[size];
        }
    };

    @Override
    public void fromBelnolorPlatform(JSONObject o) {
        try {
            // A key whose value cannot be read as the requested type raises JSONException, which
            // is rethrown unchecked, e.g. "limit": "abc".
            if(o.has("limit")) { limit = o.getInt("limit"); }
            if(o.has("title")) { title = o.getString("title"); }
            if(o.has("message")) { message = o.getString("message"); }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(limit);
        dest.writeString(title);
        dest.writeString(message);
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            // For example, limit 30 with a null title and message adds only "limit": 30.
            if( limit != -1 ) { jsonObject.put("limit",limit); }
            if( title != null ) { jsonObject.put("title",title); }
            if( message != null ) { jsonObject.put("message",message); }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public int getLimit() { return limit; }

    public void setLimit(int limit) { this.limit = limit; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }
}

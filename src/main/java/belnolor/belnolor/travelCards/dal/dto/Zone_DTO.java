/*
 * Zone with an optional id and name, exchanged with the platform as JSON through the Belnolor_DTO
 * hooks and passed between Android components as a Parcelable. encode writes only the non-null
 * fields, and decode reads them back through the same path as fromBelnolorPlatform, so a round
 * trip keeps both values.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Zone_DTO extends Belnolor_DTO implements Parcelable {

    private String id;
    private String name;


    public Zone_DTO() {

    }

    public Zone_DTO(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Zone_DTO(String name) {
        this.name = name;
    }

    /**
     * Absent keys leave the current field untouched. A JSONException is printed and swallowed, so
     * an object can end up partly filled.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                this.id = jsonObject.getString("id");
            }
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            if (id != null) {
                jsonObject.put("id", id);
            }
            if (name != null) {
                jsonObject.put("name", name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in id, name order; the Parcel constructor must read in the same order.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected Zone_DTO(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Zone_DTO> CREATOR = new Parcelable.Creator<Zone_DTO>() {
        @Override
        public Zone_DTO createFromParcel(Parcel source) {
            return new Zone_DTO(source);
        }

        @Override
        public Zone_DTO[] newArray(int size) {
            return new Zone_DTO[size];
        }
    };
}

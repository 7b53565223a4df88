/*
 * Carries an operator's id and name between the platform's JSON, the app's own stored JSON and
 * Android parcels. fromBelnolorPlatform and decode read the same keys that encode writes, so a
 * stored operator reads back the same way. Null fields are left out of the JSON.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * A micromobility operator (partner): its id, sent back with ride and item requests, and its
 * name.
 */
public class Operator extends Belnolor_DTO {
    public String id;
    public String name;

    public Operator() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Absent keys leave the fields as they were.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        // If a JSONException is thrown, it is printed and swallowed; any field set before it keeps
        // its new value.
        try {
            if (json.has("id"))
                this.id = json.getString("id");
            if (json.has("name"))
                this.name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            if (id != null) json.put("id", id);
            if (name != null) json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Stored JSON uses the platform's keys, so decoding is the same parse.
        fromBelnolorPlatform(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these strings back in this same order, id then name;
        // changing one order without the other would swap the fields.
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    protected Operator(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Operator> CREATOR = new Parcelable.Creator<Operator>() {
        @Override
        public Operator createFromParcel(Parcel source) {
            return new Operator(source);
        }

        @Override
        public Operator[] newArray(int size) {
            return new Operator[size];
        }
    };
}

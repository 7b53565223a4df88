/*
 * Holds one limit as a kind and an integer value, with -1 marking the value as unset. It reads two
 * JSON layouts: the platform layout, with the kind under "type", and the app's own layout, with it
 * under "typeLimits". encode writes the app's layout, so decode can read encode's output back. It
 * also travels as a parcel, kind name first.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Limits extends Belnolor_DTO implements Parcelable {
    public enum TypeLimits{
        RIDE_DURATION,
        DAILY_DURATION,
        USER_ACTIVE,
    }

    protected TypeLimits typeLimits;
    /**
     * -1 means unset: encode then omits the key, so a limit set to exactly -1 encodes the same as
     * one never set.
     */
    public int value = -1;

    public Limits (final TypeLimits typeLimits, int value){
        this.typeLimits = typeLimits;
        this.value = value;
    }

    /**
     * A type name is always read first; a null name means typeLimits was unset when written.
     */
    protected Limits(Parcel in) {
        String type = in.readString();
        typeLimits = type != null ? TypeLimits.valueOf(type) : null;
        value = in.readInt();
    }

    public static final Creator<Limits> CREATOR = new Creator<Limits>() {
        @Override
        public Limits createFromParcel(Parcel in) {
            return new Limits(in);
        }

        @Override
        public Limits[] newArray(int size) {
            return new Limits[size];
        }
    };

    public Limits(){}
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("type"))
                typeLimits = TypeLimits.valueOf(jsonObject.getString("type").toUpperCase());
            if (jsonObject.has("value"))
                value = jsonObject.getInt("value");

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a RIDE_DURATION limit of 30 becomes {"typeLimits":"RIDE_DURATION","value":30};
     * a limit with neither field set adds nothing.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try{
            if(typeLimits!=null)
                jsonObject.put("typeLimits",typeLimits.toString());
            if(value!=-1)
                jsonObject.put("value", value);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uppercases the kind, so "ride_duration" maps to RIDE_DURATION. A name with no matching
     * constant raises IllegalArgumentException, which the JSONException catch lets through to the
     * caller.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        try {
            if (jsonObject.has("typeLimits"))
                typeLimits = TypeLimits.valueOf(jsonObject.getString("typeLimits").toUpperCase());
            if (jsonObject.has("value"))
                value = jsonObject.getInt("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes null for an unset kind so that this slot is always present, which keeps value at the
     * position where the parcel constructor reads it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (typeLimits!=null)
            dest.writeString(typeLimits.name());
        else
            dest.writeString(null);
        dest.writeInt(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public TypeLimits getTypeLimits() {
        return typeLimits;
    }

    public void setTypeLimits(TypeLimits typeLimits) {
        this.typeLimits = typeLimits;
    }
}

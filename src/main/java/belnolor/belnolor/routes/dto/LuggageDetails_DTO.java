/*
 * Describes a luggage allowance: whether luggage is included, a unit limit, a weight limit with
 * its kind, and free text. Values come in through fromBelnolorPlatform, which decode reuses, go
 * out through encode, and travel between components as a Parcel. A value of -1 in either limit
 * means unset, so encode skips that key and getLuggageString leaves out the unit part.
 * getLuggageString turns the limits into one localized line from string resources of the given
 * Context.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;

public class LuggageDetails_DTO extends Belnolor_DTO
{
    /**
     * Constant names double as the JSON text, since encode writes toString() and parsing uses
     * valueOf; the parcel stores their ordinals.
     */
    public enum LuggageWeightLimitType {
        total, each
    }

    private boolean includedLuggage = false;
    /**
     * -1 marks a limit that was never set and is the value encode tests before writing the key.
     */
    private int luggageWeightLimit = -1;
    private int luggageUnitsLimit = -1;
    private LuggageWeightLimitType luggageWeightLimitType;
    private String description;

    public LuggageDetails_DTO() {
        super();
    }

    protected LuggageDetails_DTO(Parcel in) {
        includedLuggage = in.readByte() != 0;
        luggageWeightLimit = in.readInt();
        luggageUnitsLimit = in.readInt();
        description = in.readString();
        // -1 stands for a null limit type; any other value is an ordinal into
        // LuggageWeightLimitType, so both sides need the same constant order.
        int tempLimitType = in.readInt();
        luggageWeightLimitType = tempLimitType == -1 ? null : LuggageWeightLimitType.values()[tempLimitType];
    }

    /**
     * Field order must match the Parcel constructor: flag byte, weight limit, units limit,
     * description, then limit type ordinal.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (includedLuggage ? 1 : 0));
        dest.writeInt(luggageWeightLimit);
        dest.writeInt(luggageUnitsLimit);
        dest.writeString(description);
        dest.writeInt(luggageWeightLimitType == null ? -1 : luggageWeightLimitType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LuggageDetails_DTO> CREATOR = new Parcelable.Creator<LuggageDetails_DTO>() {
        @Override
        public LuggageDetails_DTO createFromParcel(Parcel in) {
            return new LuggageDetails_DTO(in);
        }

        @Override
        public LuggageDetails_DTO[] newArray(int size) {
            return new LuggageDetails_DTO[size];
        }
    };

    public String getLuggageString(Context context)
    {
        StringBuilder s = new StringBuilder();
        // Example: a limit of 1 picks the singular luggage_unit_limit resource, 3 picks
        // luggage_units_limit, and the count fills the format either way.
        if (luggageUnitsLimit != -1)
        {
            s.append(String.format(Locale.getDefault(),
                    context.getString(luggageUnitsLimit==1 ?
                            R.string.luggage_unit_limit : R.string.luggage_units_limit),
                    luggageUnitsLimit));
        }
        if (luggageWeightLimitType != null)
        {
            // The bullet separator is added only after a units part, so a weight-only allowance
            // starts with the weight text.
            if (!s.toString().equals(""))
                s.append(" \u2022 ");
            switch (luggageWeightLimitType)
            {
                case total:
                    s.append(String.format(Locale.getDefault(),
                        context.getString(R.string.luggage_weight_limit_total), luggageWeightLimit));
                    break;
                case each:
                    s.append(String.format(Locale.getDefault(),
                            context.getString(R.string.luggage_weight_limit_each), luggageWeightLimit));
                    break;
            }
        }
        return s.toString();
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json)
    {
        try
        {
            // getBoolean throws when includedLuggage is missing, and the catch then skips every
            // later field, leaving their defaults.
            includedLuggage = json.getBoolean("includedLuggage");
            if (json.has("luggageWeightLimit"))
                luggageWeightLimit = json.getInt("luggageWeightLimit");
            if (json.has("luggageUnitsLimit"))
                luggageUnitsLimit = json.getInt("luggageUnitsLimit");
            // The instanceof checks skip a JSON null or a non-text value instead of storing it.
            if (json.has("description") && json.get("description") instanceof String)
                description = json.getString("description");
            if (json.has("luggageWeightLimitType") && json.get("luggageWeightLimitType") instanceof String)
                luggageWeightLimitType = LuggageWeightLimitType.valueOf(json.getString("luggageWeightLimitType"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try
        {
            json.put("includedLuggage", includedLuggage);
            if (luggageWeightLimit != -1)
                json.put("luggageWeightLimit", luggageWeightLimit);
            if (luggageUnitsLimit != -1)
                json.put("luggageUnitsLimit", luggageUnitsLimit);
            if (description != null)
                json.put("description", description);
            if (luggageWeightLimitType != null)
                json.put("luggageWeightLimitType", luggageWeightLimitType.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json){fromBelnolorPlatform(json);}

    public boolean isIncludedLuggage() {
        return includedLuggage;
    }

    public void setIncludedLuggage(boolean includedLuggage) {
        this.includedLuggage = includedLuggage;
    }

    public int getLuggageWeightLimit() {
        return luggageWeightLimit;
    }

    public void setLuggageWeightLimit(int luggageWeightLimit) {
        this.luggageWeightLimit = luggageWeightLimit;
    }

    public int getLuggageUnitsLimit() {
        return luggageUnitsLimit;
    }

    public void setLuggageUnitsLimit(int luggageUnitsLimit) {
        this.luggageUnitsLimit = luggageUnitsLimit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LuggageWeightLimitType getLuggageWeightLimitType() {
        return luggageWeightLimitType;
    }

    public void setLuggageWeightLimitType(LuggageWeightLimitType luggageWeightLimitType) {
        this.luggageWeightLimitType = luggageWeightLimitType;
    }
}

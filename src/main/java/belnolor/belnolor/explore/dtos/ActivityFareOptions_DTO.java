/*
 * Holds one fare option (title, price, age bounds, passenger description and currency) as JSON and
 * as a Parcelable. A value of -1 marks price and the ages as unset, and encode leaves out those
 * values as well as null strings. There are two readers: fromBelnolorPlatform accepts any price
 * getDouble can convert, while decode takes only numeric ones. The Parcel form writes every field,
 * -1 markers included.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ActivityFareOptions_DTO extends Belnolor_DTO {
    private String title;
    /**
     * -1 is the unset marker that encode checks, so a stored price of exactly -1 is never written
     * to JSON.
     */
    private double price = -1;
    private int minAge = -1;
    private int maxAge = -1;
    private String passengerDescription;
    private String currency;

    public ActivityFareOptions_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        // One try block covers every field, so a failure partway through keeps the earlier fields
        // and skips the later ones.
        try {
            if (jsonObject.has("title"))
                title = jsonObject.optString("title");
            // getDouble also converts numeric strings such as "4.5"; a non-numeric value throws,
            // which skips the ages, description and currency.
            if (jsonObject.has("price"))
                price = jsonObject.getDouble("price");
            // Ages are read only when stored as a JSON integer, so 12.5 or "12" leave the -1
            // marker.
            if (jsonObject.has("minAge") && jsonObject.get("minAge") instanceof Integer)
                minAge = jsonObject.getInt("minAge");
            if (jsonObject.has("maxAge") && jsonObject.get("maxAge") instanceof Integer)
                maxAge = jsonObject.getInt("maxAge");
            if (jsonObject.has("passengerDescription") && !jsonObject.getString("passengerDescription").equals("null"))
                passengerDescription = jsonObject.getString("passengerDescription");
            if (jsonObject.has("currency") && !jsonObject.getString("currency").equals("null"))
                currency = jsonObject.getString("currency");

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            if (title != null)
                json.put("title", title);
            // A price of 0 is written; only the -1 marker is omitted.
            if (price != -1)
                json.put("price", price);
            if (minAge != -1)
                json.put("minAge", minAge);
            if (maxAge != -1)
                json.put("maxAge", maxAge);
            if (passengerDescription != null)
                json.put("passengerDescription", passengerDescription);
            if (currency != null)
                json.put("currency", currency);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Values placed by encode (a Double price, Integer ages) pass these type checks, so
        // encode's output reads back here unchanged.
        try {
            if(json.has("title"))
                title = json.optString("title");
            // Unlike fromBelnolorPlatform, price is read here only when stored as a number; a
            // string price leaves -1.
            if(json.has("price") && json.get("price") instanceof Number)
                price = json.getDouble("price");
            if(json.has("minAge") && json.get("minAge") instanceof Integer)
                minAge = json.getInt("minAge");
            if(json.has("maxAge") && json.get("maxAge") instanceof Integer)
                maxAge = json.getInt("maxAge");
            if(json.has("passengerDescription") && !json.getString("passengerDescription").equals("null"))
                passengerDescription = json.getString("passengerDescription");
            if(json.has("currency") && !json.getString("currency").equals("null"))
                currency = json.getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getPassengerDescription() {
        return passengerDescription;
    }

    public void setPassengerDescription(String passengerDescription) {
        this.passengerDescription = passengerDescription;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor below; the -1 markers travel as plain values.
        dest.writeString(this.title);
        dest.writeDouble(this.price);
        dest.writeInt(this.minAge);
        dest.writeInt(this.maxAge);
        dest.writeString(this.passengerDescription);
        dest.writeString(this.currency);
    }

    protected ActivityFareOptions_DTO(Parcel in) {
        this.title = in.readString();
        this.price = in.readDouble();
        this.minAge = in.readInt();
        this.maxAge = in.readInt();
        this.passengerDescription = in.readString();
        this.currency = in.readString();
    }

    /**
     * Parcelable requires this static creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ActivityFareOptions_DTO> CREATOR = new Parcelable.Creator<ActivityFareOptions_DTO>() {
        @Override
        public ActivityFareOptions_DTO createFromParcel(Parcel source) {
            return new ActivityFareOptions_DTO(source);
        }

        @Override
        public ActivityFareOptions_DTO[] newArray(int size) {
            return new ActivityFareOptions_DTO[size];
        }
    };
}

/*
 * Holds one fare (title, price, age bounds, passenger description, currency, mbwayPos and
 * evoMerchantId) as JSON and as a Parcelable. decode delegates to fromBelnolorPlatform, so both
 * readers behave the same. A value of -1 marks price and the ages as unset, and encode leaves out
 * those values as well as null strings. The Parcel form writes every field, -1 markers included,
 * in a fixed order.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ActivityFare_DTO extends Belnolor_DTO {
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
    private String mbwayPos;
    private String evoMerchantId;

    public ActivityFare_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        // One try block covers every field, so a failure on one field leaves all later fields as
        // they were.
        try {
            // A value whose text is "null" counts as absent and keeps the current title.
            if (jsonObject.has("title") && !jsonObject.getString("title").equals("null"))
                title = jsonObject.getString("title");
            // getDouble accepts numbers and numeric strings; anything else throws and skips every
            // field read after it.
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
            if (jsonObject.has("mbwayPos") && !jsonObject.getString("mbwayPos").equals("null"))
                mbwayPos = jsonObject.getString("mbwayPos");
            // This field has no check against the text "null", unlike mbwayPos, so such text is
            // stored and later written back by encode.
            if (jsonObject.has("evoMerchantId"))
                evoMerchantId = jsonObject.getString("evoMerchantId");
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
            if (mbwayPos != null)
                json.put("mbwayPos", mbwayPos);
            if (evoMerchantId != null)
                json.put("evoMerchantId", evoMerchantId);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Shares the platform reader, so the type rules there also apply to stored JSON.
        fromBelnolorPlatform(json);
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

    public String getMbwayPos() {
        return mbwayPos;
    }

    public void setMbwayPos(String mbwayPos) {
        this.mbwayPos = mbwayPos;
    }

    public String getEvoMerchantId() {
        return evoMerchantId;
    }

    public void setEvoMerchantId(String evoMerchantId) {
        this.evoMerchantId = evoMerchantId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below field for field, or values would
        // be read into the wrong members.
        dest.writeString(this.title);
        dest.writeDouble(this.price);
        dest.writeInt(this.minAge);
        dest.writeInt(this.maxAge);
        dest.writeString(this.passengerDescription);
        dest.writeString(this.currency);
        dest.writeString(this.mbwayPos);
        dest.writeString(this.evoMerchantId);
    }

    protected ActivityFare_DTO(Parcel in) {
        this.title = in.readString();
        this.price = in.readDouble();
        this.minAge = in.readInt();
        this.maxAge = in.readInt();
        this.passengerDescription = in.readString();
        this.currency = in.readString();
        this.mbwayPos = in.readString();
        this.evoMerchantId = in.readString();
    }

    /**
     * Parcelable requires this static creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ActivityFare_DTO> CREATOR = new Parcelable.Creator<ActivityFare_DTO>() {
        @Override
        public ActivityFare_DTO createFromParcel(Parcel source) {
            return new ActivityFare_DTO(source);
        }

        @Override
        public ActivityFare_DTO[] newArray(int size) {
            return new ActivityFare_DTO[size];
        }
    };
}

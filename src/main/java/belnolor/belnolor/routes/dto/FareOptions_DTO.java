/*
 * Holds one fare option: title, price and total price, currency, rule texts, seats left, an
 * availability warning and an id. It converts between platform JSON and Android Parcel form.
 * fromBelnolorPlatform, which decode also calls, updates only the fields whose keys are present
 * and usable, and encode writes only fields that differ from their -1 or null sentinels.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.utils.Utils;

public class FareOptions_DTO extends Belnolor_DTO {
    private String title;
    /**
     * -1 marks an unset price, and encode never writes it.
     */
    private double price = -1;
    private String currency;
    /**
     * Starts empty rather than null because encode calls size() on it.
     */
    private List<String> rules = new ArrayList<>();
    private int seatsLeft = -1;
    private double totalPrice = -1;
    private String availabilityWarning;
    /**
     * Kept as text; getString turns a numeric JSON id into its string form.
     */
    private String id;

    public FareOptions_DTO() {
    }

    /**
     * Reads fields in the same order that writeToParcel writes them.
     */
    protected FareOptions_DTO(Parcel in) {
        title = in.readString();
        price = in.readDouble();
        currency = in.readString();
        rules = in.createStringArrayList();
        seatsLeft = in.readInt();
        totalPrice = in.readDouble();
        availabilityWarning = in.readString();
        id = in.readString();
    }

    @Override
    public void fromBelnolorPlatform(JSONObject data) {
        try {
            if (data.has("title")) {
                title = data.optString("title");
            }
            if (data.has("price")) {
                // optDouble falls back to the current value when the entry is not a number, so a
                // JSON null leaves a fresh object's price at -1.
                price = data.optDouble("price", price);
            }
            if (data.has("totalPrice")) {
                totalPrice = data.optDouble("totalPrice", totalPrice);
            }
            // Skips any value whose trimmed, lower-cased text is "null", which is how a JSON null
            // reads through getString. The stored text keeps its original spacing and case.
            if (data.has("availabilityWarning") && !data.getString("availabilityWarning").trim().toLowerCase().equals("null")) {
                availabilityWarning = data.getString("availabilityWarning");
            }
            // Unlike the checks for availabilityWarning and id, this comparison is exact, so
            // "NULL" or " null" would be stored as the currency.
            if (data.has("currency") && !data.getString("currency").equals("null")) {
                currency = data.getString("currency");
            }
            if (data.has("seatsLeft")) {
                seatsLeft = data.optInt("seatsLeft", seatsLeft);
            }
            // The rules are replaced only when the value is a real array; any other value keeps
            // the current list.
            if (data.has("rules") && data.get("rules") instanceof JSONArray) {
                rules = Utils.parseJSONArrayToStringList(data.getJSONArray("rules"));
            }
            if (data.has("id") && !data.getString("id").trim().toLowerCase().equals("null")) {
                id = data.getString("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only fields that are not at their sentinel, and leaves rules out when the list is
     * empty.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (title != null) {
                object.put("title", title);
            }
            if (price != -1) {
                object.put("price", price);
            }
            if (totalPrice != -1) {
                object.put("totalPrice", totalPrice);
            }
            if (availabilityWarning != null) {
                object.put("availabilityWarning", availabilityWarning);
            }
            if (seatsLeft != -1) {
                object.put("seatsLeft", seatsLeft);
            }
            if (rules.size() > 0) {
                object.put("rules", Utils.parseStringListToJSONArray(rules));
            }
            if (currency != null) {
                object.put("currency", currency);
            }
            if (id != null) {
                object.put("id", id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public int getSeatsLeft() {
        return seatsLeft;
    }

    public void setSeatsLeft(int seatsLeft) {
        this.seatsLeft = seatsLeft;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getAvailabilityWarning() {
        return availabilityWarning;
    }

    public void setAvailabilityWarning(String availabilityWarning) {
        this.availabilityWarning = availabilityWarning;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the parcel format read by FareOptions_DTO(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeStringList(rules);
        dest.writeInt(seatsLeft);
        dest.writeDouble(totalPrice);
        dest.writeString(availabilityWarning);
        dest.writeString(id);
    }

    public static final Parcelable.Creator<FareOptions_DTO> CREATOR = new Parcelable.Creator<FareOptions_DTO>() {
        @Override
        public FareOptions_DTO createFromParcel(Parcel in) {
            return new FareOptions_DTO(in);
        }

        @Override
        public FareOptions_DTO[] newArray(int size) {
            return new FareOptions_DTO[size];
        }
    };
}

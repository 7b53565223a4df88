/*
 * Holds seat-selection details for a route, read from platform JSON, written back to JSON and
 * passed between components as a Parcelable. Fields start at sentinel values (false, -1, null),
 * and the JSON reader only replaces a field when its key holds a value of the expected type.
 * encode omits sentinel fields and decode reuses the platform reader, so an encoded object decodes
 * to the same values. The parcel writer and the parcel constructor must keep the same field order.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.CurrencyUtils;

public class SeatDetails_DTO extends Belnolor_DTO {
    private boolean seatChoosing = false;
    /**
     * -1 marks "not provided": encode skips the key, and fromBelnolorPlatform leaves it at -1 when
     * the key is absent or not an Integer.
     */
    private int seatsLeft = -1;
    /**
     * Amount in hundredths of the display currency (getSeatString divides by 100); -1 marks "not
     * provided" and is left out by encode.
     */
    private double additionalValue = -1;
    private String description;
    private boolean singlePrice = false;

    public SeatDetails_DTO() {

    }

    /**
     * Picks the "for extra" text when singlePrice is set and the "from" text otherwise, then fills
     * in the amount scaled down by 100, e.g. additionalValue 250 is formatted as 2.5 in the given
     * currency.
     */
    public String getSeatString(Context context, String currencyCode) {
        NumberFormat formatter = CurrencyUtils.setCurrency(currencyCode);
        return String.format(context.getString(singlePrice ? R.string.seat_details_for_extra : R.string.seat_details_from), formatter.format(additionalValue/100));
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            // Two spellings of the key are accepted; when both are present, the misspelled one
            // wins because it is checked first.
            if (json.has("seatChosing")) {
                this.seatChoosing = json.getBoolean("seatChosing");
            } else if (json.has("seatChoosing")) {
                this.seatChoosing = json.getBoolean("seatChoosing");
            }
            // Only an Integer is taken; a string or fractional value leaves seatsLeft as it was
            // (-1 for a new object).
            if (json.has("seatsLeft") && json.get("seatsLeft") instanceof Integer) {
                this.seatsLeft = json.getInt("seatsLeft");
            }
            // Any Number is accepted here, so an integer amount such as 300 is read as 300.0.
            if (json.has("additionalValue") && json.get("additionalValue") instanceof Number) {
                this.additionalValue = json.getDouble("additionalValue");
            }
            if (json.has("description") && json.get("description") instanceof String) {
                this.description = json.getString("description");
            }
            if (json.has("singlePrice") && json.get("singlePrice") instanceof Boolean) {
                this.singlePrice = json.getBoolean("singlePrice");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            json.put("seatChoosing", seatChoosing);
            // Sentinel values are left out so that decoding the result leaves those fields at
            // their defaults instead of storing -1.
            if (seatsLeft != -1) {
                json.put("seatsLeft", seatsLeft);
            }
            if (additionalValue != -1) {
                json.put("additionalValue", additionalValue);
            }
            if (description != null) {
                json.put("description", description);
            }
            json.put("singlePrice", singlePrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        // Encoded JSON uses the correctly spelled key, which the platform reader also accepts, so
        // encoding and then decoding restores the same values.
        fromBelnolorPlatform(json);
    }

    public boolean isSeatChoosing() {
        return seatChoosing;
    }

    public void setSeatChoosing(boolean seatChoosing) {
        this.seatChoosing = seatChoosing;
    }

    public int getSeatsLeft() {
        return seatsLeft;
    }

    public void setSeatsLeft(int seatsLeft) {
        this.seatsLeft = seatsLeft;
    }

    public double getAdditionalValue() {
        return additionalValue;
    }

    public void setAdditionalValue(double additionalValue) {
        this.additionalValue = additionalValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSinglePrice() {
        return singlePrice;
    }

    public void setSinglePrice(boolean singlePrice) {
        this.singlePrice = singlePrice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are stored as single bytes; the order of writes here must match the reads in
        // the Parcel constructor.
        dest.writeByte(this.seatChoosing ? (byte) 1 : (byte) 0);
        dest.writeInt(this.seatsLeft);
        dest.writeDouble(this.additionalValue);
        dest.writeString(this.description);
        dest.writeByte(this.singlePrice ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected SeatDetails_DTO(Parcel in) {
        this.seatChoosing = in.readByte() != 0;
        this.seatsLeft = in.readInt();
        this.additionalValue = in.readDouble();
        this.description = in.readString();
        this.singlePrice = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SeatDetails_DTO> CREATOR = new Parcelable.Creator<SeatDetails_DTO>() {
        @Override
        public SeatDetails_DTO createFromParcel(Parcel source) {
            return new SeatDetails_DTO(source);
        }

        @Override
        public SeatDetails_DTO[] newArray(int size) {
            return new SeatDetails_DTO[size];
        }
    };
}

/*
 * Carries the discount data of a promo-code fare. It is filled from JSON by fromBelnolorPlatform
 * (decode delegates to it), written to JSON by encode, and passed between Android components as a
 * Parcelable. On read, each JSON key is handled on its own and absent keys are skipped. On write,
 * numeric fields equal to -1 and null strings are skipped. The parcel order is id, discountValue,
 * title, discountType, discount, and the Parcel constructor must read in that same order.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class PromocodeFare_DTO extends Belnolor_DTO {
    private int id;
    private double discountValue;
    private String title;
    private String discountType;
    private int discount;


    /**
     * Leaves the numbers at 0 and the strings null. encode then writes id, discountValue and
     * discount as 0, because only -1 is skipped, and omits title and discountType.
     */
    public PromocodeFare_DTO() {

    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            // Each field changes only when its key is present, so decoding into an existing object
            // keeps the old values for missing keys. A bad value throws and stops every field
            // after it.
            if(object.has("id")){
                this.id = object.getInt("id");
                Log.d("ID", String.valueOf(id));
            }
            if(object.has("discountValue")){
                this.discountValue = object.getDouble("discountValue");
                Log.d("DISCONT VALUE", String.valueOf(discountValue));
            }
            if(object.has("title")){
                this.title = object.getString("title");
                Log.d("TITILE", title);
            }
            if(object.has("discountType")){
                this.discountType = object.getString("discountType");
                Log.d("DISCONT TYPE", discountType);
            }
            if(object.has("discount")){
                this.discount = object.getInt("discount");
                Log.d("DISCOUNT", String.valueOf(discount));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            // -1 acts as the "not set" marker for numbers. For example, an id of -1 adds no "id"
            // key, while an id of 0 is written.
            if(id != -1) {
                jsonObject.put("id", this.id);
            }
            // The double is compared with -1 exactly, so only -1.0 is skipped. A value such as
            // -0.5 is still written.
            if(discountValue != -1) {
                jsonObject.put("discountValue", this.discountValue);
            }
            if(title != null) {
                jsonObject.put("title", this.title);
            }
            if(discountType != null) {
                jsonObject.put("discountType", this.discountType);
            }
            if(discount != -1) {
                jsonObject.put("discount", this.discount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as fromBelnolorPlatform, so the same absent-key rules apply.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the reads in the Parcel constructor, since parcels carry no
        // field names.
        parcel.writeInt(id);
        parcel.writeDouble(discountValue);
        parcel.writeString(title);
        parcel.writeString(discountType);
        parcel.writeInt(discount);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray only allocates a typed array
     * of nulls.
     */
    public static final Parcelable.Creator<PromocodeFare_DTO> CREATOR = new Parcelable.Creator<PromocodeFare_DTO>() {
        @Override
        public PromocodeFare_DTO createFromParcel(Parcel in) {
            return new PromocodeFare_DTO(in);
        }

        @Override
        public PromocodeFare_DTO[] newArray(int size) {
            return new PromocodeFare_DTO[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel. Reordering either side shifts values into the
     * wrong fields, for example putting the title into discountType.
     */
    protected PromocodeFare_DTO(Parcel parcel){
        this.id = parcel.readInt();
        this.discountValue = parcel.readDouble();
        this.title = parcel.readString();
        this.discountType = parcel.readString();
        this.discount = parcel.readInt();
    }
}

/*
 * Holds one payment type with its value and maps the pair to a single-key JSON object, such as
 * {"evoMerchantId": value}, and to a Parcel. The enum's getKey and parseOption translate between a
 * type and its JSON key. Equality and the hash use only the type, so two instances with different
 * values count as equal.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one payment type and its value, read from, and written to, a single JSON key.
 */
public class PaymentOption_DTO extends Belnolor_DTO {


    public PaymentType paymentType;
    private String value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PaymentOption_DTO)) return false;
        PaymentOption_DTO that = (PaymentOption_DTO) o;
        // Compares types by ordinal and ignores value. Both sides need a non-null paymentType,
        // because ordinal() is called on each.
        return this.paymentType.ordinal() == that.paymentType.ordinal();
    }

    @Override
    public int hashCode() {
        return Objects.hash(paymentType);
    }

    @Override
    public void fromBelnolorPlatform(JSONObject j) {

        if (j == null)
            return;
        
        try {

            // Every key overwrites both fields, so with several keys the one iterated last wins,
            // and an empty object leaves both fields unchanged. Any key other than evoMerchantId
            // becomes MBWAY_POS_ID.
            Iterator<String> keys = j.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                paymentType = PaymentType.parseOption(key);
                value = j.getString(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void encode(JSONObject j) {

        try {

            // Needs a non-null paymentType. The key comes from getKey, which reverses parseOption.
            j.put(paymentType.getKey(), value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject j) {
        fromBelnolorPlatform(j);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the ordinal, or -1 when there is no type, and drops the value when there is no
        // type. The reading side must use the same enum order.
        dest.writeInt(this.paymentType == null ? -1 : this.paymentType.ordinal());
        dest.writeString(this.paymentType == null ? null : this.value);
    }

    public void readFromParcel(Parcel source) {

        int tmpPaymentType = source.readInt();
        // Maps the stored ordinal back to a constant, so reordering the enum constants changes
        // what parceled data means.
        this.paymentType = tmpPaymentType == -1 ? null : PaymentType.values()[tmpPaymentType];
        this.value = source.readString();
    }

    public PaymentOption_DTO() {
    }

    public PaymentOption_DTO(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public PaymentOption_DTO(PaymentType paymentType, String value) {
        this.paymentType = paymentType;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    protected PaymentOption_DTO(Parcel in) {
        int tmpPaymentType = in.readInt();
        this.paymentType = tmpPaymentType == -1 ? null : PaymentType.values()[tmpPaymentType];
        this.value = in.readString();
    }

    public static final Parcelable.Creator<PaymentOption_DTO> CREATOR = new Parcelable.Creator<PaymentOption_DTO>() {
        @Override
        public PaymentOption_DTO createFromParcel(Parcel source) {
            return new PaymentOption_DTO(source);
        }

        @Override
        public PaymentOption_DTO[] newArray(int size) {
            return new PaymentOption_DTO[size];
        }
    };

    public enum PaymentType {

        MBWAY_POS_ID,
        EVO_MERCHANT_ID;

        public String getKey() {
            switch (this) {
                case EVO_MERCHANT_ID: return "evoMerchantId";
                // MBWAY_POS_ID and any unmatched case share this default key.
                case MBWAY_POS_ID: default: return "mbWayPosId";
            }
        }

        public static PaymentType parseOption(String key) {

            // Matching ignores case, so "EVOMERCHANTID" gives EVO_MERCHANT_ID. Every other key,
            // including null, gives MBWAY_POS_ID.
            return "evoMerchantId".equalsIgnoreCase(key) ? PaymentType.EVO_MERCHANT_ID : PaymentType.MBWAY_POS_ID;
        }
    }
}

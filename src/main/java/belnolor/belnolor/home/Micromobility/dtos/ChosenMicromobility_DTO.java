/*
 * Carries a chosen offer between Android components as a parcel: its operator, a nested Pricing, a
 * list of limits and the item's options. Its three JSON hooks leave the object unchanged, so its
 * state comes only from the constructor, the setters, the public fields and the parcel; Pricing is
 * the one part that reads platform JSON. The parcel constructor and writeToParcel keep the same
 * four-field order.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ChosenMicromobility_DTO extends Belnolor_DTO implements Parcelable {
    public Operator operator ;
    public Pricing pricing;
    public ArrayList<Limits> limits ;
    /**
     * The constructor does not set this; it stays null until setOptions or the parcel constructor
     * assigns it, and a null is written and read back as null.
     */
    public MicromobilityItem.Options options;

    public ChosenMicromobility_DTO(Operator operator, Pricing pricing,  ArrayList<Limits> limits){
        this.operator = operator;
        this.pricing = pricing;
        this.limits = limits ;
    }


    /**
     * Reads operator, pricing, limits and options in the order writeToParcel writes them. Nested
     * objects are rebuilt through their own class loaders, and the limits through Limits.CREATOR,
     * because writeTypedList stores no class name.
     */
    protected ChosenMicromobility_DTO(Parcel in) {
        this.operator =  in.readParcelable(Operator.class.getClassLoader());
        this.pricing = in.readParcelable(Pricing.class.getClassLoader());
        this.limits = in.createTypedArrayList(Limits.CREATOR);
        this.options = in.readParcelable(MicromobilityItem.Options.class.getClassLoader());
    }

    public static final Creator<ChosenMicromobility_DTO> CREATOR = new Creator<ChosenMicromobility_DTO>() {
        @Override
        public ChosenMicromobility_DTO createFromParcel(Parcel in) {
            return new ChosenMicromobility_DTO(in);
        }

        @Override
        public ChosenMicromobility_DTO[] newArray(int size) {
            return new ChosenMicromobility_DTO[size];
        }
    };

    @Override
    public void decode(JSONObject in) {

    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {

    }

    @Override
    public void encode(JSONObject jsonObject) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(operator, flags);
        dest.writeParcelable(pricing,flags);
        dest.writeTypedList(limits);
        dest.writeParcelable(options, flags);
    }

    /**
     * A price rule for an offer: a charging Type plus price and minAmount as whole numbers, both 0
     * until set. Only fromBelnolorPlatform fills it from JSON; decode and encode leave it
     * unchanged.
     */
    public static class Pricing extends Belnolor_DTO implements Parcelable {
        public Type type ;
        public int price = 0;
        public int minAmount = 0 ;

        public enum Type {
            FREE,
            PER_MINUTE,
            PER_RIDE,
            PER_DISTANCE,
            PER_DAY
        }

        public Pricing() {

        }

        public Pricing(Type type, int price, int minAmount) {
            this.type = type ;
            this.price = price ;
            this.minAmount = minAmount ;
        }

        protected Pricing(Parcel in) {
            type = Type.valueOf(in.readString());
            price = in.readInt();
            minAmount =in.readInt();
        }

        public static final Creator<Pricing> CREATOR = new Creator<Pricing>() {
            @Override
            public Pricing createFromParcel(Parcel in) {
                return new Pricing(in);
            }

            @Override
            public Pricing[] newArray(int size) {
                return new Pricing[size];
            }
        };

        /**
         * Maps platform keys onto fields. "type" is uppercased to a constant, so "per_minute"
         * becomes PER_MINUTE, and "value" fills price. A missing key keeps the previous value, so
         * a default-built Pricing keeps 0 for price and minAmount. A type with no matching
         * constant raises IllegalArgumentException, which this JSONException catch does not
         * handle.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("type"))
                    type = Type.valueOf(jsonObject.getString("type").toUpperCase()) ;
                if (jsonObject.has("value"))
                    price = jsonObject.getInt("value");
                if (jsonObject.has("minAmount"))
                    minAmount = jsonObject.getInt("minAmount");
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {

        }

        @Override
        public void encode(JSONObject jsonObject) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the order the parcel constructor reads. type must be set, because its name is
         * taken directly here and the reader turns it back with Type.valueOf without a null
         * branch.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type.name());
            dest.writeInt(price);
            dest.writeInt(minAmount);
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getMinAmount() {
            return minAmount;
        }

        public void setMinAmount(int minAmount) {
            this.minAmount = minAmount;
        }
    }

    public MicromobilityItem.Options getOptions() {
        return options;
    }

    public void setOptions(MicromobilityItem.Options options) {
        this.options = options;
    }

    public ArrayList<Limits> getLimits() {
        return limits;
    }

    public void setLimits(ArrayList<Limits> limits) {
        this.limits = limits;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }
}

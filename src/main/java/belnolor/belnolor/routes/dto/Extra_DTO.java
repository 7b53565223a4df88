/*
 * Models a purchasable extra, either seat choosing or extra luggage, together with its list of
 * items, and moves it between platform JSON, Android Parcel form and deep copies.
 * fromBelnolorPlatform and decode fill only the fields whose keys are present. encode writes only
 * fields that differ from their -1 or null sentinels. Each writeToParcel must write fields in the
 * same order that its Parcel constructor reads them. An Extra_DTO owns a list of Item, each Item
 * may own a MaxDimensions and a Fare_DTO.QRCode that parse and encode themselves, and Item can
 * also build a localized rule text from its limits.
 */
package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.utils.Utils;

public class Extra_DTO extends Belnolor_DTO {

    /**
     * The constant names are the wire strings: fromBelnolorPlatform resolves them with
     * Type.valueOf after lower-casing, and encode writes type.toString(). The Parcel form stores
     * the ordinal instead, so renaming a constant changes the JSON format and reordering constants
     * changes the parcel mapping.
     */
    public enum Type {
        seat_choosing, extra_luggage
    }

    private Type type;
    /**
     * Starts at 0, not at the -1 that encode treats as unset, so a fresh or partly parsed extra
     * still writes a value of 0.
     */
    private double value = 0;
    private String description;
    private int id = -1;
    /**
     * Starts empty rather than null because encode calls size() on it directly.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Like value, starts at 0 rather than -1, so encode writes it unless it was explicitly set to
     * -1.
     */
    private int quantity = 0;

    public Extra_DTO() {
    }

    /**
     * One selectable unit of an extra, with price, counts, per-passenger and per-trip limits,
     * optional size and weight limits, an optional QR code and a seat. Numeric fields holding -1
     * and object fields holding null count as unset and are left out of JSON.
     */
    public static class Item extends Belnolor_DTO {
        private int id = -1;
        private String name;
        private double value = -1;
        private int quantity = -1;
        private int tripQuantity = -1;
        private MaxDimensions maxDimensions;
        private double maxWeight = -1;
        private String description;
        private int limitPerPassenger = -1;
        private int limitPerTrip = -1;
        private boolean requiresSeatSelection = false;
        private Fare_DTO.QRCode qrCode;
        private String seat;

        public Item() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Both nested parcelables are
         * resolved with their own class loaders and come back null if null was written.
         */
        protected Item(Parcel in) {
            id = in.readInt();
            name = in.readString();
            value = in.readDouble();
            quantity = in.readInt();
            tripQuantity = in.readInt();
            maxDimensions = in.readParcelable(MaxDimensions.class.getClassLoader());
            maxWeight = in.readDouble();
            description = in.readString();
            limitPerPassenger = in.readInt();
            limitPerTrip = in.readInt();
            // The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
            requiresSeatSelection = in.readByte() != 0;
            qrCode = in.readParcelable(Fare_DTO.QRCode.class.getClassLoader());
            seat = in.readString();
        }

        /**
         * MaxDimensions is copied into a new object, but the QRCode reference is assigned
         * directly, so the copy and the source share the same QRCode instance.
         */
        public Item(Item other) {
            this.id = other.getId();
            this.name = other.getName();
            this.value = other.getValue();
            this.quantity = other.getQuantity();
            this.tripQuantity = other.getTripQuantity();
            if (other.getMaxDimensions() != null) {
                this.maxDimensions = new MaxDimensions(other.getMaxDimensions());
            }
            this.maxWeight = other.getMaxWeight();
            if (other.getDescription() != null) {
                this.description = other.getDescription();
            }
            this.limitPerPassenger = other.getLimitPerPassenger();
            this.limitPerTrip = other.getLimitPerTrip();
            this.requiresSeatSelection = other.requiresSeatSelection;
            this.qrCode = other.getQrCode();
            this.seat = other.getSeat();
        }

        /**
         * True as soon as dimensions, a weight or a description is set. A weight of exactly -1
         * counts as absent.
         */
        public boolean hasAdditionalInfo() {
            return maxDimensions != null || maxWeight != -1 || description != null;
        }

        /**
         * Builds one space-separated text from three parts in this order: weight, dimensions, then
         * seat reservation. Below Android P, or for a measurement system other than SI, UK or US,
         * the unit stays empty and no weight is added, yet dimensions still print. For example, an
         * SI locale with maxWeight 20, dimensions 55x40x20 and requiresSeatSelection true gives
         * the kg text, a space, the dimensions text with the cm unit, a space, and the reservation
         * text. The method returns an empty string when no part applies.
         */
        public String getRuleString(Context context) {
            String unit = "";
            StringBuilder rule = new StringBuilder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocaleData.MeasurementSystem measurementSystem = LocaleData.getMeasurementSystem(ULocale.getDefault());
                if (measurementSystem.equals(LocaleData.MeasurementSystem.SI)) {
                    unit = context.getString(R.string.cm);
                    if (maxWeight != -1)
                        rule.append(String.format(context.getString(R.string.extra_luggage_weight_kg), Utils.checkWeightMeasure(maxWeight)));
                } else if (measurementSystem.equals(LocaleData.MeasurementSystem.UK) || measurementSystem.equals(LocaleData.MeasurementSystem.US)) {
                    unit = context.getString(R.string.inch);
                    if (maxWeight != -1)
                        rule.append(String.format(context.getString(R.string.extra_luggage_weight_bl), Utils.checkWeightMeasure(maxWeight)));
                }
            }
            if (maxDimensions != null) {
                // A separator is added only when text already precedes it, so the result never
                // starts with a space.
                if (!rule.toString().equals("")) {
                    rule.append(" ");
                }
                // Passes length, width, height and then the unit, so the format resource must take
                // four arguments in that order.
                rule.append(String.format(context.getString(R.string.extra_luggage_dimensions), Utils.checkDimensionsMeasure(maxDimensions.getLength()), Utils.checkDimensionsMeasure(maxDimensions.getWidth()), Utils.checkDimensionsMeasure(maxDimensions.getHeight()), unit));
            }

            if (requiresSeatSelection) {
                if (!rule.toString().equals("")) {
                    rule.append(" ");
                }
                rule.append(context.getString(R.string.extra_luggage_reservation));
            }
            return rule.toString();
        }

        public Item(int id, String name, double value, int quantity, int tripQuantity, MaxDimensions maxDimensions, double maxWeight, String description, int limitPerPassenger, int limitPerTrip, boolean requiresSeatSelection, Fare_DTO.QRCode qrCode, String seat) {
            this.id = id;
            this.name = name;
            this.value = value;
            this.quantity = quantity;
            this.tripQuantity = tripQuantity;
            this.maxDimensions = maxDimensions;
            this.maxWeight = maxWeight;
            this.description = description;
            this.limitPerPassenger = limitPerPassenger;
            this.limitPerTrip = limitPerTrip;
            this.requiresSeatSelection = requiresSeatSelection;
            this.qrCode = qrCode;
            this.seat = seat;
        }

        /**
         * Overwrites only the fields whose key is present, so missing keys keep their current
         * values. A JSONException, for example a key holding a value of the wrong type, stops
         * parsing at that key: earlier fields stay set, later ones are skipped, and the error is
         * only printed.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject data) {
            try {
                if (data.has("id")) {
                    id = data.getInt("id");
                }
                if (data.has("name")) {
                    name = data.getString("name");
                }
                if (data.has("value")) {
                    value = data.getDouble("value");
                }
                if (data.has("quantity")) {
                    quantity = data.getInt("quantity");
                }
                if (data.has("tripQuantity")) {
                    tripQuantity = data.getInt("tripQuantity");
                }
                if (data.has("maxDimensions")) {
                    // The anonymous subclass parses the nested object in its initializer. A
                    // JSONException there propagates out of the instance creation into the
                    // surrounding catch, leaving maxDimensions unassigned.
                    maxDimensions = new MaxDimensions() {
                        {
                            fromBelnolorPlatform(data.getJSONObject("maxDimensions"));
                        }
                    };
                }
                if (data.has("maxWeight")) {
                    maxWeight = data.getDouble("maxWeight");
                }
                if (data.has("description")) {
                    description = data.getString("description");
                }

                if (data.has("limitPerPassenger")) {
                    limitPerPassenger = data.getInt("limitPerPassenger");
                }
                if (data.has("limitPerTrip")) {
                    limitPerTrip = data.getInt("limitPerTrip");
                }
                if (data.has("requiresSeatSelection")) {
                    requiresSeatSelection = data.getBoolean("requiresSeatSelection");
                }
                // The JSON key is "QRCode" in both directions, even though the field is qrCode.
                if (data.has("QRCode")) {
                    qrCode = new Fare_DTO.QRCode() {
                        {
                            fromBelnolorPlatform(data.getJSONObject("QRCode"));
                        }
                    };
                }
                if (data.has("seat")) {
                    seat = data.getString("seat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes only fields that are not at their sentinel, so a value that really equals -1 is
         * dropped. Nested objects are written through their own getJSONObject.
         */
        @Override
        public void encode(JSONObject object) {
            try {
                if (id != -1) {
                    object.put("id", id);
                }
                if (name != null) {
                    object.put("name", name);
                }
                if (value != -1) {
                    object.put("value", value);
                }
                if (quantity != -1) {
                    object.put("quantity", quantity);
                }
                if (tripQuantity != -1) {
                    object.put("tripQuantity", tripQuantity);
                }
                if (maxDimensions != null) {
                    object.put("maxDimensions", maxDimensions.getJSONObject());
                }
                if (maxWeight != -1) {
                    object.put("maxWeight", maxWeight);
                }
                if (description != null) {
                    object.put("description", description);
                }

                if (limitPerPassenger != -1) {
                    object.put("limitPerPassenger", limitPerPassenger);
                }
                if (limitPerTrip != -1) {
                    object.put("limitPerTrip", limitPerTrip);
                }
                // This flag has no unset state and is always written, including false.
                object.put("requiresSeatSelection", requiresSeatSelection);
                if (qrCode != null) {
                    object.put("QRCode", qrCode.getJSONObject());
                }
                if (seat != null) {
                    object.put("seat", seat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Compares only id, value, quantity, tripQuantity and name. Limits, dimensions, QR code
         * and seat are ignored, so items that differ only in seat are equal. hashCode must use the
         * same field set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Item)) return false;
            Item item = (Item) o;
            // Double.compare is used instead of ==, so two NaN values count as equal and 0.0
            // differs from -0.0, which stays consistent with the boxed double in hashCode.
            return getId() == item.getId() &&
                    Double.compare(item.getValue(), getValue()) == 0 &&
                    getQuantity() == item.getQuantity() &&
                    getTripQuantity() == item.getTripQuantity() &&
                    Objects.equals(getName(), item.getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getId(), getName(), getValue(), getQuantity(), getTripQuantity());
        }

        @Override
        public void decode(JSONObject json) {
            fromBelnolorPlatform(json);
        }

        public Fare_DTO.QRCode getQrCode() {
            return qrCode;
        }

        public void setQrCode(Fare_DTO.QRCode qrCode) {
            this.qrCode = qrCode;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public int getTripQuantity() {
            return tripQuantity;
        }

        public void setTripQuantity(int tripQuantity) {
            this.tripQuantity = tripQuantity;
        }

        public MaxDimensions getMaxDimensions() {
            return maxDimensions;
        }

        public void setMaxDimensions(MaxDimensions maxDimensions) {
            this.maxDimensions = maxDimensions;
        }

        public double getMaxWeight() {
            return maxWeight;
        }

        public void setMaxWeight(double maxWeight) {
            this.maxWeight = maxWeight;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getLimitPerPassenger() {
            return limitPerPassenger;
        }

        public void setLimitPerPassenger(int limitPerPassenger) {
            this.limitPerPassenger = limitPerPassenger;
        }

        public int getLimitPerTrip() {
            return limitPerTrip;
        }

        public void setLimitPerTrip(int limitPerTrip) {
            this.limitPerTrip = limitPerTrip;
        }

        public boolean isRequiresSeatSelection() {
            return requiresSeatSelection;
        }

        public void setRequiresSeatSelection(boolean requiresSeatSelection) {
            this.requiresSeatSelection = requiresSeatSelection;
        }

        public String getSeat() {
            return seat;
        }

        public void setSeat(String seat) {
            this.seat = seat;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * This field order is the parcel format that Item(Parcel) reads back, so a new field must
         * go at the same position in both.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeDouble(value);
            dest.writeInt(quantity);
            dest.writeInt(tripQuantity);
            dest.writeParcelable(maxDimensions, flags);
            dest.writeDouble(maxWeight);
            dest.writeString(description);
            dest.writeInt(limitPerPassenger);
            dest.writeInt(limitPerTrip);
            dest.writeByte((byte) (requiresSeatSelection ? 1 : 0));
            dest.writeParcelable(qrCode, flags);
            dest.writeString(seat);
        }

        /**
         * Extra_DTO(Parcel) passes this creator to createTypedArrayList to rebuild each item.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        /**
         * Integer size limits where -1 marks a side as unset. They are parsed, encoded and
         * parceled the same way as the enclosing Item.
         */
        public static class MaxDimensions extends Belnolor_DTO {
            private int length = -1;
            private int width = -1;
            private int height = -1;

            public MaxDimensions() {
            }

            protected MaxDimensions(Parcel in) {
                length = in.readInt();
                width = in.readInt();
                height = in.readInt();
            }

            public MaxDimensions(MaxDimensions other) {
                this.length = other.getLength();
                this.width = other.getWidth();
                this.height = other.getHeight();
            }

            /**
             * Behaves like Item's parsing: absent keys keep their values, and a JSONException
             * stops at the failing key.
             */
            @Override
            public void fromBelnolorPlatform(JSONObject data) {
                try {
                    if (data.has("length")) {
                        length = data.getInt("length");
                    }
                    if (data.has("width")) {
                        width = data.getInt("width");
                    }
                    if (data.has("height")) {
                        height = data.getInt("height");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Each side is written only when it is not -1, so a box with only length set encodes
             * as a one-key object.
             */
            @Override
            public void encode(JSONObject object) {
                try {
                    if (length != -1) {
                        object.put("length", length);
                    }
                    if (width != -1) {
                        object.put("width", width);
                    }
                    if (height != -1) {
                        object.put("height", height);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void decode(JSONObject json) {
                fromBelnolorPlatform(json);
            }

            public int getLength() {
                return length;
            }

            public void setLength(int length) {
                this.length = length;
            }

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public int getHeight() {
                return height;
            }

            public void setHeight(int height) {
                this.height = height;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(length);
                dest.writeInt(width);
                dest.writeInt(height);
            }

            public static final Parcelable.Creator<MaxDimensions> CREATOR = new Parcelable.Creator<MaxDimensions>() {
                @Override
                public MaxDimensions createFromParcel(Parcel in) {
                    return new MaxDimensions(in);
                }

                @Override
                public MaxDimensions[] newArray(int size) {
                    return new MaxDimensions[size];
                }
            };
        }
    }

    /**
     * Copies the item list element by element through Item's copy constructor, so adding, removing
     * or editing items in the copy leaves the source list untouched, apart from the shared QRCode
     * objects.
     */
    public Extra_DTO(Extra_DTO other) {
        this.type = other.getType();
        this.value = other.getValue();
        this.description = other.getDescription();
        this.id = other.getId();
        this.items = new ArrayList<>();
        for (Item item : other.getItems()) {
            this.items.add(new Item(item));
        }
        this.quantity = other.getQuantity();
    }

    /**
     * Type comes in as its ordinal, with -1 meaning null, mirroring writeToParcel. Type.values()
     * indexes by ordinal, so the enum order must be the same when the parcel is written and when
     * it is read.
     */
    protected Extra_DTO(Parcel in) {
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : Type.values()[tmpType];
        value = in.readDouble();
        description = in.readString();
        id = in.readInt();
        // Rebuilds the list written by writeTypedList, creating each element with Item.CREATOR.
        items = in.createTypedArrayList(Item.CREATOR);
        quantity = in.readInt();
    }

    /**
     * Overwrites only the fields present in data, and ignores a type that is not a string. The
     * type text is lower-cased before Type.valueOf, so "EXTRA_LUGGAGE" maps to extra_luggage. An
     * unknown name throws IllegalArgumentException, which this JSONException handler does not
     * catch.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject data) {
        try {
            if (data.has("type")) {
                if (data.get("type") instanceof String) {
                    String typeString = data.getString("type");
                    // The platform may send the misspelled "seat_chosing"
                    if (typeString.equals("seat_chosing"))
                        typeString = "seat_choosing";
                    type = Type.valueOf(typeString.toLowerCase());
                }
            }
            if (data.has("value")) {
                value = data.getDouble("value");
            }
            if (data.has("description")) {
                description = data.getString("description");
            }
            if (data.has("id")) {
                id = data.getInt("id");
            }
            // A present "items" key replaces the whole list, even when the array is empty. If one
            // element fails to parse, the loop stops and only the items before it are kept.
            if (data.has("items")) {
                items = new ArrayList<>();
                JSONArray itemsArray = data.getJSONArray("items");
                for (int i = 0; i < itemsArray.length(); i++) {
                    // The index is copied into an effectively final local so the anonymous Item
                    // initializer can capture it.
                    int finalI = i;
                    items.add(new Item() {
                        {
                            fromBelnolorPlatform(itemsArray.getJSONObject(finalI));
                        }
                    });
                }
            }
            if (data.has("quantity")) {
                quantity = data.getInt("quantity");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type is written by its constant name, which fromBelnolorPlatform accepts back. The items key
     * is left out when the list is empty.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (type != null) {
                object.put("type", type.toString());
            }
            if (value != -1) {
                object.put("value", value);
            }
            if (description != null) {
                object.put("description", description);
            }
            if (id != -1) {
                object.put("id", id);
            }
            if (items.size() > 0) {
                // This local array shadows the items field, which is why the loop reads
                // this.items.
                JSONArray items = new JSONArray();
                for (Item item : this.items) {
                    items.put(item.getJSONObject());
                }
                object.put("items", items);
            }
            if (quantity != -1) {
                object.put("quantity", quantity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        fromBelnolorPlatform(json);
    }

    /**
     * Extras are equal whenever their types match, regardless of value, id or items. A Set or
     * contains() therefore treats any two extras of the same type as duplicates, and two extras
     * with a null type are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Extra_DTO)) return false;
        Extra_DTO extra_dto = (Extra_DTO) o;
        return getType() == extra_dto.getType();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType());
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Extra_DTO(Parcel). Items go through writeTypedList, so each Item
     * writes its own fields in sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeDouble(value);
        dest.writeString(description);
        dest.writeInt(id);
        dest.writeTypedList(items);
        dest.writeInt(quantity);
    }

    public static final Parcelable.Creator<Extra_DTO> CREATOR = new Parcelable.Creator<Extra_DTO>() {
        @Override
        public Extra_DTO createFromParcel(Parcel in) {
            return new Extra_DTO(in);
        }

        @Override
        public Extra_DTO[] newArray(int size) {
            return new Extra_DTO[size];
        }
    };
}

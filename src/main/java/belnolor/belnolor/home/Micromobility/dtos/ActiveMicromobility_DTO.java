/*
 * Holds one ride's state (ride and item ids, start and expiry timestamps, name, battery level,
 * item and vehicle kind, operator and a list of limits) and moves it between JSON and Android
 * parcels. decode and encode use the same key names, so JSON written by encode can be read back by
 * decode. fromBelnolorPlatform reads nearly the same keys, except that the operator comes from
 * "partner" and the battery is read as an integer. Both JSON readers overwrite only the fields
 * whose keys are present, and they append to the existing limits list rather than replacing it.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Active ride state. It is filled from the app's own JSON (decode/encode) or from platform JSON
 * (fromBelnolorPlatform), and passed between components as a Parcelable.
 */
public class ActiveMicromobility_DTO extends Belnolor_DTO implements Parcelable {
    private String rideId ;
    private String itemId ;
    private String startTimestamp ;
    private String endTimestamp;
    private String name ;
    private double batteryPercent ;
    private ItemType itemType ;
    private VehicleType vehicleType ;
    private Operator operator ;
    /**
     * Starts empty so the JSON readers can append to it straight away; a list given to the
     * ten-argument constructor or setLimits replaces it, and later reads append to that list
     * instead.
     */
    private ArrayList<Limits> limits = new ArrayList<>();
    public ActiveMicromobility_DTO(){}

    /**
     * Reads fields in the same order writeToParcel writes them: five strings, a double, two
     * serialized enums, the operator and the typed limits list. Adding or moving a field needs the
     * same change in both places, or every later read picks up the wrong data.
     */
    protected ActiveMicromobility_DTO(Parcel in) {
        rideId = in.readString();
        itemId = in.readString();
        startTimestamp = in.readString();
        endTimestamp = in.readString();
        name = in.readString();
        batteryPercent = in.readDouble();
        // The enums travel as Serializable, so a type left unset is written as null and comes back
        // as null.
        itemType = (ItemType) in.readSerializable();
        vehicleType = (VehicleType) in.readSerializable();
        operator = in.readParcelable(Operator.class.getClassLoader());
        limits = in.createTypedArrayList(Limits.CREATOR);
    }

    public static final Creator<ActiveMicromobility_DTO> CREATOR = new Creator<ActiveMicromobility_DTO>() {
        @Override
        public ActiveMicromobility_DTO createFromParcel(Parcel in) {
            return new ActiveMicromobility_DTO(in);
        }

        @Override
        public ActiveMicromobility_DTO[] newArray(int size) {
            return new ActiveMicromobility_DTO[size];
        }
    };



    /**
     * Stores the given limits list itself, not a copy, so later changes made through either
     * reference are seen by both.
     */
    public ActiveMicromobility_DTO(String rideId, String itemId, String startTimestamp, String endTimestamp, String name, double batteryPercentm, ItemType itemType, VehicleType vehicleType, Operator operator, ArrayList<Limits> limits) {
        this.rideId = rideId;
        this.itemId = itemId;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp ;
        this.name = name;
        this.batteryPercent = batteryPercentm ;
        this.itemType = itemType;
        this.vehicleType = vehicleType;
        this.operator = operator;
        this.limits = limits;
    }

    /**
     * Reads the app's own layout, the counterpart of encode: createdAt and expiresAt fill the
     * start and end timestamps. Only JSONException is caught, so an itemType or vehicleType string
     * that uppercases to no constant, such as "car", raises IllegalArgumentException out of this
     * method, with the fields read before it already set.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        try {
            if (jsonObject.has("rideId"))
                rideId = jsonObject.getString("rideId") ;
            if (jsonObject.has("itemId"))
                itemId = jsonObject.getString("itemId") ;
            if (jsonObject.has("createdAt"))
                startTimestamp = jsonObject.getString("createdAt") ;
            if (jsonObject.has("expiresAt"))
                endTimestamp = jsonObject.getString("expiresAt") ;
            if (jsonObject.has("name"))
                name = jsonObject.getString("name") ;
            if (jsonObject.has("batteryPercent"))
                batteryPercent = jsonObject.getDouble("batteryPercent") ;
            if (jsonObject.has("itemType"))
                itemType = ItemType.valueOf(jsonObject.getString("itemType").toUpperCase()) ;
            if (jsonObject.has("vehicleType"))
                vehicleType = VehicleType.valueOf(jsonObject.getString("vehicleType").toUpperCase()) ;
            if (jsonObject.has("operator")) {
                // The double-brace form builds an anonymous Operator subclass and runs decode on
                // it during construction. A JSONException from getJSONObject, for example when
                // "operator" is not an object, propagates out of the initializer into the catch
                // below, so the limits are then not read.
                operator = new Operator(){{ decode(jsonObject.getJSONObject("operator")); }};
            }

            // The instanceof check makes a non-array "limits" value get skipped instead of ending
            // the remaining reads. Entries are appended, so decoding the same JSON twice into one
            // object doubles the list, for example two entries become four.
            if (jsonObject.has("limits") && jsonObject.get("limits") instanceof JSONArray) {
                final JSONArray array = jsonObject.getJSONArray("limits");
                for (int i = 0; i < array.length(); i++) {
                    final int finalI1 = i;
                    this.limits.add(new Limits() {{
                        decode(array.getJSONObject(finalI1));
                    }});
                }
            }

            if (jsonObject.has("howToUse")) {
                JSONArray array = jsonObject.getJSONArray("howToUse");
                String[] howToUse = new String[array.length()];
                for (int i =0; i<array.length(); i++){
                    howToUse[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the platform layout. Unlike decode, an unknown itemType or vehicleType is caught and
     * printed here, and the operator is built from "partner" through Operator's own platform
     * reader.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("rideId"))
                rideId = jsonObject.getString("rideId") ;
            if (jsonObject.has("itemId"))
                itemId = jsonObject.getString("itemId") ;
            if (jsonObject.has("createdAt"))
                startTimestamp = jsonObject.getString("createdAt") ;
            if (jsonObject.has("expiresAt"))
                endTimestamp = jsonObject.getString("expiresAt") ;
            if (jsonObject.has("name"))
                name = jsonObject.getString("name") ;
            if (jsonObject.has("batteryPercent"))
                batteryPercent = jsonObject.getInt("batteryPercent") ;
            // A value that matches no constant leaves the current field value.
            try {
                if (jsonObject.has("itemType"))
                    itemType = ItemType.valueOf(jsonObject.getString("itemType").toUpperCase()) ;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            try {
                if (jsonObject.has("vehicleType"))
                    vehicleType = VehicleType.valueOf(jsonObject.getString("vehicleType").toUpperCase()) ;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (jsonObject.has("partner")) {
                operator = new Operator(){{ fromBelnolorPlatform(jsonObject.getJSONObject("partner")); }};
            }

            // There is no has check on this key: when "limits" is absent, getJSONArray throws, the
            // catch below ends the method, and nothing after it is read.
            final JSONArray array = jsonObject.getJSONArray("limits");
            for (int i = 0; i < array.length(); i++) {
                final int finalI1 = i;
                this.limits.add(new Limits() {{
                    fromBelnolorPlatform(array.getJSONObject(finalI1));
                }});
            }

            if (jsonObject.has("howToUse")) {
                JSONArray howToUseArray = jsonObject.getJSONArray("howToUse");
                String[] howToUse = new String[howToUseArray.length()];
                for (int i =0; i<howToUseArray.length(); i++){
                    howToUse[i] = howToUseArray.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the keys that decode reads. In org.json, putting a null value removes the key, so
     * unset strings leave no key at all. batteryPercent is always written and is 0.0 when never
     * set. operator is put without a null check, so encode expects an operator to be set. limits
     * are written only when at least one exists, so an empty list leaves no key.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        try {
            jsonObject.put("rideId",rideId) ;
            jsonObject.put("itemId",itemId) ;
            jsonObject.put("createdAt",startTimestamp) ;
            jsonObject.put("expiresAt", endTimestamp) ;
            jsonObject.put("name",name) ;
            jsonObject.put("batteryPercent", batteryPercent) ;
            if (itemType != null)
                jsonObject.put("itemType",itemType.toString()) ;
            if (vehicleType != null)
                jsonObject.put("vehicleType",vehicleType.toString()) ;
            jsonObject.put("operator", operator.getJSONObject()) ;

            if (limits.size() > 0) {
                final JSONArray array = new JSONArray();
                for (Limits limit : limits) {
                    array.put(limit.getJSONObject());
                }
                jsonObject.put("limits", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract with the parcel constructor. writeTypedList writes each
     * Limits through its own writeToParcel without a class name, which is why the reader rebuilds
     * them with Limits.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rideId);
        dest.writeString(itemId);
        dest.writeString(startTimestamp);
        dest.writeString(endTimestamp);
        dest.writeString(name);
        dest.writeDouble(batteryPercent);
        dest.writeSerializable(itemType);
        dest.writeSerializable(vehicleType);
        dest.writeParcelable(operator,flags);
        dest.writeTypedList(limits);

    }

    public enum ItemType{
        DOCK,
        VEHICLE
    }

    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(double batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public enum VehicleType{
        BIKE,
        SCOOTER
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String timestamp) {
        this.startTimestamp = timestamp;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public ArrayList<Limits> getLimits() {
        return limits;
    }

    public void setLimits(ArrayList<Limits> limits) {
        this.limits = limits;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }
}

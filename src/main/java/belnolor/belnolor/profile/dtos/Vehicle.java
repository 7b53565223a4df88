/*
 * Holds one vehicle and moves it across three formats: an Android Parcel, an org.json JSONObject
 * and a string-keyed map for the FirebaseObject encode and decode pair. Of these, the Parcel form
 * alone carries id. toJSON and encode write name, fuel, vehicleClass, licensePlate and isDefault
 * under the public key constants, and the JSON constructor and decode read those keys back.
 */
package belnolor.belnolor.profile.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.firebase.FirebaseObject;

public class Vehicle implements FirebaseObject, Parcelable {

    /**
     * These are the key names shared by toJSON, the JSON constructor, encode and decode.
     */
    public static String NAME_KEY = "name";
    public static String FUEL_KEY = "fuel";
    public static String CLASS_KEY = "vehicleClass";
    public static String LICENSEPLATE_KEY = "licensePlate";
    public static String ISDEFAULT_KEY = "isDefault";


    private String licensePlate;

    private String name;

    private int vehicleClass;

    private int fuel;

    private boolean isDefault;

    private String id;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.licensePlate);
        dest.writeInt(this.vehicleClass);
        dest.writeInt(this.fuel);
        // The boolean travels as one byte, 1 or 0, and readers treat any non-zero byte as true.
        dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Refills an existing instance in place, using the same field order as the Parcel constructor.
     */
    public void readFromParcel(Parcel source) {
        this.licensePlate = source.readString();
        this.vehicleClass = source.readInt();
        this.fuel = source.readInt();
        this.isDefault = source.readByte() != 0;
        this.id = source.readString();
        this.name = source.readString();
    }

    protected Vehicle(Parcel in) {
        this.licensePlate = in.readString();
        this.vehicleClass = in.readInt();
        this.fuel = in.readInt();
        this.isDefault = in.readByte() != 0;
        this.id = in.readString();
        this.name = in.readString();
    }

    /**
     * Android uses this to rebuild Vehicles from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel source) {
            return new Vehicle(source);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    public Vehicle() {
    }

    public Vehicle(String licensePlate, String name, int vehicleClass, int fuel, boolean isDefault){
        this.licensePlate = licensePlate;
        this.name = name;
        this.vehicleClass = vehicleClass;
        this.fuel = fuel;
        this.isDefault = isDefault;
    }

    public Vehicle(JSONObject vehicle){
        // Fields are assigned in order, so a JSONException partway through leaves the earlier ones
        // set and the rest at defaults. For example, a missing fuel key keeps licensePlate and
        // name, but fuel and vehicleClass stay 0 and isDefault stays false.
        try {
            this.licensePlate = vehicle.getString(LICENSEPLATE_KEY);
            // name is optional here and stays null when absent.
            if (vehicle.has(NAME_KEY)) {
                this.name = vehicle.getString(NAME_KEY);
            }
            this.fuel = vehicle.getInt(FUEL_KEY);
            this.vehicleClass = vehicle.getInt(CLASS_KEY);
            this.isDefault = vehicle.getBoolean(ISDEFAULT_KEY);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVehicleClass() {
        return vehicleClass;
    }

    public void setVehicleClass(int vehicleClass) {
        this.vehicleClass = vehicleClass;
    }

    public int getFuel() {
        return fuel;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    /**
     * id is not written. org.json's put() with a null name drops the key, which the
     * JSON constructor allows for.
     */
    public JSONObject toJSON(){

        JSONObject vehicle = new JSONObject();
        try {
            vehicle.put(CLASS_KEY,this.vehicleClass);
            vehicle.put(LICENSEPLATE_KEY,this.licensePlate);
            vehicle.put(NAME_KEY,this.name);
            vehicle.put(FUEL_KEY,this.fuel);
            vehicle.put(ISDEFAULT_KEY,this.isDefault);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vehicle;
    }

    @Override
    public Map<String, Object> encode()
    {
        // All five keys are written, including name and licensePlate when they are null; id is
        // left out.
        Map<String, Object> result = new HashMap<>();
        result.put(CLASS_KEY, this.vehicleClass);
        result.put(FUEL_KEY, this.fuel);
        result.put(LICENSEPLATE_KEY, this.licensePlate);
        result.put(ISDEFAULT_KEY,this.isDefault);
        result.put(NAME_KEY,this.name);
        return result;
    }

    @Override
    public void decode(Map<String, Object> objectMap)
    {
        // The Number casts accept both Integer and Long values. A missing class, fuel or isDefault
        // key throws NullPointerException, and id is left untouched.
        this.vehicleClass = ((Number) objectMap.get(CLASS_KEY)).intValue();
        this.fuel = ((Number) objectMap.get(FUEL_KEY)).intValue();
        this.licensePlate = (String) objectMap.get(LICENSEPLATE_KEY);
        this.isDefault = (boolean) objectMap.get(ISDEFAULT_KEY);
        this.name = (String) objectMap.get(NAME_KEY);
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

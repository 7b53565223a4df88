/*
 * Holds one micromobility location, either a single station or a group, with its name, free dock
 * count and a list of Options entries; each entry is a dock or a vehicle. Options entries are
 * filled from platform JSON by the two-argument fromBelnolorPlatform, which also takes the owning
 * location's id. Both classes are Parcelable so they can travel between Android components.
 * MicromobilityItem writes its options with writeTypedList and reads them back through
 * Options.CREATOR, so the field order inside each writeToParcel must stay in step with the
 * matching Parcel constructor.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class MicromobilityItem extends Belnolor_DTO implements Parcelable {

    private String name;
    /**
     * Parcelled as the constant's name and restored with valueOf, so renaming a constant breaks
     * parcels written under the old name.
     */
    private Type type;
    private int numberOfFreeDocks;

    public int getNumberOfFreeDocks() {
        return numberOfFreeDocks;
    }

    public void setNumberOfFreeDocks(int numberOfFreeDocks) {
        this.numberOfFreeDocks = numberOfFreeDocks;
    }

    public enum Type{
        STATION,
        GROUP
    }

    /**
     * The options list is stored as given, not copied, so later changes to the caller's list show
     * up here.
     */
    public MicromobilityItem(String name, Type type, int numberOfFreeDocks, ArrayList<Options> options) {
        this.name = name;
        this.type = type;
        this.numberOfFreeDocks = numberOfFreeDocks;
        this.options = options;
    }

    private ArrayList<Options> options;

    public MicromobilityItem(){

    }

    /**
     * Reads fields in the order writeToParcel writes them: name, type name, free docks, then the
     * typed options list.
     */
    protected MicromobilityItem(Parcel in) {
        name = in.readString();
        type = Type.valueOf(in.readString());
        numberOfFreeDocks = in.readInt();
        options = in.createTypedArrayList(Options.CREATOR);
    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {

    }

    @Override
    public void encode(JSONObject obj) {

    }

    @Override
    public void decode(JSONObject obj) {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type.name());
        dest.writeInt(numberOfFreeDocks);
        dest.writeTypedList(options);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MicromobilityItem> CREATOR = new Creator<MicromobilityItem>() {
        @Override
        public MicromobilityItem createFromParcel(Parcel in) {
            return new MicromobilityItem(in);
        }

        @Override
        public MicromobilityItem[] newArray(int size) {
            return new MicromobilityItem[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<MicromobilityItem.Options> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<MicromobilityItem.Options> options) {
        this.options = options;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }



    /**
     * One dock or vehicle at a location. Number-like fields start at -1 (batteryPercent -1.0,
     * docaNumber -1) so that "not reported" can be told apart from a real zero.
     */
    public static class Options extends Belnolor_DTO implements Parcelable{

        public int getDocaNumber() {
            return docaNumber;
        }

        public void setDocaNumber(int docaNumber) {
            this.docaNumber = docaNumber;
        }

        public enum VehicleType{
            BIKE,
            SCOOTER

        }

        public enum ItemType{
            DOCK,
            VEHICLE

        }

        /**
         * Starts as an empty string rather than null, so it stays non-null unless the JSON id is a
         * string or setId is given null.
         */
        private String id = "";
        private ItemType itemType;
        private VehicleType vehicleType;
        private String name;
        private Double batteryPercent = -1.0;
        private int docaNumber = -1;
        private Operator operator;
        private String locationId;
        private String locationName;

        public Options() {

        }

        /**
         * The read order must match writeToParcel field for field: id, itemType, vehicleType,
         * name, batteryPercent, operator, docaNumber, locationId, locationName.
         */
        protected Options(Parcel in) {
            id = in.readString();
            itemType = ItemType.valueOf(in.readString());
            vehicleType = VehicleType.valueOf(in.readString());
            name = in.readString();
            batteryPercent = in.readDouble();
            operator = in.readParcelable(Operator.class.getClassLoader());
            docaNumber = in.readInt();
            locationId = in.readString();
            locationName = in.readString();
        }

        public Options(String id, ItemType itemType, VehicleType vehicleType, String name, Operator operator) {
            this.id = id;
            this.itemType = itemType;
            this.vehicleType = vehicleType;
            this.name = name;
            this.operator = operator;
        }

        /**
         * Fills this entry from one platform JSON object and records the id of the location that
         * contains it. Steps run in order inside one try, so a JSONException part way through
         * keeps the fields already set and skips the rest.
         */
        public void fromBelnolorPlatform(JSONObject obj, String locationId) {
            try {
                if (obj.has("id")){
                    if (obj.get("id") instanceof String){
                        this.id = obj.getString("id");
                    }
                }

                // "itemType" and "vehicleType" are required: a missing key throws JSONException,
                // caught below. Matching ignores case, e.g. "bike" becomes "BIKE" and maps to
                // BIKE. An unknown name makes valueOf throw IllegalArgumentException, which the
                // catch does not handle, so it reaches the caller.
                this.itemType = ItemType.valueOf(obj.getString("itemType").toUpperCase());
                this.vehicleType = VehicleType.valueOf(obj.getString("vehicleType").toUpperCase());
                if (obj.has("name")){
                    if (obj.get("name") instanceof String){
                        this.name = obj.getString("name");
                    }
                }

                if (obj.has("batteryPercent")){
                    // Any number is accepted, including a whole number such as 80 that org.json
                    // reads as an Integer. Other values are skipped and batteryPercent stays -1.0.
                    if (obj.get("batteryPercent") instanceof Number){
                        this.batteryPercent = obj.getDouble("batteryPercent");
                    }
                }

                if (obj.has("partner")){
                    // Anonymous Operator subclass whose instance initializer runs right after
                    // construction. The unqualified fromBelnolorPlatform call inside it resolves
                    // to the Operator's own method, not to this Options method. A "partner" value
                    // that is not an object throws JSONException, which the surrounding catch
                    // handles.
                    this.operator = new Operator() {{
                        fromBelnolorPlatform(obj.getJSONObject("partner"));
                    }};
                }

                // The argument must not be null, because isEmpty is called on it. An empty id
                // leaves any earlier locationId in place.
                if (!locationId.isEmpty()){

                    this.locationId = locationId;


                }

            } catch (JSONException e) {
                // Only JSONException is caught, and it is just printed, so the caller gets back a
                // partly filled entry.
                e.printStackTrace();
            }
        }


        @Override
        public void fromBelnolorPlatform(JSONObject obj) {
        }

        @Override
        public void encode(JSONObject obj) {

        }

        @Override
        public void decode(JSONObject obj) {

        }

        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * The write order must match the Parcel constructor. Enums go out as their names, and the
         * operator is written as a nested Parcelable.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(itemType.name());
            dest.writeString(vehicleType.name());
            dest.writeString(name);
            dest.writeDouble(batteryPercent);
            dest.writeParcelable(operator, flags);
            dest.writeInt(docaNumber);
            dest.writeString(locationId);
            dest.writeString(locationName);
        }

        public static final Creator<Options> CREATOR = new Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel in) {
                return new Options(in);
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };

        public String getLocationId() {
            return locationId;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public void setItemType(ItemType itemType) {
            this.itemType = itemType;
        }

        public VehicleType getVehicleType() {
            return vehicleType;
        }

        public void setVehicleType(VehicleType vehicleType) {
            this.vehicleType = vehicleType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Double getBatteryPercent() {
            return batteryPercent;
        }

        public void setBatteryPercent(Double batteryPercent) {
            this.batteryPercent = batteryPercent;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }
    }

}

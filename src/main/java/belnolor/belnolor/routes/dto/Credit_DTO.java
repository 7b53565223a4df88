/*
 * Holds one fare or bought ticket and converts it between three forms. fromBelnolorPlatform reads
 * platform JSON, encode writes the class's own JSON form and decode reads it back, and
 * writeToParcel writes an Android Parcel that the protected Parcel constructor reads. Each JSON
 * reader sets only the fields whose keys are present, so other fields keep their defaults or
 * earlier values, and nested dates are parsed by RouteDate_DTO. The fare type travels as a 1-based
 * id in JSON but as a 0-based enum ordinal in the Parcel. Identity rests on ticketId alone.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Credit_DTO extends Belnolor_DTO {

    /**
     * Constant order matters. The Parcel form stores ordinal() and reads it back through values(),
     * so reordering or inserting constants changes what stored parcels decode to. The JSON ids in
     * the two methods below are fixed by hand instead.
     */
    public enum FareType {
        ROUTE,ORIGIN_DESTINATION,FLAT,ZONES;


        // Platform fare type ids are 1-based; unknown ids fall back to ROUTE
        static FareType fromBelnolorPlatform(int id) {
            switch (id) {
                case 1:
                    return ROUTE;
                case 2:
                    return ORIGIN_DESTINATION;
                case 3:
                    return FLAT;
                case 4:
                    return ZONES;
            }
            return ROUTE;
        }

        /**
         * This is the inverse of fromBelnolorPlatform and gives the 1-based id sent as "type". For
         * example, ZONES gives 4, which reads back as ZONES.
         */
        static int getOrdinal(FareType type) {
            switch (type) {
               case ROUTE:
                    return 1;
                case ORIGIN_DESTINATION:
                    return 2;
                case FLAT:
                    return 3;
                case ZONES:
                    return 4;
            }
            return 1;
        }

    }

    /**
     * -1 marks an unset price, and encode leaves the "value" key out while the price holds -1.
     */
    private double price = -1;
    private String currency;
    private String name;
    private String fareDescription;
    private boolean allowsTransfers=false;
    private List<String> agencies;
    private List<RouteVehicle_DTO.VehicleType> means;
    /**
     * Starts at 0, not -1, so encode writes numTrips unless it was set to -1 explicitly.
     */
    private int numTrips;
    private FareType type;
    /**
     * When filled by the JSON readers, each map holds exactly the keys "fromStop" and "toStop".
     * encode writes whatever keys a map holds.
     */
    private List<Map<String, String>> stopsPairs;
    /**
     * -1 means no zone count, and encode omits "numZones" then.
     */
    private int zones = -1;
    /**
     * Starts empty rather than null, so equals, hashCode and encode's isEmpty check work before
     * any id is set. All credits without an id compare equal.
     */
    private String ticketId="";
    private RouteDate_DTO ticketBoughtTimestamp;
    private RouteDate_DTO validFrom;
    private RouteDate_DTO validTo;

    /**
     * Only the ticket id decides equality, so two credits with different prices but the same id
     * are equal. hashCode hashes the same single value to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Credit_DTO)) return false;
        Credit_DTO credit = (Credit_DTO) o;
        return Objects.equals(getTicketId(), credit.getTicketId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTicketId());
    }

    /**
     * Leaves every field at its declared default so that a JSON reader or the setters can fill it
     * afterward.
     */
    public Credit_DTO(){
        //Empty constructor
    }

    /**
     * Reads the platform's JSON. A JSONException from any field, including one thrown inside a
     * nested date, ends the whole read and is only printed. Fields read before the failing key
     * keep their new values, and later ones keep their old values.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            if (object.has("type")) {
                this.type = FareType.fromBelnolorPlatform(object.getInt("type"));
            }
            if (object.has("desc")) {
                this.name = object.getString("desc");
            }
            if (object.has("fareDescription")) {
                this.fareDescription = object.getString("fareDescription");
            }
            if (object.has("numTrips")) {
                this.numTrips = object.getInt("numTrips");
            }
            if (object.has("value")) {
                this.price = object.getDouble("value");
            }
            if (object.has("currency")) {
                this.currency = object.getString("currency");
            }
            if (object.has("allowsTransfers")) {
                // The platform may send this flag as a number or as a boolean. 0 means false and
                // any other integer means true, while any other JSON type leaves the flag
                // unchanged.
                if (object.get("allowsTransfers") instanceof Integer) {
                    this.allowsTransfers = object.getInt("allowsTransfers") != 0;
                } else if (object.get("allowsTransfers") instanceof Boolean) {
                    this.allowsTransfers = object.getBoolean("allowsTransfers");
                }
            }
            if (object.has("ticketId")) {
                this.ticketId = object.getString("ticketId");
            }
            if (object.has("ticketBoughtTimestamp")) {
                // An anonymous RouteDate_DTO subclass whose instance initializer parses the nested
                // object during construction, so the date is fully filled before it is assigned.
                this.ticketBoughtTimestamp = new RouteDate_DTO() {
                    {
                        this.fromBelnolorPlatform(object.getJSONObject("ticketBoughtTimestamp"));
                    }
                };
            }
            if (object.has("agencies")) {
                this.agencies = new ArrayList<>();
                JSONArray array = object.getJSONArray("agencies");
                for (int i = 0; i < array.length(); i++) {
                    this.agencies.add(array.getString(i));
                }
            }
            if (object.has("means")) {
                this.means = new ArrayList<>();
                JSONArray array = object.getJSONArray("means");
                for (int i = 0; i < array.length(); i++) {
                    // Names are upper-cased before lookup, so "bus" and "BUS" reach the same
                    // constant. A name that fromGoogleData does not know gives null and is stored
                    // as TRAIN.
                    this.means.add(RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i).toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i).toUpperCase()));
                }
            }
            if (object.has("stopsPairs")) {
                JSONArray stopsPairs = object.getJSONArray("stopsPairs");
                this.stopsPairs = new ArrayList<>();
                for (int i = 0; i < stopsPairs.length(); i++) {
                    JSONObject pair = stopsPairs.getJSONObject(i);
                    Map<String, String> pairHash = new HashMap<>();
                    // getString throws when either stop key is missing, which ends the whole read
                    // at this pair.
                    pairHash.put("fromStop", pair.getString("fromStop"));
                    pairHash.put("toStop", pair.getString("toStop"));
                    this.stopsPairs.add(pairHash);
                }
            }
            if (object.has("numZones")) {
                this.zones = object.getInt("numZones");
            }
            if (object.has("validFrom")) {
                // Only an object value is parsed. Any other value, such as a string or JSON null,
                // leaves validFrom as it was, and validTo below follows the same rule.
                if (object.get("validFrom") instanceof JSONObject) {
                    this.validFrom = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(object.getJSONObject("validFrom"));
                        }
                    };
                }
            }
            if (object.has("validTo")) {
                if (object.get("validTo") instanceof JSONObject) {
                    this.validTo = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(object.getJSONObject("validTo"));
                        }
                    };
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the JSON that encode writes, with nested dates going through RouteDate_DTO.decode. It
     * differs from fromBelnolorPlatform in three ways. allowsTransfers must be a boolean, means
     * are looked up without upper-casing, and validFrom and validTo must be objects or the read
     * stops with a JSONException.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            if (object.has("type")) {
                this.type = FareType.fromBelnolorPlatform(object.getInt("type"));
            }
            if (object.has("desc")) {
                this.name = object.getString("desc");
            }
            if (object.has("fareDescription")) {
                this.fareDescription = object.getString("fareDescription");
            }
            if (object.has("numTrips")) {
                this.numTrips = object.getInt("numTrips");
            }
            if (object.has("value")) {
                this.price = object.getDouble("value");
            }
            if (object.has("currency")) {
                this.currency = object.getString("currency");
            }
            if (object.has("allowsTransfers")) {
                this.allowsTransfers = object.getBoolean("allowsTransfers");
            }
            if (object.has("ticketId")) {
                this.ticketId = object.getString("ticketId");
            }
            if (object.has("ticketBoughtTimestamp")) {
                this.ticketBoughtTimestamp = new RouteDate_DTO() {
                    {
                        this.decode(object.getJSONObject("ticketBoughtTimestamp"));
                    }
                };
            }
            if (object.has("agencies")) {
                this.agencies = new ArrayList<>();
                JSONArray array = object.getJSONArray("agencies");
                for (int i = 0; i < array.length(); i++) {
                    this.agencies.add(array.getString(i));
                }
            }
            if (object.has("means")) {
                this.means = new ArrayList<>();
                JSONArray array = object.getJSONArray("means");
                for (int i = 0; i < array.length(); i++) {
                    this.means.add(RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i)) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i)));
                }
            }
            if (object.has("stopsPairs")) {
                JSONArray stopsPairs = object.getJSONArray("stopsPairs");
                this.stopsPairs = new ArrayList<>();
                for (int i = 0; i < stopsPairs.length(); i++) {
                    JSONObject pair = stopsPairs.getJSONObject(i);
                    Map<String, String> pairHash = new HashMap<>();
                    pairHash.put("fromStop", pair.getString("fromStop"));
                    pairHash.put("toStop", pair.getString("toStop"));
                    this.stopsPairs.add(pairHash);
                }
            }
            if (object.has("numZones")) {
                this.zones = object.getInt("numZones");
            }
            if (object.has("validFrom")) {
                this.validFrom = new RouteDate_DTO() {
                    {
                        this.decode(object.getJSONObject("validFrom"));
                    }
                };
            }
            if (object.has("validTo")) {
                this.validTo = new RouteDate_DTO() {
                    {
                        this.decode(object.getJSONObject("validTo"));
                    }
                };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes the fields into the given object under the same keys decode reads. Fields still at
     * their unset markers (null, -1 or an empty ticket id) are left out. A JSONException stops
     * writing at the failing key, and keys already put remain in the object.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (this.type != null) {
                // Written as the 1-based id, so FLAT is written as 3.
                object.put("type", FareType.getOrdinal(this.type));
            }
            if (this.name != null) {
                object.put("desc", this.name);
            }
            if (this.fareDescription != null) {
                object.put("fareDescription", this.fareDescription);
            }
            if (this.numTrips != -1) {
                object.put("numTrips", this.numTrips);
            }
            if (this.price != -1) {
                object.put("value", this.price);
            }
            if (this.currency != null) {
                object.put("currency", this.currency);
            }
            // Always written, since a boolean has no unset marker, so false is sent as well as
            // true.
            object.put("allowsTransfers", this.allowsTransfers);
            if (!this.ticketId.isEmpty()) {
                object.put("ticketId", this.ticketId);
            }
            if (this.ticketBoughtTimestamp != null) {
                object.put("ticketBoughtTimestamp", this.ticketBoughtTimestamp.getJSONObject());
            }

            if (this.agencies != null) {
                JSONArray array = new JSONArray();
                for (String ag : this.agencies) {
                    array.put(ag);
                }
                object.put("agencies", array);
            }
            if (this.means != null) {
                JSONArray arrayOfMeans = new JSONArray();
                for (RouteVehicle_DTO.VehicleType mean : this.means) {
                    // Each vehicle type is written as its toString text. decode later passes that
                    // text to fromGoogleData, and any text it does not recognise comes back as
                    // TRAIN.
                    arrayOfMeans.put(mean.toString());
                }
                object.put("means", arrayOfMeans);
            }

            if (this.stopsPairs != null) {
                JSONArray arrayOfStopsPairs = new JSONArray();
                for (Map<String, String> pairs : this.stopsPairs) {
                    JSONObject stopPair = new JSONObject();
                    for (Map.Entry<String, String> pairEntry : pairs.entrySet()) {
                        stopPair.put(pairEntry.getKey(), pairEntry.getValue());
                    }
                    arrayOfStopsPairs.put(stopPair);
                }
                object.put("stopsPairs", arrayOfStopsPairs);

            }
            if (this.zones != -1) {
                object.put("numZones", this.zones);
            }
            if (this.validFrom != null) {
                object.put("validFrom", this.validFrom.getJSONObject());
            }
            if (this.validTo != null) {
                object.put("validTo", this.validTo.getJSONObject());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFareDescription() {
        return fareDescription;
    }

    public void setFareDescription(String fareDescription) {
        this.fareDescription = fareDescription;
    }

    public boolean isAllowsTransfers() {
        return allowsTransfers;
    }

    public void setAllowsTransfers(boolean allowsTransfers) {
        this.allowsTransfers = allowsTransfers;
    }

    public List<String> getAgencies() {
        return agencies;
    }

    public void setAgencies(List<String> agencies) {
        this.agencies = agencies;
    }

    public List<RouteVehicle_DTO.VehicleType> getMeans() {
        return means;
    }

    public void setMeans(List<RouteVehicle_DTO.VehicleType> means) {
        this.means = means;
    }

    public int getNumTrips() {
        return numTrips;
    }

    public void setNumTrips(int numTrips) {
        this.numTrips = numTrips;
    }

    public FareType getType() {
        return type;
    }

    public void setType(Credit_DTO.FareType type) {
        this.type = type;
    }

    public List<Map<String, String>> getStopsPairs() {
        return stopsPairs;
    }

    public void setStopsPairs(List<Map<String, String>> stopsPairs) {
        this.stopsPairs = stopsPairs;
    }

    public int getZones() {
        return zones;
    }

    public void setZones(int zones) {
        this.zones = zones;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public RouteDate_DTO getTicketBoughtTimestamp() {
        return ticketBoughtTimestamp;
    }

    public void setTicketBoughtTimestamp(RouteDate_DTO ticketBoughtTimestamp) {
        this.ticketBoughtTimestamp = ticketBoughtTimestamp;
    }

    public RouteDate_DTO getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(RouteDate_DTO validFrom) {
        this.validFrom = validFrom;
    }

    public RouteDate_DTO getValidTo() {
        return validTo;
    }

    public void setValidTo(RouteDate_DTO validTo) {
        this.validTo = validTo;
    }

    /**
     * Lets Android rebuild Credit_DTO instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<Credit_DTO> CREATOR = new Parcelable.Creator<Credit_DTO>() {
        @Override
        public Credit_DTO createFromParcel(Parcel in) {
            return new Credit_DTO(in);
        }

        @Override
        public Credit_DTO[] newArray(int size) {
            return new Credit_DTO[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one side must be
     * mirrored on the other, or every later field reads the wrong bytes.
     */
    protected Credit_DTO(Parcel in) {
        this.price = in.readDouble();
        this.currency = in.readString();
        this.name = in.readString();
        this.fareDescription = in.readString();
        this.allowsTransfers = in.readByte() != 0;
        this.agencies = in.createStringArrayList();
        // The list is created first because readList fills an existing list instead of returning
        // one.
        this.means = new ArrayList<>();
        in.readList(this.means, RouteVehicle_DTO.VehicleType.class.getClassLoader());
        this.numTrips = in.readInt();
        int tmpType = in.readInt();
        // -1 stands for no type, and any other value indexes values(), so 3 gives ZONES.
        this.type = tmpType == -1 ? null : FareType.values()[tmpType];
        // stopsPairs has no slot in the parcel, so it comes back as an empty list whatever it held
        // before writing.
        this.stopsPairs = new ArrayList<>();
        this.zones = in.readInt();
        this.ticketId = in.readString();
        this.ticketBoughtTimestamp = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.validFrom = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.validTo = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    /**
     * Writes fields in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.price);
        parcel.writeString(this.currency);
        parcel.writeString(this.name);
        parcel.writeString(this.fareDescription);
        parcel.writeByte((byte) (this.allowsTransfers?1:0));
        parcel.writeStringList(this.agencies);
        parcel.writeList(this.means);
        parcel.writeInt(this.numTrips);
        // Uses the 0-based enum ordinal, unlike the 1-based JSON id. ZONES is written as 3 here
        // but as 4 by encode.
        parcel.writeInt(this.type == null ? -1 : this.type.ordinal());
        parcel.writeInt(this.zones);
        parcel.writeString(this.ticketId);
        parcel.writeParcelable(this.ticketBoughtTimestamp, i);
        parcel.writeParcelable(this.validFrom, i);
        parcel.writeParcelable(this.validTo,i);

    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}

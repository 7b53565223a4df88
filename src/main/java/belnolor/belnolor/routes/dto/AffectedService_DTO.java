/*
 * Holds one affected transit service and moves it between JSON and Parcel form.
 * fromBelnolorPlatform reads platform JSON, type-checking each value and parsing colours from hex
 * strings. encode writes only the fields that are set, and decode reads that output back. Nested
 * times are built as RouteDate_DTO objects through the matching method of the current conversion.
 * They are accepted either as a JSON object or as a string holding JSON. The Parcel constructor
 * and writeToParcel must list the fields in the same order.
 */
package belnolor.belnolor.routes.dto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteVehicle_DTO.VehicleType;

/**
 * Serialised three ways: platform JSON (fromBelnolorPlatform), local JSON (encode/decode) and
 * Parcel. Unset ints hold -1 and unset objects are null, and encode leaves both out.
 */
public class AffectedService_DTO extends Belnolor_DTO {

    /**
     * Stored as its ordinal in both JSON and Parcel, so the position of each Type constant is part
     * of the saved format.
     */
    private Type type;
    private String name;
    private String shortName;
    /**
     * -1 marks an unset colour. Color.parseColor("#FFFFFF") also yields -1, so opaque white is
     * indistinguishable from unset, and encode leaves it out.
     */
    private int routeColor = -1;
    private String agencyName;
    private String origin,
            destination;
    private RouteDate_DTO departureTime;
    /**
     * -1 marks an unset id. encode skips any id still at -1.
     */
    private int tripId = -1,
            routeId = -1,
            agencyId = -1;
    private String direction;
    private RouteDate_DTO oldDepartureTime,
            newDepartureTime;
    private VehicleType transportType;

    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor below.
     */
    public static final Parcelable.Creator<AffectedService_DTO> CREATOR
            = new Parcelable.Creator<AffectedService_DTO>() {
        public AffectedService_DTO createFromParcel(Parcel in) {
            return new AffectedService_DTO(in);
        }

        public AffectedService_DTO[] newArray(int size) {
            return new AffectedService_DTO[size];
        }
    };

    public AffectedService_DTO() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Moving, adding or removing a
     * field on only one side shifts every later value.
     */
    protected AffectedService_DTO(Parcel in) {
        int tmpType = in.readInt();
        // -1 was written for a null type. Any other value indexes Type.values(), so both sides
        // must use the same constant order.
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.name = in.readString();
        this.routeColor = in.readInt();
        this.agencyName = in.readString();
        this.origin = in.readString();
        this.destination = in.readString();
        // The RouteDate_DTO class loader lets readParcelable find that class's CREATOR. A null
        // written by writeParcelable comes back as null.
        this.departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.shortName = in.readString();
        int tmpTransportType = in.readInt();
        this.transportType = tmpTransportType == -1 ? null : VehicleType.values()[tmpTransportType];
        this.tripId = in.readInt();
        this.routeId = in.readInt();
        this.agencyId = in.readInt();
        this.direction = in.readString();
        this.oldDepartureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        this.newDepartureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            // An integer outside the range of Type is skipped.
            if(json.has("type") && json.get("type") instanceof Integer
                    && json.getInt("type") >= 0 && json.getInt("type") < Type.values().length)
                this.type = Type.values()[json.getInt("type")];

            if(json.has("name") && json.get("name") instanceof String)
                this.name = json.getString("name");

            if(json.has("shortName") && json.get("shortName") instanceof String)
                this.shortName = json.getString("shortName");

            // The colour is accepted with or without a leading '#'. For example, "FF0000" becomes
            // "#FF0000", which parses to 0xFFFF0000. A string parseColor rejects is caught, and
            // routeColor keeps its previous value.
            if(json.has("routeColor")) {
                try {
                    this.routeColor = Color.parseColor(
                            (json.getString("routeColor").startsWith("#") ? "" : "#") +
                            json.getString("routeColor"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if(json.has("agencyName") && json.get("agencyName") instanceof String)
                this.agencyName = json.getString("agencyName");

            if(json.has("origin") && json.get("origin") instanceof String)
                this.origin = json.getString("origin");

            if(json.has("destination") && json.get("destination") instanceof String)
                this.destination = json.getString("destination");

            // A nested object is read directly, while a string is first parsed as JSON. A
            // malformed string throws JSONException from the anonymous initializer, which ends
            // parsing of all later fields. Any other value type is ignored.
            if(json.has("departureTime")) {
                if (json.get("departureTime") instanceof JSONObject)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(json.getJSONObject("departureTime"));
                        }
                    };
                else if (json.get("departureTime") instanceof String)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(json.getString("departureTime")));
                        }
                    };
            }

            if(json.has("tripId") && json.get("tripId") instanceof Integer)
                this.tripId = json.getInt("tripId");

            // A string "null" in any case, with surrounding spaces, is skipped. Other strings are
            // upper-cased and mapped through fromGoogleData, and any unrecognised value becomes
            // TRAIN.
            if(json.has("transportType") &&
                    (json.get("transportType") instanceof String &&
                    !json.getString("transportType").trim().equalsIgnoreCase("null")))
                this.transportType = RouteVehicle_DTO.VehicleType.fromGoogleData(json.getString(
                        "transportType").toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN :
                        RouteVehicle_DTO.VehicleType.fromGoogleData(json.getString("transportType").toUpperCase());

            if(json.has("routeId") && json.get("routeId") instanceof Integer)
                this.routeId = json.getInt("routeId");

            if(json.has("agencyId") && json.get("agencyId") instanceof Integer)
                this.agencyId = json.getInt("agencyId");

            if(json.has("direction") && json.get("direction") instanceof String)
                this.direction = json.getString("direction");

            // Same object-or-string handling as departureTime, here for the time before the
            // change.
            if(json.has("oldDepartureTime")) {
                if (json.get("oldDepartureTime") instanceof JSONObject)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(json.getJSONObject("oldDepartureTime"));
                        }
                    };
                else if (json.get("oldDepartureTime") instanceof String)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(json.getString("oldDepartureTime")));
                        }
                    };
            }

            // Same object-or-string handling, here for the time after the change.
            if(json.has("newDepartureTime")) {
                if (json.get("newDepartureTime") instanceof JSONObject)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(json.getJSONObject("newDepartureTime"));
                        }
                    };
                else if (json.get("newDepartureTime") instanceof String)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(json.getString("newDepartureTime")));
                        }
                    };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {
        try {
            if(this.type != null)
                json.put("type", this.type.ordinal());

            if(this.name != null)
                json.put("name", this.name);

            if(this.shortName != null)
                json.put("shortName", this.shortName);

            // Written as the packed ARGB int, not as a hex string. decode reads it back with
            // getInt, while fromBelnolorPlatform expects a string.
            if(this.routeColor != -1)
                json.put("routeColor", this.routeColor);

            if(this.agencyName != null)
                json.put("agencyName", this.agencyName);

            if(this.origin != null)
                json.put("origin", this.origin);

            if(this.destination != null)
                json.put("destination", this.destination);

            // Nested times are written as JSON objects built by RouteDate_DTO.getJSONObject.
            if(this.departureTime != null)
                json.put("departureTime", this.departureTime.getJSONObject());

            if(this.tripId != -1)
                json.put("tripId", this.tripId);

            // Written with toString(). decode maps it back through fromGoogleData, so the round
            // trip keeps the value only if fromGoogleData recognises that form; otherwise it
            // returns as TRAIN.
            if(this.transportType != null)
                json.put("transportType", this.transportType.toString());

            if(this.routeId != -1)
                json.put("routeId", this.routeId);

            if(this.agencyId != -1)
                json.put("agencyId", this.agencyId);

            if(this.direction != null)
                json.put("direction", this.direction);

            if(this.oldDepartureTime != null)
                json.put("oldDepartureTime", this.oldDepartureTime.getJSONObject());

            if(this.newDepartureTime != null)
                json.put("newDepartureTime", this.newDepartureTime.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        try {
            if(json.has("type") && json.get("type") instanceof Integer)
                this.type = Type.values()[json.getInt("type")];

            if(json.has("name") && json.get("name") instanceof String)
                this.name = json.getString("name");

            if(json.has("shortName") && json.get("shortName") instanceof String)
                this.shortName = json.getString("shortName");

            // Unlike other fields, this one is not type-checked. A value getInt cannot convert
            // throws JSONException, which leaves every field decoded after it unchanged.
            if(json.has("routeColor"))
                this.routeColor = json.getInt("routeColor");

            if(json.has("agencyName") && json.get("agencyName") instanceof String)
                this.agencyName = json.getString("agencyName");

            // Nested times here use RouteDate_DTO.decode, matching how encode wrote them.
            if(json.has("departureTime")) {
                if (json.get("departureTime") instanceof JSONObject)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.decode(json.getJSONObject("departureTime"));
                        }
                    };
                else if (json.get("departureTime") instanceof String)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(json.getString("departureTime")));
                        }
                    };
            }

            if(json.has("origin") && json.get("origin") instanceof String)
                this.origin = json.getString("origin");

            if(json.has("destination") && json.get("destination") instanceof String)
                this.destination = json.getString("destination");

            if(json.has("tripId") && json.get("tripId") instanceof Integer)
                this.tripId = json.getInt("tripId");

            // Same fallback rule as in fromBelnolorPlatform: any value that fromGoogleData does
            // not recognise becomes TRAIN.
            if(json.has("transportType") && (json.get("transportType") instanceof String && !json.getString("transportType").trim().equalsIgnoreCase("null")))
                this.transportType = RouteVehicle_DTO.VehicleType.fromGoogleData(json.getString("transportType").toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(json.getString("transportType").toUpperCase());

            if(json.has("routeId") && json.get("routeId") instanceof Integer)
                this.routeId = json.getInt("routeId");

            if(json.has("agencyId") && json.get("agencyId") instanceof Integer)
                this.agencyId = json.getInt("agencyId");

            if(json.has("direction") && json.get("direction") instanceof String)
                this.direction = json.getString("direction");

            // Object-or-string handling through decode, as for departureTime.
            if(json.has("oldDepartureTime")) {
                if (json.get("oldDepartureTime") instanceof JSONObject)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(json.getJSONObject("oldDepartureTime"));
                        }
                    };
                else if (json.get("oldDepartureTime") instanceof String)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(json.getString("oldDepartureTime")));
                        }
                    };
            }

            // Object-or-string handling through decode, as for departureTime.
            if(json.has("newDepartureTime")) {
                if (json.get("newDepartureTime") instanceof JSONObject)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(json.getJSONObject("newDepartureTime"));
                        }
                    };
                else if (json.get("newDepartureTime") instanceof String)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(json.getString("newDepartureTime")));
                        }
                    };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only type, name and shortName are compared
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal to this class. Two services with
        // different trips, times or ids still match, so a HashSet keeps only one of them.
        if (!(o instanceof AffectedService_DTO)) return false;
        AffectedService_DTO that = (AffectedService_DTO) o;
        return getType() == that.getType() &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getShortName(), that.getShortName());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always share a hash
        // code.
        return Objects.hash(getType(), getName(), getShortName());
    }

    public VehicleType getTransportType() {
        return transportType;
    }

    public void setTransportType(VehicleType transportType) {
        this.transportType = transportType;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getRouteColor() {
        return routeColor;
    }

    public void setRouteColor(int routeColor) {
        this.routeColor = routeColor;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public RouteDate_DTO getOldDepartureTime() {
        return oldDepartureTime;
    }

    public void setOldDepartureTime(RouteDate_DTO oldDepartureTime) {
        this.oldDepartureTime = oldDepartureTime;
    }

    public RouteDate_DTO getNewDepartureTime() {
        return newDepartureTime;
    }

    public void setNewDepartureTime(RouteDate_DTO newDepartureTime) {
        this.newDepartureTime = newDepartureTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.name);
        dest.writeInt(this.routeColor);
        dest.writeString(this.agencyName);
        dest.writeString(this.origin);
        dest.writeString(this.destination);
        // writeParcelable records a null time so it reads back as null. The flags are passed on to
        // the nested object.
        dest.writeParcelable(this.departureTime, flags);
        dest.writeString(this.shortName);
        dest.writeInt(this.transportType == null ? -1 : this.transportType.ordinal());
        dest.writeInt(this.tripId);
        dest.writeInt(this.routeId);
        dest.writeInt(this.agencyId);
        dest.writeString(this.direction);
        dest.writeParcelable(this.oldDepartureTime, flags);
        dest.writeParcelable(this.newDepartureTime, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * The ordinals run STOP=0 through CHANGED_TRIP=5 and are stored in JSON and Parcels. Appending
     * a constant keeps stored values valid, but inserting or reordering constants changes what
     * saved numbers mean.
     */
    public enum Type {
        STOP,
        AGENCY,
        ROUTE,
        TRANSPORT,
        TRIPS_CANCELED,
        CHANGED_TRIP;
    }
}

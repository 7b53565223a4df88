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

    private Type type;
    private String name;
    private String shortName;
    /**
     * Opaque white also parses to -1, so it is handled the same as unset and encode does not write
     * it.
     */
    private int routeColor = -1;
    private String agencyName;
    private String origin,
            destination;
    private RouteDate_DTO departureTime;
    private int tripId = -1,
            routeId = -1,
            agencyId = -1;
    private String direction;
    private RouteDate_DTO oldDepartureTime,
            newDepartureTime;
    private VehicleType transportType;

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
     * Fields must be read in exactly the order writeToParcel writes them. Enums travel as
     * ordinals, with -1 meaning null.
     */
    protected AffectedService_DTO(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.name = in.readString();
        this.routeColor = in.readInt();
        this.agencyName = in.readString();
        this.origin = in.readString();
        this.destination = in.readString();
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
    public void fromBelnolorPlatform(JSONObject obj) {
        try {
            // An integer outside the range of Type is skipped.
            if(obj.has("type") && obj.get("type") instanceof Integer
                    && obj.getInt("type") >= 0 && obj.getInt("type") < Type.values().length)
                this.type = Type.values()[obj.getInt("type")];

            if(obj.has("name") && obj.get("name") instanceof String)
                this.name = obj.getString("name");

            if(obj.has("shortName") && obj.get("shortName") instanceof String)
                this.shortName = obj.getString("shortName");

            // The colour is accepted with or without a leading '#'. For example, "FF0000" becomes
            // "#FF0000" and parses to 0xFFFF0000. A value that cannot be parsed leaves the
            // previous colour in place.
            if(obj.has("routeColor")) {
                try {
                    this.routeColor = Color.parseColor(
                            (obj.getString("routeColor").startsWith("#") ? "" : "#") +
                            obj.getString("routeColor"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if(obj.has("agencyName") && obj.get("agencyName") instanceof String)
                this.agencyName = obj.getString("agencyName");

            if(obj.has("origin") && obj.get("origin") instanceof String)
                this.origin = obj.getString("origin");

            if(obj.has("destination") && obj.get("destination") instanceof String)
                this.destination = obj.getString("destination");

            // The date may arrive as a nested object or as a JSON-encoded string; any other type
            // is ignored. A JSONException raised in the initializer reaches the outer catch, so
            // every field after it stays unparsed.
            if(obj.has("departureTime")) {
                if (obj.get("departureTime") instanceof JSONObject)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(obj.getJSONObject("departureTime"));
                        }
                    };
                else if (obj.get("departureTime") instanceof String)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(obj.getString("departureTime")));
                        }
                    };
            }

            if(obj.has("tripId") && obj.get("tripId") instanceof Integer)
                this.tripId = obj.getInt("tripId");

            // A missing value, a non-string value or the text "null" in any case is skipped. Any
            // value fromGoogleData does not recognise becomes TRAIN.
            if(obj.has("transportType") &&
                    (obj.get("transportType") instanceof String &&
                    !obj.getString("transportType").trim().equalsIgnoreCase("null")))
                this.transportType = RouteVehicle_DTO.VehicleType.fromGoogleData(obj.getString(
                        "transportType").toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN :
                        RouteVehicle_DTO.VehicleType.fromGoogleData(obj.getString("transportType").toUpperCase());

            if(obj.has("routeId") && obj.get("routeId") instanceof Integer)
                this.routeId = obj.getInt("routeId");

            if(obj.has("agencyId") && obj.get("agencyId") instanceof Integer)
                this.agencyId = obj.getInt("agencyId");

            if(obj.has("direction") && obj.get("direction") instanceof String)
                this.direction = obj.getString("direction");

            if(obj.has("oldDepartureTime")) {
                if (obj.get("oldDepartureTime") instanceof JSONObject)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(obj.getJSONObject("oldDepartureTime"));
                        }
                    };
                else if (obj.get("oldDepartureTime") instanceof String)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(obj.getString("oldDepartureTime")));
                        }
                    };
            }

            if(obj.has("newDepartureTime")) {
                if (obj.get("newDepartureTime") instanceof JSONObject)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(obj.getJSONObject("newDepartureTime"));
                        }
                    };
                else if (obj.get("newDepartureTime") instanceof String)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.fromBelnolorPlatform(new JSONObject(obj.getString("newDepartureTime")));
                        }
                    };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject obj) {
        // Only fields that differ from their unset value are written. Type is stored as its
        // ordinal, and routeColor as an int rather than a hex string.
        try {
            if(this.type != null)
                obj.put("type", this.type.ordinal());

            if(this.name != null)
                obj.put("name", this.name);

            if(this.shortName != null)
                obj.put("shortName", this.shortName);

            if(this.routeColor != -1)
                obj.put("routeColor", this.routeColor);

            if(this.agencyName != null)
                obj.put("agencyName", this.agencyName);

            if(this.origin != null)
                obj.put("origin", this.origin);

            if(this.destination != null)
                obj.put("destination", this.destination);

            if(this.departureTime != null)
                obj.put("departureTime", this.departureTime.getJSONObject());

            if(this.tripId != -1)
                obj.put("tripId", this.tripId);

            // This text is read back through fromGoogleData, so the round trip keeps the value
            // only if fromGoogleData accepts it; otherwise decode yields TRAIN.
            if(this.transportType != null)
                obj.put("transportType", this.transportType.toString());

            if(this.routeId != -1)
                obj.put("routeId", this.routeId);

            if(this.agencyId != -1)
                obj.put("agencyId", this.agencyId);

            if(this.direction != null)
                obj.put("direction", this.direction);

            if(this.oldDepartureTime != null)
                obj.put("oldDepartureTime", this.oldDepartureTime.getJSONObject());

            if(this.newDepartureTime != null)
                obj.put("newDepartureTime", this.newDepartureTime.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject obj) {
        // This is the inverse of encode: it reads the shapes encode writes, not the platform
        // format.
        try {
            if(obj.has("type") && obj.get("type") instanceof Integer)
                this.type = Type.values()[obj.getInt("type")];

            if(obj.has("name") && obj.get("name") instanceof String)
                this.name = obj.getString("name");

            if(obj.has("shortName") && obj.get("shortName") instanceof String)
                this.shortName = obj.getString("shortName");

            // encode stores the colour as an int, so decode reads an int here. A non-numeric value
            // throws JSONException and every later field is skipped.
            if(obj.has("routeColor"))
                this.routeColor = obj.getInt("routeColor");

            if(obj.has("agencyName") && obj.get("agencyName") instanceof String)
                this.agencyName = obj.getString("agencyName");

            if(obj.has("departureTime")) {
                if (obj.get("departureTime") instanceof JSONObject)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.decode(obj.getJSONObject("departureTime"));
                        }
                    };
                else if (obj.get("departureTime") instanceof String)
                    this.departureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(obj.getString("departureTime")));
                        }
                    };
            }

            if(obj.has("origin") && obj.get("origin") instanceof String)
                this.origin = obj.getString("origin");

            if(obj.has("destination") && obj.get("destination") instanceof String)
                this.destination = obj.getString("destination");

            if(obj.has("tripId") && obj.get("tripId") instanceof Integer)
                this.tripId = obj.getInt("tripId");

            // Same fallback rule as in fromBelnolorPlatform: any value that fromGoogleData does
            // not recognise becomes TRAIN.
            if(obj.has("transportType") && (obj.get("transportType") instanceof String && !obj.getString("transportType").trim().equalsIgnoreCase("null")))
                this.transportType = RouteVehicle_DTO.VehicleType.fromGoogleData(obj.getString("transportType").toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(obj.getString("transportType").toUpperCase());

            if(obj.has("routeId") && obj.get("routeId") instanceof Integer)
                this.routeId = obj.getInt("routeId");

            if(obj.has("agencyId") && obj.get("agencyId") instanceof Integer)
                this.agencyId = obj.getInt("agencyId");

            if(obj.has("direction") && obj.get("direction") instanceof String)
                this.direction = obj.getString("direction");

            if(obj.has("oldDepartureTime")) {
                if (obj.get("oldDepartureTime") instanceof JSONObject)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(obj.getJSONObject("oldDepartureTime"));
                        }
                    };
                else if (obj.get("oldDepartureTime") instanceof String)
                    this.oldDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(obj.getString("oldDepartureTime")));
                        }
                    };
            }

            if(obj.has("newDepartureTime")) {
                if (obj.get("newDepartureTime") instanceof JSONObject)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(obj.getJSONObject("newDepartureTime"));
                        }
                    };
                else if (obj.get("newDepartureTime") instanceof String)
                    this.newDepartureTime = new RouteDate_DTO() {
                        {
                            this.decode(new JSONObject(obj.getString("newDepartureTime")));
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
        if (!(o instanceof AffectedService_DTO)) return false;
        AffectedService_DTO that = (AffectedService_DTO) o;
        return getType() == that.getType() &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getShortName(), that.getShortName());
    }

    @Override
    public int hashCode() {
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
        // The write order is part of the Parcel format and must mirror the Parcel constructor;
        // shortName comes after departureTime.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.name);
        dest.writeInt(this.routeColor);
        dest.writeString(this.agencyName);
        dest.writeString(this.origin);
        dest.writeString(this.destination);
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
        return 0;
    }

    /**
     * Constants are stored by ordinal in both JSON and Parcel, so inserting or reordering them
     * changes the meaning of stored data. New constants go at the end.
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

/*
 * Holds one vehicle's visit to a stop: arrival and departure time, headsign, vehicle and trip ids,
 * route line, live position, route shape and agency id. fromBelnolorPlatform (also reached through
 * decode) fills the fields from a server JSON object, encode writes a differently keyed JSON view,
 * and the Parcel constructor with writeToParcel carries the object between Android components.
 * Equality and hashing look only at headsign, line and vehicle id. The realtime flag is set only
 * while parsing JSON.
 */
package belnolor.belnolor.communication;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLine_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class VehicleByStop_DTO extends Belnolor_DTO implements Parcelable {

    private RouteDate_DTO arrivalTime;
    private RouteDate_DTO departureTime;
    private String headsign;
    private String vehicleId;
    private RouteLine_DTO line;
    private PickLatLng vehiclePosition;
    private Polyline polyline;
    private String tripId;
    /**
     * Starts false and becomes true only when fromBelnolorPlatform finds a "position" key; it is
     * neither parceled nor encoded, so an object rebuilt from a parcel reports false.
     */
    private Boolean isRealtime = false;
    /**
     * Never read from JSON; it comes from the constructor or setter and travels only through the
     * parcel.
     */
    private int agencyId;

    /**
     * Android uses this to rebuild objects from a Parcel; each call delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<VehicleByStop_DTO> CREATOR = new Creator<VehicleByStop_DTO>() {
        @Override
        public VehicleByStop_DTO createFromParcel(Parcel in) {
            return new VehicleByStop_DTO(in);
        }

        @Override
        public VehicleByStop_DTO[] newArray(int size) {
            return new VehicleByStop_DTO[size];
        }
    };

    public VehicleByStop_DTO() {
    }

    public VehicleByStop_DTO(int agencyId){
        this.agencyId = agencyId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order in one place
     * without the other shifts every later field. isRealtime is not read and keeps its default.
     */
    protected VehicleByStop_DTO(Parcel in) {
        arrivalTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        headsign = in.readString();
        vehicleId = in.readString();
        line = in.readParcelable(RouteLine_DTO.class.getClassLoader());
        vehiclePosition = in.readParcelable(PickLatLng.class.getClassLoader());
        polyline = in.readParcelable(Polyline.class.getClassLoader());
        tripId = in.readString();
        agencyId = in.readInt();
    }

    @Override
    public void fromBelnolorPlatform(JSONObject result) {

        Date scheduleTime;
        try {
            if (result.has("arrivalTimeObj")) {
                JSONObject time = result.getJSONObject("arrivalTimeObj");
                if (time.has("time")) {
                    // The server time is in seconds and Date needs milliseconds, so a value of
                    // 1000 becomes 1,000,000 ms after the epoch.
                    scheduleTime = new Date(time.getLong("time") * 1000L);
                    if (time.has("timezone")) {
                        arrivalTime = new RouteDate_DTO(scheduleTime, time.getString("timezone"));
                    } else {
                        // Without a "timezone" key, the device's default time zone ID is used.
                        arrivalTime = new RouteDate_DTO(scheduleTime, TimeZone.getDefault().getID());
                    }
                    arrivalTime.setRealtime(scheduleTime);
                    // Both fields now point to the same RouteDate_DTO, so a change through one is
                    // seen through the other; the second setRealtime call only repeats the first.
                    departureTime = arrivalTime;
                    departureTime.setRealtime(scheduleTime);
                }
            }
            if (result.has("route")) {
                JSONObject routeObject = result.getJSONObject("route");
                line = new RouteLine_DTO();
                if (routeObject.has("longName")) {
                    line.setName(routeObject.getString("longName"));
                }
                if (routeObject.has("shortName")) {
                    line.setShortName(routeObject.getString("shortName"));
                }
                if (routeObject.has("color")) {
                    // Color.parseColor expects a form such as "#RRGGBB" and turns it into a packed
                    // ARGB int.
                    line.setColor(Color.parseColor(routeObject.getString("color")));
                }
                // Any line built from a "route" object is marked realtime, whether or not the
                // other route keys exist.
                line.setRealtime(true);
                if (routeObject.has("id")) {
                    line.setId(routeObject.getInt("id"));
                }
            }
            if (result.has("headsign")) {
                headsign = result.getString("headsign");
            }
            if (result.has("vehicleId")) {
                vehicleId = result.getString("vehicleId");
            }
            if (result.has("tripId")) {
                tripId = result.getString("tripId");
            }
            if (result.has("position")) {
                JSONObject position = result.getJSONObject("position");
                // Both "lat" and "lng" must exist; if either is missing, getDouble throws,
                // isRealtime stays false and the polyline is not parsed.
                vehiclePosition = new PickLatLng(position.getDouble("lat"), position.getDouble("lng"));
                isRealtime = true;
            }
            if (result.has("polyline")) {
                JSONObject polylineObj = result.getJSONObject("polyline");
                // The "points" string is passed to Polyline unchanged, as encoded text.
                polyline = new Polyline(polylineObj.getString("points"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject response) {
        fromBelnolorPlatform(response);
    }

    /**
     * Writes only non-null fields, and vehicleId, tripId and agencyId are never written. Keys are
     * arrivalTime/departureTime, not the arrivalTimeObj read by fromBelnolorPlatform.
     */
    @Override
    public void encode(JSONObject view) {
        try {
            if (arrivalTime != null) {
                // Times and line are written through their own getJSONObject methods, so their
                // shape is set by those classes.
                view.put("arrivalTime", arrivalTime.getJSONObject());
            }
            if (departureTime != null) {
                view.put("departureTime", departureTime.getJSONObject());
            }
            if (headsign != null) {
                view.put("headsign", this.headsign);
            }
            if (line != null) {
                view.put("line", line.getJSONObject());
            }
            if (vehiclePosition != null) {
                // Nests lat/lng as the parsed "position" object did, but under the key
                // "vehiclePosition".
                JSONObject position = new JSONObject();
                position.put("lat", vehiclePosition.getLatitude());
                position.put("lng", vehiclePosition.getLongitude());
                view.put("vehiclePosition", position);
            }
            if (polyline != null) {
                // An anonymous JSONObject subclass fills itself in an instance initializer;
                // VehicleByStop_DTO.this is needed because the local variable named polyline hides
                // the field.
                JSONObject polyline = new JSONObject(){
                    {
                        put("points", VehicleByStop_DTO.this.polyline.getEncodedText());
                    }
                };
                view.put("polyline", polyline);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    public RouteDate_DTO getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(RouteDate_DTO arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public String getHeadsign() {
        return headsign;
    }

    public void setHeadsign(String headsign) {
        this.headsign = headsign;
    }

    public RouteLine_DTO getLine() {
        return line;
    }

    public void setLine(RouteLine_DTO line) {
        this.line = line;
    }

    public PickLatLng getVehiclePosition() {
        return vehiclePosition;
    }

    public void setVehiclePosition(PickLatLng vehiclePosition) {
        this.vehiclePosition = vehiclePosition;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order the Parcel constructor depends on.
        dest.writeParcelable(arrivalTime, flags);
        dest.writeParcelable(departureTime, flags);
        dest.writeString(headsign);
        dest.writeString(vehicleId);
        dest.writeParcelable(line, flags);
        dest.writeParcelable(vehiclePosition, flags);
        dest.writeParcelable(polyline, flags);
        dest.writeString(tripId);
        dest.writeInt(agencyId);
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof VehicleByStop_DTO)) return false;
        VehicleByStop_DTO vehicleByStop_dto = (VehicleByStop_DTO) o;
        // Times, position, polyline, trip id, agency id and the realtime flag are ignored, so two
        // visits with the same headsign, line and vehicle id are equal even at different times;
        // three nulls on both sides also compare equal.
        return Objects.equals(getHeadsign(), vehicleByStop_dto.getHeadsign()) && Objects.equals(getLine(), vehicleByStop_dto.getLine()) && Objects.equals(getVehicleId(), vehicleByStop_dto.getVehicleId());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal objects always get equal hash
        // codes.
        return Objects.hash(headsign, line, vehicleId);
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    /**
     * Reports true only after fromBelnolorPlatform parsed a position.
     */
    public Boolean getRealtime() {
        return isRealtime;
    }
}

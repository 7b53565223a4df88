/*
 * Holds a transit stop: its name, id, vehicle type, agency, coordinates and the trips that serve
 * it. fromBelnolorPlatform fills it from JSON, building one VehicleByStop_DTO per trip entry with
 * this stop's agencyId. Instances move between components as Parcels, through either the Parcel
 * constructor or readFromParcel, both mirroring writeToParcel's field order. Equality and hashing
 * use every field except trips.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;

public class NearbyStop_DTO extends Belnolor_DTO {
    private String name;
    /**
     * -1 means no usable id; a non-integer id value in the JSON also becomes -1.
     */
    private int id = -1;
    private RouteVehicle_DTO.VehicleType vehicleType;
    private int agencyId;
    private PickLatLng coordinates;
    /**
     * Has no initializer, so it stays null unless the JSON holds a trips array or a parcel
     * supplies one; getTrips callers must allow for null.
     */
    private ArrayList<VehicleByStop_DTO> trips;

    public NearbyStop_DTO() {
    }

    protected NearbyStop_DTO(Parcel in) {
        name = in.readString();
        id = in.readInt();
        int vehicleTypeTemp = in.readInt();
        // -1 stands for a null vehicle type; otherwise the int is an ordinal into
        // RouteVehicle_DTO.VehicleType.
        vehicleType = vehicleTypeTemp == -1 ? null : RouteVehicle_DTO.VehicleType.values()[vehicleTypeTemp];
        agencyId = in.readInt();
        coordinates = in.readParcelable(PickLatLng.class.getClassLoader());
        trips = in.createTypedArrayList(VehicleByStop_DTO.CREATOR);
    }

    public static final Parcelable.Creator<NearbyStop_DTO> CREATOR = new Parcelable.Creator<NearbyStop_DTO>() {
        @Override
        public NearbyStop_DTO createFromParcel(Parcel in) {
            return new NearbyStop_DTO(in);
        }

        @Override
        public NearbyStop_DTO[] newArray(int size) {
            return new NearbyStop_DTO[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an anonymous or other subclass
        // never equals a plain NearbyStop_DTO.
        if (o == null || getClass() != o.getClass()) return false;
        NearbyStop_DTO stop = (NearbyStop_DTO) o;
        return id == stop.id &&
                agencyId == stop.agencyId &&
                Objects.equals(name, stop.name) &&
                vehicleType == stop.vehicleType &&
                Objects.equals(coordinates, stop.coordinates);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal stops give equal hash codes.
        return Objects.hash(name, id, vehicleType, agencyId, coordinates);
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonAdditional) {
        try {
            if (jsonAdditional.has("name")) {
                name = jsonAdditional.getString("name");
            }
            if (jsonAdditional.has("id")) {
                // Only a value stored as Integer is accepted; text such as "12" or a decimal such
                // as 12.5 gives -1.
                this.id = jsonAdditional.get("id") instanceof Integer ? jsonAdditional.getInt("id") : -1;
            }
            if (jsonAdditional.has("type")) {
                // The JSON key is type, and its text must match a VehicleType constant name
                // exactly for valueOf to succeed.
                vehicleType = RouteVehicle_DTO.VehicleType.valueOf(jsonAdditional.getString("type"));
            }
            // Must be read before trips, since each trip is constructed with the current agencyId;
            // without the key it stays 0.
            if (jsonAdditional.has("agencyId")) {
                agencyId = jsonAdditional.getInt("agencyId");
            }
            if (jsonAdditional.has("coordinates")) {
                JSONObject coordinatesJson = jsonAdditional.getJSONObject("coordinates");
                // Expects a nested object with numeric lat and lng; if either is missing, a
                // JSONException is thrown and trips are never read.
                coordinates = new PickLatLng(coordinatesJson.getDouble("lat"), coordinatesJson.getDouble("lng"));
            }
            if (jsonAdditional.has("trips") && jsonAdditional.get("trips") instanceof JSONArray) {
                trips = new ArrayList<>();
                final JSONArray stopsArray = jsonAdditional.getJSONArray("trips");
                for (int i = 0; i < stopsArray.length(); i++) {
                    final int index = i;
                    // Anonymous VehicleByStop_DTO subclass whose initializer parses entry index; a
                    // non-object entry throws out of the loop, and trips already added stay in the
                    // list.
                    trips.add(new VehicleByStop_DTO(agencyId) {{
                        fromBelnolorPlatform(stopsArray.getJSONObject(index));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject json) {

    }

    @Override
    public void decode(JSONObject json) {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RouteVehicle_DTO.VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(RouteVehicle_DTO.VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public int getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(int agencyId) {
        this.agencyId = agencyId;
    }

    public PickLatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(PickLatLng coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(vehicleType == null ? -1 : vehicleType.ordinal());
        dest.writeInt(agencyId);
        dest.writeParcelable(coordinates, flags);
        dest.writeTypedList(trips);
    }

    /**
     * Refills an existing instance in the same order as the Parcel constructor and replaces trips
     * with the list read.
     */
    public void readFromParcel(Parcel source) {
        name = source.readString();
        id = source.readInt();
        int vehicleTypeNumber = source.readInt();
        vehicleType = vehicleTypeNumber == -1 ? null : RouteVehicle_DTO.VehicleType.values()[vehicleTypeNumber];
        agencyId = source.readInt();
        coordinates = source.readParcelable(PickLatLng.class.getClassLoader());
        trips = source.createTypedArrayList(VehicleByStop_DTO.CREATOR);
    }

    public ArrayList<VehicleByStop_DTO> getTrips() {
        return trips;
    }

    public void setTrips(ArrayList<VehicleByStop_DTO> trips) {
        this.trips = trips;
    }
}

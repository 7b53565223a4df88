/*
 * Carries the identifiers for one problem report (dock, vehicle, location and partner ids plus a
 * location name) between Android components as a Parcelable. The fields are package-private, so
 * classes in this package can set them directly as well as through setters. locationName starts as
 * an empty string and is set only through its setter or a parcel.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportProblem_DTO implements Parcelable {

    String dockId;
    String vehicleId;
    String locationId;
    String partnerId;
    String locationName = "";

    public ReportProblem_DTO() {
    }

    /**
     * Reads five strings in the exact order writeToParcel writes them; adding a field means
     * changing both places.
     */
    protected ReportProblem_DTO(Parcel in) {
        dockId = in.readString();
        vehicleId = in.readString();
        locationId = in.readString();
        partnerId = in.readString();
        locationName = in.readString();
    }

    /**
     * Does not take a location name, so locationName keeps its empty default until setLocationName
     * is called.
     */
    public ReportProblem_DTO(String dockId, String vehicleId, String locationId, String partnerId) {
        this.dockId = dockId;
        this.vehicleId = vehicleId;
        this.locationId = locationId;
        this.partnerId = partnerId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dockId);
        dest.writeString(vehicleId);
        dest.writeString(locationId);
        dest.writeString(partnerId);
        dest.writeString(locationName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportProblem_DTO> CREATOR = new Creator<ReportProblem_DTO>() {
        @Override
        public ReportProblem_DTO createFromParcel(Parcel in) {
            return new ReportProblem_DTO(in);
        }

        @Override
        public ReportProblem_DTO[] newArray(int size) {
            return new ReportProblem_DTO[size];
        }
    };

    public String getDockId() {
        return dockId;
    }

    public void setDockId(String dockId) {
        this.dockId = dockId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}

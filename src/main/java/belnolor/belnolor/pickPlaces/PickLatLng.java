package belnolor.belnolor.pickPlaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A latitude/longitude pair in degrees, kept apart from the Google and Huawei map types so that
 * the DTOs work with either map. Parcelled as latitude then longitude.
 */
public class PickLatLng implements Parcelable {
    private final double latitude;
    private final double longitude;

    public PickLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected PickLatLng(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<PickLatLng> CREATOR = new Creator<PickLatLng>() {
        @Override
        public PickLatLng createFromParcel(Parcel in) {
            return new PickLatLng(in);
        }

        @Override
        public PickLatLng[] newArray(int size) {
            return new PickLatLng[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Two points are equal when both coordinates are the same value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PickLatLng)) return false;
        PickLatLng that = (PickLatLng) o;
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    /**
     * "lat,lng", e.g. "38.7223,-9.1393".
     */
    @Override
    public String toString() {
        return latitude + "," + longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}

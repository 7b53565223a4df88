/*
 * Holds a northeast and a southwest PickLatLng corner as a bounding box. It turns the box into the
 * JSON shape sent to the app's web service, and carries it between Android components as a
 * Parcelable through the paired write and read methods.
 */
package belnolor.belnolor.pickPlaces;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PickLatLngBounds implements Parcelable {
    private PickLatLng northeast;
    private PickLatLng southwest;

    public PickLatLngBounds(PickLatLng northeast, PickLatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<PickLatLngBounds> CREATOR = new Creator<PickLatLngBounds>() {
        @Override
        public PickLatLngBounds createFromParcel(Parcel in) {
            return new PickLatLngBounds(in);
        }

        @Override
        public PickLatLngBounds[] newArray(int size) {
            return new PickLatLngBounds[size];
        }
    };

    /**
     * Builds {"northeast":{"coordinates":{"lat":…,"lng":…}},"southwest":{…}}. Both corners are
     * added to result only after both are built. So if org.json rejects a coordinate as NaN or
     * infinite, the stack trace is printed and an empty object is returned. A null corner throws
     * NullPointerException, which is not caught.
     */
    public JSONObject getBelnolorWSObject() {
        JSONObject result=new JSONObject();
        try {
            JSONObject northeastObject=new JSONObject();
            JSONObject northeastObjectLated=new JSONObject();
            northeastObjectLated.put("lat",northeast.getLatitude());
            northeastObjectLated.put("lng",northeast.getLongitude());
            northeastObject.put("coordinates",northeastObjectLated);

            JSONObject southwestObject=new JSONObject();
            JSONObject southwestObjectLated=new JSONObject();
            southwestObjectLated.put("lat",southwest.getLatitude());
            southwestObjectLated.put("lng",southwest.getLongitude());
            southwestObject.put("coordinates",southwestObjectLated);

            result.put("northeast",northeastObject);
            result.put("southwest",southwestObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public PickLatLng getNortheast() {
        return northeast;
    }

    public void setNortheast(PickLatLng northeast) {
        this.northeast = northeast;
    }

    public PickLatLng getSouthwest() {
        return southwest;
    }

    public void setSouthwest(PickLatLng southwest) {
        this.southwest = southwest;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes northeast before southwest. The parcel constructor and readFromParcel read in that
     * same order, so all three must change together.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(northeast, flags);
        dest.writeParcelable(southwest, flags);
    }

    /**
     * Overwrites both corners of an existing instance, reading in the order writeToParcel wrote
     * them.
     */
    public void readFromParcel(Parcel in) {
        this.northeast = in.readParcelable(PickLatLng.class.getClassLoader());
        this.southwest = in.readParcelable(PickLatLng.class.getClassLoader());
    }

    protected PickLatLngBounds(Parcel in) {
        this.northeast = in.readParcelable(PickLatLng.class.getClassLoader());
        this.southwest = in.readParcelable(PickLatLng.class.getClassLoader());
    }
}

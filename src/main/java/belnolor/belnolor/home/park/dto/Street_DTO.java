/*
 * Holds a street's id, name, provider id, zone id, packed ARGB colour and a list of Location
 * shapes, each with ordered Point coordinates and an optional Type. Platform JSON enters through
 * fromBelnolorPlatform, where every object in "shapes" becomes a Point and all of them go into one
 * new Location. encode and decode use their own key set for local storage. Each class also
 * round-trips through a Parcel, so its write and read orders must match field for field. Points
 * convert to Google or Huawei map LatLng lists for drawing.
 */
package belnolor.belnolor.home.park.dto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Street shape from the platform. It is parsed with fromBelnolorPlatform, kept with encode/decode,
 * and passed between components as a Parcelable.
 */
public class Street_DTO extends Belnolor_DTO {
    private int id;
    private String name;
    private String providerID;
    private int zoneId;
    /**
     * Packed ARGB int; it stays 0 unless the platform sends both color and colorAlpha.
     */
    private int colour;
    /**
     * Starts empty; fromBelnolorPlatform and decode append to it rather than replace it, so a
     * second call adds to what is already there.
     */
    private List<Location> locations = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getColour() {
        return colour;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Street_DTO() {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format. readFromParcel and the Parcel constructor read
        // the same six values in the same order, so any change must be made in all three.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(providerID);
        dest.writeInt(zoneId);
        dest.writeInt(colour);
        dest.writeTypedList(locations);
    }

    public void readFromParcel(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        providerID = parcel.readString();
        zoneId = parcel.readInt();
        colour = parcel.readInt();
        // createTypedArrayList builds a new list, replacing the current one rather than adding to
        // it.
        locations = parcel.createTypedArrayList(Location.CREATOR);
    }

    protected Street_DTO(Parcel in) {
        id = in.readInt();
        name = in.readString();
        providerID = in.readString();
        zoneId = in.readInt();
        colour = in.readInt();
        locations = in.createTypedArrayList(Location.CREATOR);
    }

    public static final Creator<Street_DTO> CREATOR = new Creator<Street_DTO>() {
        @Override
        public Street_DTO createFromParcel(Parcel in) {
            return new Street_DTO(in);
        }

        @Override
        public Street_DTO[] newArray(int size) {
            return new Street_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getProviderID() {
        return providerID;
    }

    public void setProviderID(String providerID) {
        this.providerID = providerID;
    }

    @Override
    public void fromBelnolorPlatform(JSONObject thisObject) {
        try {
            // Each key is read only when present, so a missing key keeps the current value (0 or
            // null on a new object).
            if (thisObject.has("id"))
                this.id = thisObject.getInt("id");
            if (thisObject.has("name"))
                this.name = thisObject.getString("name");
            if (thisObject.has("providerID"))
                this.providerID = thisObject.getString("providerID");
            if (thisObject.has("zoneID"))
                this.zoneId = thisObject.getInt("zoneID");
            // colorAlpha works as a percentage: (1 - (100 - a) / 100.0) * 255 reduces to a * 2.55.
            // For example, 80 gives 204, and 50 gives 127.5, which the cast truncates to 127.
            if (thisObject.has("color") && thisObject.has("colorAlpha"))
                this.colour = ColorUtils.setAlphaComponent(Color.parseColor(thisObject.getString("color")),
                        (int) ((1.0 -((100 -thisObject.getInt("colorAlpha"))/100.0)) * 255.0));

            // Every object in shapes is one point, and together they form a single Location with
            // no Type.
            if( thisObject.has("shapes") ) {
                final JSONArray locationsArr = thisObject.getJSONArray("shapes");
                final List<Point> points = new ArrayList<>();
                for( int i = 0 ; i < locationsArr.length() ; i++ ) {
                    final int finalI = i;
                    points.add(
                            new Point() {{
                                this.fromBelnolorPlatform(locationsArr.getJSONObject(finalI));
                            }}
                    );
                }
                this.locations.add(
                        new Location( points )
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys written here ("zoneId", "colour", "locations") differ from the platform's keys
     * ("zoneID", "color", "shapes"). Read this output back with decode, not fromBelnolorPlatform.
     * colour is stored as the packed ARGB int, not as text plus alpha.
     */
    @Override
    public void encode(JSONObject thisObject) {
        try {
            thisObject.put("id", this.id);
            thisObject.put("name", this.name);
            thisObject.put("providerID", this.providerID);
            thisObject.put("zoneId", this.zoneId);
            thisObject.put("colour", this.colour);

            JSONArray locations = new JSONArray();
            for (Location location : this.locations)
                locations.put(location.getJSONObject());
            thisObject.put("locations", locations);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject thisObject) {
        try {
            // Unlike fromBelnolorPlatform, every key is required here. The first missing key
            // throws, and the fields after it are left as they were.
            this.id = thisObject.getInt("id");
            this.name = thisObject.getString("name");
            this.providerID = thisObject.getString("providerID");
            this.zoneId = thisObject.getInt("zoneId");
            this.colour = thisObject.getInt("colour");

            final JSONArray locations = thisObject.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++) {
                final int finalI = i;
                this.locations.add(new Location() {{
                    this.fromBelnolorPlatform(locations.getJSONObject(finalI));
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One drawn shape: an ordered list of points plus an optional Type.
     */
    public static class Location extends Belnolor_DTO{
        private Type type;
        private List<Point> points = new ArrayList<>();

        public Type getType() {
            return type;
        }

        public List<Point> getPoints() {
            return points;
        }

        /**
         * Copies each point into a new Google Maps LatLng in list order, returning a fresh list on
         * each call.
         */
        public List<LatLng> getPointsLatLng() {
            List<LatLng> latLngs = new ArrayList<>();
            for(Point point: this.points)
                latLngs.add( new LatLng( point.getLatLng().getLatitude(), point.getLatLng().getLongitude() ));

            return latLngs;
        }

        /**
         * Same conversion as getPointsLatLng, but into Huawei map LatLng objects.
         */
        public List<com.huawei.hms.maps.model.LatLng> getPointsLatLngHuawei() {
            List<com.huawei.hms.maps.model.LatLng> latLngs = new ArrayList<>();
            for(Point point: this.points)
                latLngs.add( new com.huawei.hms.maps.model.LatLng( point.getLatLng().getLatitude(), point.getLatLng().getLongitude() ));

            return latLngs;
        }

        /**
         * Keeps the given list itself rather than a copy, so later changes to that list show
         * through getPoints.
         */
        public Location(List<Point> points) {
            this.points = points;
        }

        public Location() {}

        @Override
        public void fromBelnolorPlatform(JSONObject thisObject) {

        }

        /**
         * Points are appended to an existing "points" array in thisObject, or to a new one. type
         * is written only when it is set.
         */
        @Override
        public void encode(JSONObject thisObject) {
            try {
                if( this.type != null )
                    thisObject.put( "type", this.type.getJSONObject() );
                JSONArray jsonArray = thisObject.has( "points" ) ? thisObject.getJSONArray( "points") : new JSONArray();
                for( Point point: this.points ) {
                    jsonArray.put( point.getJSONObject() );
                }
                thisObject.put( "points", jsonArray );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject thisObject) {
            this.fromBelnolorPlatform(thisObject);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // type may be null, which writeParcelable and readParcelable carry through. The
            // type-then-points order must match readFromParcel and the Parcel constructor.
            dest.writeParcelable(type, flags);
            dest.writeTypedList(points);
        }

        public void readFromParcel(Parcel parcel) {
            // Type's class loader is passed so the Parcel can instantiate Type when reading it
            // back.
            type = parcel.readParcelable(Type.class.getClassLoader());
            points = parcel.createTypedArrayList(Point.CREATOR);
        }

        protected Location(Parcel in) {
            this.type = in.readParcelable(Type.class.getClassLoader());
            this.points = in.createTypedArrayList(Point.CREATOR);
        }

        public static final Creator<Location> CREATOR = new Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel in) {
                return new Location(in);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Category of a Location, identified by id and name.
     */
    public static class Type extends Belnolor_DTO{
        private int id;
        private String name;

        public Type() {}

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject thisObject) {
            try {
                // Both keys are required; if id is missing, the exception skips name as well.
                this.id = thisObject.getInt( "id" );
                this.name = thisObject.getString( "name" );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject thisObject) {
            try {
                thisObject.put( "id", id );
                thisObject.put( "name", name );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject thisObject) {
            this.fromBelnolorPlatform(thisObject);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        public void readFromParcel(Parcel parcel) {
            id = parcel.readInt();
            name = parcel.readString();
        }

        protected Type(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        public static final Creator<Type> CREATOR = new Creator<Type>() {
            @Override
            public Type createFromParcel(Parcel in) {
                return new Type(in);
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static class Point extends Belnolor_DTO{
        /**
         * Stays -1 when the source JSON has no id.
         */
        private int id = -1;
        private int order;
        private double latitude;
        private double longitude;
        /**
         * Stays true when the source JSON gives no isOriginal flag.
         */
        private boolean isOriginal = true;

        public Point(){ }

        /**
         * Builds a new PickLatLng on every call from the stored coordinates.
         */
        public PickLatLng getLatLng() {
            return new PickLatLng(this.latitude, this.longitude);
        }

        public int getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isOriginal() {
            return isOriginal;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject thisObject) {
            try {
                if( thisObject.has("id"))
                    this.id = thisObject.getInt( "id" );
                if( thisObject.has("order"))
                    this.order = thisObject.getInt( "order" );
                // lat and lng are required. If lat is missing, the exception skips lng and
                // isOriginal, leaving them at their previous values.
                this.latitude = thisObject.getDouble( "lat" );
                this.longitude = thisObject.getDouble( "lng" );
                if( thisObject.has("isOriginal"))
                    this.isOriginal = thisObject.getBoolean( "isOriginal" );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject thisObject) {
            try {
                thisObject.put( "id", this.id );
                thisObject.put( "order", this.order );
                // Stored under latitude/longitude rather than the platform's lat/lng; decode maps
                // them back.
                thisObject.put( "latitude", this.latitude );
                thisObject.put( "longitude", this.longitude );
                thisObject.put( "isOriginal", this.isOriginal );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject thisObject) {
            try {
                // Stored points carry latitude/longitude, so a copy of the object gets matching
                // lat/lng keys before the platform parser reads it, and the caller's JSON stays
                // unchanged. For example, {"latitude":1.5,"longitude":2.5} is parsed from a copy
                // that also holds lat 1.5 and lng 2.5.
                if( thisObject.has("latitude") && !thisObject.has("lat") ) {
                    thisObject = new JSONObject( thisObject.toString() );
                    thisObject.put( "lat", thisObject.getDouble( "latitude" ) );
                    thisObject.put( "lng", thisObject.getDouble( "longitude" ) );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.fromBelnolorPlatform(thisObject);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(order);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            // The boolean travels as one byte, 1 for true, and any nonzero byte reads back as
            // true.
            dest.writeByte((byte) (isOriginal ? 1 : 0));
        }

        public void readFromParcel(Parcel parcel) {
            id = parcel.readInt();
            order = parcel.readInt();
            latitude = parcel.readDouble();
            longitude = parcel.readDouble();
            isOriginal = parcel.readByte() != 0;
        }

        protected Point(Parcel in) {
            id = in.readInt();
            order = in.readInt();
            latitude = in.readDouble();
            longitude = in.readDouble();
            isOriginal = in.readByte() != 0;
        }

        public static final Creator<Point> CREATOR = new Creator<Point>() {
            @Override
            public Point createFromParcel(Parcel in) {
                return new Point(in);
            }

            @Override
            public Point[] newArray(int size) {
                return new Point[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }
}

/*
 * Describes where a ride may be ended: a Type and a list of candidate Locations, each of which may
 * hold coordinates, a free-dock count and a list of Docks. Data comes in only through
 * fromBelnolorPlatform, which builds one Location from each entry of the "locations" array. It
 * leaves only as a parcel, since decode and encode leave the objects unchanged. Each of the three
 * classes writes its fields in a fixed order that its parcel constructor mirrors, and the enums
 * travel as their names, with null standing for unset.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class  EndRideInfo_DTO extends Belnolor_DTO implements Parcelable {
    /**
     * Platform strings are uppercased before matching, so "in_station" maps to IN_STATION; after
     * uppercasing, a string must match a constant name exactly.
     */
    public enum Type {
        IN_STATION,
        FREE,
        RECOMENDED_ZONE
    };

    /**
     * One candidate end point. name and docks are carried through the parcel, but
     * fromBelnolorPlatform here does not read them, so they stay null and empty unless they are
     * set through the setters.
     */
    static public class Location extends Belnolor_DTO implements Parcelable {
       public enum LocationType {
            STATION,
            ZONE,
        };

        private String id ;
        private String name ;
        private LocationType locationType ;
        private PickLatLng location ;
        /**
         * Stays 0 until the platform sends numberOfFreeDocks; the parcel carries it as a plain
         * int.
         */
        private int numberOfFreeDocks;
        private ArrayList<Docks> docks = new ArrayList<>();


        /**
         * A single dock, filled by fromBelnolorPlatform from "id" and "name".
         */
        static public class Docks extends Belnolor_DTO implements Parcelable {
            private String id;
            private String name;

            protected Docks(Parcel in) {
                id = in.readString();
                name = in.readString();
            }

            public static final Creator<Docks> CREATOR = new Creator<Docks>() {
                @Override
                public Docks createFromParcel(Parcel in) {
                    return new Docks(in);
                }

                @Override
                public Docks[] newArray(int size) {
                    return new Docks[size];
                }
            };

            @Override
            public void decode(JSONObject jsonObject) {

            }

            @Override
            public void fromBelnolorPlatform(JSONObject jsonObject) {
                try {
                    if (jsonObject.has("id"))
                        id = jsonObject.getString("id");
                    if (jsonObject.has("name"))
                        name = jsonObject.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void encode(JSONObject jsonObject) {

            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(name);
            }

            public Docks() {

            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        public int getNumberOfFreeDocks() {
            return numberOfFreeDocks;
        }

        public void setNumberOfFreeDocks(int numberOfFreeDocks) {
            this.numberOfFreeDocks = numberOfFreeDocks;
        }

        public Location(){}

        /**
         * Reads id, name, free-dock count, type name, location and docks, the same order
         * writeToParcel uses. The null check lets an unset locationType survive the round trip.
         */
        protected Location(Parcel in) {
            id = in.readString();
            name = in.readString();
            numberOfFreeDocks = in.readInt();
            String typeName = in.readString();
            locationType = typeName != null ? LocationType.valueOf(typeName) : null;
            location = in.readParcelable(PickLatLng.class.getClassLoader());
            docks = in.createTypedArrayList(Docks.CREATOR);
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
        public void decode(JSONObject jsonObject) {

        }

        /**
         * Reads keys in a fixed order and stops at the first JSONException. A "location" object
         * without both lat and lng throws, so numberOfFreeDocks after it keeps its previous value.
         * An unknown "type" string raises IllegalArgumentException, which this catch does not
         * handle.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("id"))
                    id = jsonObject.getString("id");
                if (jsonObject.has("type"))
                    locationType = LocationType.valueOf((jsonObject.getString("type")).toUpperCase());
                if (jsonObject.has("location")) {
                    JSONObject coordinates = jsonObject.getJSONObject("location");
                    // Coordinates are read from "lat" and "lng", so {"lat":52.1,"lng":4.3} gives
                    // PickLatLng(52.1, 4.3); org.json's getDouble also accepts numeric strings.
                    location = new PickLatLng(coordinates.getDouble("lat"),coordinates.getDouble("lng"));
                }
                if (jsonObject.has("numberOfFreeDocks"))
                    numberOfFreeDocks = jsonObject.getInt("numberOfFreeDocks");



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * locationType may be null, in which case a null string is written. The parcel constructor
         * always reads a type name or null at this position, and every field after it depends on that.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeInt(numberOfFreeDocks) ;
            dest.writeString(locationType != null ? locationType.name() : null);
            dest.writeParcelable(location, flags);
            dest.writeTypedList(docks);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public LocationType getLocationType() {
            return locationType;
        }

        public void setLocationType(LocationType locationType) {
            this.locationType = locationType;
        }

        public PickLatLng getLocation() {
            return location;
        }

        public void setLocation(PickLatLng location) {
            this.location = location;
        }

        public ArrayList<Docks> getDocks() {
            return docks;
        }

        public void setDocks(ArrayList<Docks> docks) {
            this.docks = docks;
        }
    }

    private Type type ;
    private ArrayList<Location> location = new ArrayList<>();

    public EndRideInfo_DTO() {}
    /**
     * The first string is a Type name, or null when type was not set.
     */
    protected EndRideInfo_DTO(Parcel in) {
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
        location = in.createTypedArrayList(Location.CREATOR);
    }

    public static final Creator<EndRideInfo_DTO> CREATOR = new Creator<EndRideInfo_DTO>() {
        @Override
        public EndRideInfo_DTO createFromParcel(Parcel in) {
            return new EndRideInfo_DTO(in);
        }

        @Override
        public EndRideInfo_DTO[] newArray(int size) {
            return new EndRideInfo_DTO[size];
        }
    };

    @Override
    public void decode(JSONObject jsonObject) {

    }

    /**
     * Appends one Location for each entry of "locations". Each is built as an anonymous Location
     * subclass that runs fromBelnolorPlatform during construction. Because entries are appended,
     * calling this twice on one object repeats the list. An entry that is not an object throws
     * JSONException, which ends the loop and keeps the entries added before it.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("type"))
                type = Type.valueOf((jsonObject.getString("type")).toUpperCase());
            if (jsonObject.has("locations")) {
                final JSONArray locations = jsonObject.getJSONArray("locations");
                for (int i = 0; i < locations.length(); i++) {
                    final int finalI = i;
                    this.location.add(new Location() {{
                        fromBelnolorPlatform(locations.getJSONObject(finalI));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeTypedList writes each Location through its own writeToParcel without a class name, so
     * the reader rebuilds them with Location.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type != null ? type.name() : null);
        dest.writeTypedList(location);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ArrayList<Location> getLocation() {
        return location;
    }

    public void setLocation(ArrayList<Location> location) {
        this.location = location;
    }


}

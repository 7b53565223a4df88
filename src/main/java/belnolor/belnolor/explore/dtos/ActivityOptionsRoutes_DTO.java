/*
 * Holds one route of an activity option (name, id, polyline, color, headway, duration, origin and
 * destination stop names, the stops it uses, its vehicle types and a circular flag) and moves it
 * between JSON and an Android Parcel. fromBelnolorPlatform fills fields from a JSON object.
 * fromBelnolor does the same parsing and then builds a RouteLine_DTO from the given agency, the
 * first vehicle type and the parsed name and color. encode writes the fields back under the keys
 * the parser reads, and decode parses through fromBelnolorPlatform. writeToParcel and the Parcel
 * constructor must handle fields in the same order.
 */
package belnolor.belnolor.explore.dtos;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RouteLine_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ActivityOptionsRoutes_DTO extends Belnolor_DTO {

    private String name;
    /**
     * -1 marks an unset id, and encode leaves the key out while it holds.
     */
    private int id = -1;
    private Polyline polyline;
    /**
     * -1 marks an unset color, and encode leaves the key out while it holds; the ARGB value
     * 0xFFFFFFFF, opaque white, is also -1 as an int and is left out the same way.
     */
    private int color = -1;
    /**
     * -1 marks an unset headway, and encode leaves the key out while it holds.
     */
    private int headway = -1;
    /**
     * Starts at 0 rather than -1, and encode skips only -1, so a route with no parsed duration
     * still writes duration 0.
     */
    private double duration = 0;
    private String originStop;
    private String destinationStop;
    /**
     * Replaced by a fresh list whenever a parse finds a usedStops array.
     */
    private List<ActivityStop_DTO> usedStops = new ArrayList<>();
    /**
     * Holds each vehicle type once; parsing appends to this list instead of replacing it.
     */
    private List<RouteVehicle_DTO.VehicleType> vehicles = new ArrayList<>();
    private boolean circular = false;

    //complex variables
    private RouteLine_DTO line;

    public ActivityOptionsRoutes_DTO() {

    }

    /**
     * Sets only the fields whose keys are present with the expected JSON type and leaves the
     * others unchanged. A JSONException at any step is printed and ends the parse, so fields
     * handled after that step keep their previous values. Examples are a polyline object with no
     * points key or a non-numeric duration.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        try {
            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name = jsonObject.getString("name");

            // Only a value held as Integer is taken; a number parsed as Double, such as 3.0, or as
            // Long is skipped and id stays as it was.
            if (jsonObject.has("id") && (jsonObject.get("id") instanceof Integer))
                id = jsonObject.getInt("id");

            if (jsonObject.has("polyline") && (jsonObject.get("polyline") instanceof JSONObject)) {
                // getString throws JSONException when points is missing, which ends the whole
                // parse here.
                polyline = new Polyline(jsonObject.getJSONObject("polyline").getString("points"));
            }

            // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException for other text, which leaves color as it was. For example,
            // "#FF0000" gives 0xFFFF0000.
            if (jsonObject.has("color") && (jsonObject.get("color") instanceof String) && !jsonObject.getString("color").equals("null") && !jsonObject.getString("color").trim().equals("")) {
                try {
                    this.color = Color.parseColor(jsonObject.getString("color"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else if (jsonObject.has("color") && (jsonObject.get("color") instanceof Integer)) {
                // An integer color is used as an ARGB value unchanged, which is the form encode
                // writes.
                this.color = jsonObject.getInt("color");
            }

            if (jsonObject.has("duration"))
                duration = jsonObject.getDouble("duration");

            if (jsonObject.has("originStop") && (jsonObject.get("originStop") instanceof JSONObject))
                originStop = jsonObject.getJSONObject("originStop").optString("name");

            if (jsonObject.has("destinationStop") && (jsonObject.get("destinationStop") instanceof JSONObject))
                destinationStop = jsonObject.getJSONObject("destinationStop").optString("name");

            if (jsonObject.has("usedStops") && (jsonObject.get("usedStops") instanceof JSONArray)) {
                // A new list is made for each usedStops array found, so stops from an earlier
                // parse are not mixed in.
                usedStops = new ArrayList<>();
                final JSONArray stops = jsonObject.getJSONArray("usedStops");
                for (int i = 0; i < stops.length(); i++) {
                    final int finalI = i;
                    // Each stop is built by an anonymous subclass whose initializer parses its
                    // element; a JSONException there, for example when an element is not an
                    // object, leaves the loop and ends the parse.
                    usedStops.add(new ActivityStop_DTO() {{ fromBelnolorPlatform(stops.getJSONObject(finalI)); }});
                }
            }

            if (jsonObject.has("vehicles") && (jsonObject.get("vehicles") instanceof JSONArray)) {
                JSONArray vehiclesArray = jsonObject.getJSONArray("vehicles");
                for (int i = 0; i < vehiclesArray.length(); i++) {
                    // A type equal to one already listed is skipped, so the list keeps each type
                    // once, including types left from an earlier call.
                    if (!vehicles.contains(RouteVehicle_DTO.VehicleType.fromGoogleData(vehiclesArray.getString(i))))
                        vehicles.add(RouteVehicle_DTO.VehicleType.fromGoogleData(vehiclesArray.getString(i)));
                }
            }

            if (jsonObject.has("isCircular") && (jsonObject.get("isCircular") instanceof Boolean))
                circular = jsonObject.getBoolean("isCircular");

            if (jsonObject.has("headway") && (jsonObject.get("headway") instanceof Integer))
                headway = jsonObject.getInt("headway");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same field parsing as fromBelnolorPlatform, plus building a RouteLine_DTO. The context is
     * needed only for the localized vehicle name.
     */
    public void fromBelnolor(JSONObject jsonObject, Agency_DTO agency, Context context) {
        // A JSONException in the shared parsing jumps past the line building below, so line keeps
        // its previous value.
        try {
            if (jsonObject.has("name") && !jsonObject.getString("name").equals("null"))
                name = jsonObject.getString("name");

            if (jsonObject.has("id") && (jsonObject.get("id") instanceof Integer))
                id = jsonObject.getInt("id");

            if (jsonObject.has("polyline") && (jsonObject.get("polyline") instanceof JSONObject)) {
                polyline = new Polyline(jsonObject.getJSONObject("polyline").getString("points"));
            }

            if (jsonObject.has("color") && (jsonObject.get("color") instanceof String) && !jsonObject.getString("color").equals("null") && !jsonObject.getString("color").trim().equals("")) {
                try {
                    this.color = Color.parseColor(jsonObject.getString("color"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else if (jsonObject.has("color") && (jsonObject.get("color") instanceof Integer)) {
                this.color = jsonObject.getInt("color");
            }

            if (jsonObject.has("duration"))
                duration = jsonObject.getDouble("duration");

            if (jsonObject.has("originStop") && (jsonObject.get("originStop") instanceof JSONObject))
                originStop = jsonObject.getJSONObject("originStop").optString("name");

            if (jsonObject.has("destinationStop") && (jsonObject.get("destinationStop") instanceof JSONObject))
                destinationStop = jsonObject.getJSONObject("destinationStop").optString("name");

            if (jsonObject.has("usedStops") && (jsonObject.get("usedStops") instanceof JSONArray)) {
                usedStops = new ArrayList<>();
                final JSONArray stops = jsonObject.getJSONArray("usedStops");
                for (int i = 0; i < stops.length(); i++) {
                    final int finalI = i;
                    usedStops.add(new ActivityStop_DTO() {{ fromBelnolorPlatform(stops.getJSONObject(finalI)); }});
                }
            }

            if (jsonObject.has("vehicles") && (jsonObject.get("vehicles") instanceof JSONArray)) {
                JSONArray vehiclesArray = jsonObject.getJSONArray("vehicles");
                for (int i = 0; i < vehiclesArray.length(); i++) {
                    if (!vehicles.contains(RouteVehicle_DTO.VehicleType.fromGoogleData(vehiclesArray.getString(i))))
                        vehicles.add(RouteVehicle_DTO.VehicleType.fromGoogleData(vehiclesArray.getString(i)));
                }
            }

            if (jsonObject.has("isCircular") && (jsonObject.get("isCircular") instanceof Boolean))
                circular = jsonObject.getBoolean("isCircular");

            if (jsonObject.has("headway") && (jsonObject.get("headway") instanceof Integer))
                headway = jsonObject.getInt("headway");

            // Built after parsing so that vehicles, name and color already hold the JSON values; a
            // name or color the JSON lacks gives the line whatever this object held before, null
            // and -1 by default.
            line = new RouteLine_DTO();
            line.setAgencies(new ArrayList<Agency_DTO>() {{ add(agency); }});
            line.setVehicle(new RouteVehicle_DTO());
            // The first listed type is turned back into a type through its string form, and an
            // empty list falls back to "BUS"; with two listed types the line gets the first.
            RouteVehicle_DTO.VehicleType vehicleType = RouteVehicle_DTO.VehicleType.fromGoogleData(vehicles.size() > 0 ? vehicles.get(0).toString() : "BUS");
            line.getVehicle().setType(vehicleType);
            line.getVehicle().setName(vehicleType.localizedString(context));
            line.setName(this.getName());
            line.setColor(this.getColor());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field is written only when it differs from its unset marker (null, -1 or an empty
     * list). The exception is isCircular, which is always written. line is never written.
     */
    @Override
    public void encode(JSONObject jsonObject) {
        // Output must stay readable by fromBelnolorPlatform, since decode delegates to it. Keys
        // and nesting (polyline.points, originStop.name, isCircular) must match.
        try {
            if (name != null)
                jsonObject.put("name", name);
            if (id != -1)
                jsonObject.put("id", id);
            if (polyline != null)
                jsonObject.put("polyline", new JSONObject() {{ put("points", polyline.getEncodedText()); }});
            if (color != -1)
                jsonObject.put("color", color);
            // The default duration is 0, not -1, so this check lets a never-set duration through
            // as 0.
            if (duration != -1)
                jsonObject.put("duration", duration);
            if (originStop != null)
                jsonObject.put("originStop", new JSONObject() {{ put("name", originStop); }});
            if (destinationStop != null)
                jsonObject.put("destinationStop", new JSONObject() {{ put("name", destinationStop); }});
            if (usedStops.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (ActivityStop_DTO stop : usedStops) {
                    jsonArray.put(stop.getJSONObject());
                }
                jsonObject.put("usedStops", jsonArray);
            }
            if (vehicles.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (RouteVehicle_DTO.VehicleType vehicle : vehicles) {
                    // Types are written with toString and read back through fromGoogleData, so the
                    // two must agree for a JSON round trip.
                    jsonArray.put(vehicle.toString());
                }
                jsonObject.put("vehicles", jsonArray);
            }
            if (headway != -1)
                jsonObject.put("headway", headway);
            jsonObject.put("isCircular", circular);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses through fromBelnolorPlatform, so line is not rebuilt, and vehicles read here are
     * added to any already held.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        fromBelnolorPlatform(jsonObject);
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

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getOriginStop() {
        return originStop;
    }

    public void setOriginStop(String originStop) {
        this.originStop = originStop;
    }

    public String getDestinationStop() {
        return destinationStop;
    }

    public void setDestinationStop(String destinationStop) {
        this.destinationStop = destinationStop;
    }

    public List<ActivityStop_DTO> getUsedStops() {
        return usedStops;
    }

    public void setUsedStops(List<ActivityStop_DTO> usedStops) {
        this.usedStops = usedStops;
    }

    public List<RouteVehicle_DTO.VehicleType> getVehicles() {
        return vehicles;
    }

    public void setVehicles(List<RouteVehicle_DTO.VehicleType> vehicles) {
        this.vehicles = vehicles;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public int getHeadway() {
        return headway;
    }

    public void setHeadway(int headway) {
        this.headway = headway;
    }

    public RouteLine_DTO getLine() {
        return line;
    }

    public void setLine(RouteLine_DTO line) {
        this.line = line;
    }

    /**
     * Uses the same scalar fields as equals, so equal routes hash alike; polyline, usedStops,
     * vehicles and line play no part in either method.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, id, color, headway, duration, originStop, destinationStop, circular);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ActivityOptionsRoutes_DTO))
            return false;

        ActivityOptionsRoutes_DTO e = (ActivityOptionsRoutes_DTO) o;

        return this.id == e.getId() && Objects.equals(this.name, e.name) &&
                this.color == e.color && Objects.equals(this.originStop, e.originStop) &&
                this.headway == e.headway && this.duration == e.duration &&
                Objects.equals(this.destinationStop, e.destinationStop) && this.circular == e.circular;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other or every later field reads the wrong bytes.
     */
    protected ActivityOptionsRoutes_DTO(Parcel in) {
        name = in.readString();
        id = in.readInt();
        polyline = in.readParcelable(Polyline.class.getClassLoader());
        color = in.readInt();
        headway = in.readInt();
        duration = in.readDouble();
        originStop = in.readString();
        destinationStop = in.readString();
        usedStops = in.createTypedArrayList(ActivityStop_DTO.CREATOR);
        vehicles = new ArrayList<>();
        // A new empty list is created first because readList adds into the list it is given.
        in.readList(vehicles, RouteVehicle_DTO.VehicleType.class.getClassLoader());
        circular = in.readByte() != 0;
        line = in.readParcelable(RouteLine_DTO.class.getClassLoader());
    }

    public static final Parcelable.Creator<ActivityOptionsRoutes_DTO> CREATOR = new Parcelable.Creator<ActivityOptionsRoutes_DTO>() {
        @Override
        public ActivityOptionsRoutes_DTO createFromParcel(Parcel in) {
            return new ActivityOptionsRoutes_DTO(in);
        }

        @Override
        public ActivityOptionsRoutes_DTO[] newArray(int size) {
            return new ActivityOptionsRoutes_DTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unlike encode, writes every field, including line and the unset markers, so the Parcel
     * constructor restores each one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeParcelable(polyline, flags);
        dest.writeInt(color);
        dest.writeInt(headway);
        dest.writeDouble(duration);
        dest.writeString(originStop);
        dest.writeString(destinationStop);
        dest.writeTypedList(usedStops);
        dest.writeList(vehicles);
        dest.writeByte((byte) (circular ? 0x01 : 0x00));
        dest.writeParcelable(line, flags);
    }

}

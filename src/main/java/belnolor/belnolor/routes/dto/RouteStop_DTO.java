/*
 * Holds one transit stop (name, coordinates, zone, agency, identifier, gate flag and attached
 * warnings) and moves it between JSON shapes and Android parcels. decode and encode use the same
 * camelCase keys, so a stop written by encode reads back through decode. fromBelnolorPlatform,
 * fromGetTripAlerts and fromGoogleData each fill a subset of fields from other payload shapes, and
 * getBelnolorWsJSON writes a separate snake_case form. Every parser overwrites only the fields
 * whose keys are present and appends to the existing warnings list, so one instance filled twice
 * collects the warnings from both calls.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;
import lombok.Setter;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.utils.Utils;

@Getter
@Setter
public class RouteStop_DTO extends Belnolor_DTO {
    private String name;
    private PickLatLng location;
    /**
     * -1 means no zone, and encode leaves zoneId out while it holds that value.
     */
    private int zoneId = -1;
    private String identifier;
    /**
     * -1 means no agency, and encode leaves agencyId out while it holds that value.
     */
    private int agencyId = -1;
    private boolean hasGate = false;
    /**
     * Starts as an empty list so the parsers can append to it; the seven-argument constructor
     * replaces it with the caller's list object.
     */
    private List<Notification_WS_DTO> warnings = new ArrayList<>();

    public RouteStop_DTO() {
    }

    public RouteStop_DTO(String name, PickLatLng location) {
        this.name = name;
        this.location = location;
    }

    /**
     * Keeps the caller's warnings list object itself, so later parses append to that same list.
     */
    public RouteStop_DTO(String identifier, String name, PickLatLng location, int zoneId, int agencyId, boolean hasGate,
                         List<Notification_WS_DTO> warnings) {
        this.name = name;
        this.identifier = identifier;
        this.location = location;
        this.zoneId = zoneId;
        this.agencyId = agencyId;
        this.hasGate = hasGate;
        this.warnings = warnings;
    }

    /**
     * Two stops are equal when agency, gate flag, name, location and identifier all match; zoneId
     * and warnings play no part. hashCode uses a subset of these fields, so equal stops always
     * share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RouteStop_DTO)) return false;
        RouteStop_DTO rs_dto = (RouteStop_DTO) o;

        return agencyId == rs_dto.agencyId &&
                hasGate == rs_dto.hasGate &&
                name.equals(rs_dto.name) &&
                location.equals(rs_dto.location) &&
                Objects.equals(identifier, rs_dto.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, location, agencyId, hasGate);
    }

    public String getComparableStopName() {
        return Utils.unaccentAndLowerCase(this.name);
    }

    /**
     * Reads the camelCase form that encode writes. A JSONException at any key stops parsing there:
     * fields read before it keep their new values and the rest keep their old ones.
     */
    @Override
    public void decode(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("location")) {
                JSONObject location = json.getJSONObject("location");
                this.location = new PickLatLng(location.getDouble("lat"), location.getDouble("lng"));
            }
            if (json.has("zoneId")) {
                this.zoneId = json.getInt("zoneId");
            }
            if (json.has("stopId")) {
                // stopId may arrive as a JSON string or a number; a number such as 42 is stored as
                // the string "42".
                this.identifier = json.get("stopId") instanceof String ?
                    json.getString("stopId") : String.valueOf(json.getInt("stopId"));
            }
            if (json.has("agencyId")) {
                this.agencyId = json.getInt("agencyId");
            }
            if (json.has("hasGate")) {
                this.hasGate = json.getBoolean("hasGate");
            }
            // A warnings value that is not an array is ignored rather than failing the parse.
            if (json.has("warnings") && json.get("warnings") instanceof JSONArray) {
                JSONArray array = json.getJSONArray("warnings");

                for(int x = 0; x < array.length(); x++) {
                    int finalX = x;
                    // Each element is parsed inside an anonymous subclass's initializer, and
                    // finalX exists because that initializer can only capture an effectively final
                    // variable. An element that is not an object throws JSONException, which ends
                    // the loop and the rest of decode.
                    this.warnings.add(new Notification_WS_DTO(){{decode(array.getJSONObject(finalX));}});
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fills name, identifier and agency from a trip-alerts payload, where the identifier key is id
     * and the warnings come from alerts; location, zone and gate flag are left untouched.
     */
    public void fromGetTripAlerts(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }
            if (json.has("id")) {
                this.identifier = json.get("id") instanceof String ?
                        json.getString("id") : String.valueOf(json.getInt("id"));
            }
            if (json.has("agencyId")) {
                this.agencyId = json.getInt("agencyId");
            }
            if (json.has("alerts") && json.get("alerts") instanceof JSONArray) {
                JSONArray array = json.getJSONArray("alerts");

                for(int x = 0; x < array.length(); x++) {
                    int finalX = x;
                    this.warnings.add(new Notification_WS_DTO(){{fromBelnolorPlatform(array.getJSONObject(finalX));}});
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds the snake_case form, with stop_lat and stop_lon taken from location. Unlike encode,
     * it writes zone_id and agency_id even when they are -1.
     */
    public JSONObject getBelnolorWsJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("stop_name", this.name);
            json.put("stop_id", identifier);
            json.put("stop_lat", this.location.getLatitude());
            json.put("stop_lon", this.location.getLongitude());
            json.put("zone_id", this.zoneId);
            json.put("agency_id", this.agencyId);
            json.put("hasGate", this.hasGate);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return json;
    }

    /**
     * Same fields as decode, but each warning is parsed with fromBelnolorPlatform, not decode.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("location")) {
                JSONObject location = json.getJSONObject("location");
                this.location = new PickLatLng(location.getDouble("lat"), location.getDouble("lng"));
            }
            if (json.has("zoneId")) {
                this.zoneId = json.getInt("zoneId");
            }
            if (json.has("stopId")) {
                this.identifier = json.get("stopId") instanceof String ? 
                        json.getString("stopId") : String.valueOf(json.getInt("stopId"));
            }
            if (json.has("agencyId")) {
                this.agencyId = json.getInt("agencyId");
            }
            if (json.has("hasGate")) {
                this.hasGate = json.getBoolean("hasGate");
            }

            // Warnings are read from "warnings", or from "alerts" when there are none
            if (json.has("warnings") && json.get("warnings") instanceof JSONArray) {
                final JSONArray array = json.getJSONArray("warnings");

                for(int x = 0; x < array.length(); x++) {
                    int finalX = x;
                    this.warnings.add(new Notification_WS_DTO(){{fromBelnolorPlatform(array.getJSONObject(finalX));}});
                }
            } else if (json.has("alerts") && json.get("alerts") instanceof JSONArray) {
                JSONArray array = json.getJSONArray("alerts");

                for(int x = 0; x < array.length(); x++) {
                    int finalX = x;
                    this.warnings.add(new Notification_WS_DTO(){{fromBelnolorPlatform(array.getJSONObject(finalX));}});
                }
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes only the fields that are set: null strings, a null location and -1 ids are skipped,
     * while hasGate is always written. It adds to the caller's JSONObject, so keys already there
     * are overwritten.
     */
    @Override
    public void encode(JSONObject json) {
        try {
            if (this.name != null) json.put("name", this.name);
            if (this.location != null) {
                // RouteStop_DTO.this reaches the stop from inside the anonymous JSONObject, whose
                // own this is the new object.
                json.put("location", new JSONObject(){{
                    put("lat", RouteStop_DTO.this.location.getLatitude());
                    put("lng", RouteStop_DTO.this.location.getLongitude());
                }});
            }

            if (this.zoneId != -1) json.put("zoneId", this.zoneId);
            if (this.identifier != null) json.put("stopId", this.identifier);
            if (this.agencyId != -1) json.put("agencyId", this.agencyId);

            json.put("hasGate", this.hasGate);
            // An empty list still produces an empty warnings array.
            if (this.warnings != null) {
                final JSONArray array = new JSONArray();
                for (RealtimeWarning_DTO warning : warnings) {
                    array.put(warning.getJSONObject());
                }
                json.put("warnings", array);
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Takes only name and location from place data; every other field keeps its current value.
     */
    public void fromGoogleData(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("location")) {
                JSONObject location = json.getJSONObject("location");
                this.location = new PickLatLng(location.getDouble("lat"), location.getDouble("lng"));
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected RouteStop_DTO(Parcel in) {
        name = in.readString();
        location = in.readParcelable(PickLatLng.class.getClassLoader());
        zoneId = in.readInt();
        identifier = in.readString();
        agencyId = in.readInt();
        hasGate = in.readByte() != 0;
        warnings = in.createTypedArrayList(Notification_WS_DTO.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(location, flags);
        dest.writeInt(zoneId);
        dest.writeString(identifier);
        dest.writeInt(agencyId);
        // hasGate travels as one byte, 1 or 0, and on reading any non-zero byte becomes true.
        dest.writeByte((byte) (hasGate ? 1 : 0));
        dest.writeTypedList(warnings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static creator to rebuild stops from parcels through the protected
     * constructor.
     */
    public static final Parcelable.Creator<RouteStop_DTO> CREATOR = new Parcelable.Creator<RouteStop_DTO>() {
        @Override
        public RouteStop_DTO createFromParcel(Parcel in) {
            return new RouteStop_DTO(in);
        }

        @Override
        public RouteStop_DTO[] newArray(int size) {
            return new RouteStop_DTO[size];
        }
    };
}

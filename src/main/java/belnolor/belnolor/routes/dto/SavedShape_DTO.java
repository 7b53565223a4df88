/*
 * Holds the drawn shape of one route leg and converts it between platform JSON, the app's own JSON
 * and an Android Parcel. The shape has a leg id, a travel mode, an encoded polyline, a line colour
 * and a vehicle mode. Both JSON readers keep the raw input object in shapeObject and fill only the
 * keys present. The catch handles only JSONException. An unknown travelMode name makes valueOf
 * throw IllegalArgumentException, an unparseable colour string makes Color.parseColor throw it
 * too, and that exception reaches the caller.
 */
package belnolor.belnolor.routes.dto;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedShape_DTO extends Belnolor_DTO {
    /**
     * legId and lineColor use -1 as the unset marker that encode skips. travelMode defaults to
     * WALKING, so encode writes it even when no reader set it.
     */
    private int legId = -1;
    private RouteTransitDetails_DTO.TravelMode travelMode = RouteTransitDetails_DTO.TravelMode.WALKING;
    private Polyline shape;
    private int lineColor = -1;
    private RouteVehicle_DTO.VehicleType usedMode;
    private JSONObject shapeObject;

    public SavedShape_DTO() {
    }

    public int getLegId() {
        return legId;
    }

    public void setLegId(int legId) {
        this.legId = legId;
    }

    public RouteTransitDetails_DTO.TravelMode getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(RouteTransitDetails_DTO.TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    public Polyline getShape() {
        return shape;
    }

    public void setShape(Polyline shape) {
        this.shape = shape;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public RouteVehicle_DTO.VehicleType getUsedMode() {
        return usedMode;
    }

    public void setUsedMode(RouteVehicle_DTO.VehicleType usedMode) {
        this.usedMode = usedMode;
    }

    @Override
    public void fromBelnolorPlatform(final JSONObject shapeObject) {
        // The raw object is stored before parsing, so getShapeObject returns it even if parsing
        // fails part way.
        this.shapeObject = shapeObject;
        try {
            if (shapeObject.has("legId")) {
                legId = shapeObject.getInt("legId");
            }
            if (shapeObject.has("shape")) {
                shape = new Polyline(shapeObject.getString("shape"));

            }
            if (shapeObject.has("travelMode")) {
                travelMode = RouteTransitDetails_DTO.TravelMode.valueOf(shapeObject.getString("travelMode"));
            }
            // Platform colours arrive as strings. The "undefin" marker and blank values are
            // skipped and leave lineColor at -1; anything else goes to Color.parseColor.
            if (shapeObject.has("lineColor") && !shapeObject.getString("lineColor").equals("undefin") && !shapeObject.getString("lineColor").trim().equals("")) {
                lineColor = Color.parseColor(shapeObject.getString("lineColor"));
            }
            if (shapeObject.has("usedMode")) {
                // As for route modes, the name is uppercased and an unmatched one falls back to
                // TRAIN.
                usedMode = RouteVehicle_DTO.VehicleType.fromGoogleData(shapeObject.getString("usedMode").toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(shapeObject.getString("usedMode").toUpperCase());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(final JSONObject shapeObject) {
        this.shapeObject = shapeObject;
        try {
            if (shapeObject.has("legId")) {
                legId = shapeObject.getInt("legId");
            }
            if (shapeObject.has("shape")) {
                shape = new Polyline(shapeObject.getString("shape"));

            }
            if (shapeObject.has("travelMode")) {
                travelMode = RouteTransitDetails_DTO.TravelMode.valueOf(shapeObject.getString("travelMode"));
            }
            if (shapeObject.has("lineColor")) {
                // Stored JSON holds the colour as the int that encode wrote, not as a colour
                // string, so it is read with getInt.
                lineColor = shapeObject.getInt("lineColor");
            }
            if (shapeObject.has("usedMode")) {
                usedMode = RouteVehicle_DTO.VehicleType.fromGoogleData(shapeObject.getString("usedMode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject object) {
        try {
            if (legId != -1)
                object.put("legId", legId);
            if (shape != null)
                object.put("shape", shape.getEncodedText());
            if (travelMode != null)
                object.put("travelMode", travelMode.toString());
            if (lineColor != -1)
                object.put("lineColor", lineColor);
            if (usedMode != null)
                object.put("usedMode", usedMode.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getShapeObject() {
        return shapeObject;
    }

    public void setShapeObject(JSONObject shapeObject) {
        this.shapeObject = shapeObject;
    }

    public static Parcelable.Creator<SavedShape_DTO> getCREATOR() {
        return CREATOR;
    }

    /**
     * Enums are parcelled as ordinals, with -1 for null, and read back in the same order
     * writeToParcel writes them. Reordering the constants of either enum changes which value a
     * parcelled ordinal maps to.
     */
    protected SavedShape_DTO(Parcel in) {
        legId = in.readInt();
        int tmpTravelMode = in.readInt();
        travelMode = tmpTravelMode == -1 ? null : RouteTransitDetails_DTO.TravelMode.values()[tmpTravelMode];
        shape = in.readParcelable(Polyline.class.getClassLoader());
        lineColor = in.readInt();
        int tmpUsedMode = in.readInt();
        usedMode = tmpUsedMode == -1 ? null : RouteVehicle_DTO.VehicleType.values()[tmpUsedMode];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(legId);
        dest.writeInt(travelMode == null ? -1 : travelMode.ordinal());
        dest.writeParcelable(shape, flags);
        dest.writeInt(lineColor);
        dest.writeInt(usedMode == null ? -1 : usedMode.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SavedShape_DTO> CREATOR = new Parcelable.Creator<SavedShape_DTO>() {
        @Override
        public SavedShape_DTO createFromParcel(Parcel in) {
            return new SavedShape_DTO(in);
        }

        @Override
        public SavedShape_DTO[] newArray(int size) {
            return new SavedShape_DTO[size];
        }
    };
}

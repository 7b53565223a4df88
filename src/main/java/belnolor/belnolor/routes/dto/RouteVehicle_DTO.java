package belnolor.belnolor.routes.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import belnolor.belnolor.R;

@Getter
@Setter
@NoArgsConstructor
public class RouteVehicle_DTO extends Belnolor_DTO {
    private String name;
    /**
     * Defaults to TRAIN until a parser or setter changes it; the parcel form can still carry null.
     */
    private VehicleType type = VehicleType.TRAIN;
    private URL icon;
    private URL localIcon;

    /**
     * Mirrors writeToParcel: -1 restores a null type, and any other int is an index into
     * VehicleType.values(), so reordering the constants changes which mode a number means.
     */
    protected RouteVehicle_DTO(Parcel in) {
        name = in.readString();
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : VehicleType.values()[tmpType];
        icon = (URL) in.readSerializable();
        localIcon = (URL) in.readSerializable();
    }

    public void fromGoogleData(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("type")) {
                this.type = VehicleType.fromGoogleData(json.getString("type"));
            }

            // The inner catch keeps a bad icon URL from aborting the parse; name and type are
            // already set, but localIcon is skipped if icon fails.
            try {
                if (json.has("icon")) {
                    this.icon = new URL("http://" + json.getString("icon"));
                }

                if (json.has("local_icon")) {
                    this.localIcon = new URL("http://" + json.getString("local_icon"));
                }
            } catch (MalformedURLException exception) {
                exception.printStackTrace();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        try {
            if (json.has("name")) {
                this.name = json.getString("name");
            }

            if (json.has("type")) {
                // valueOf needs the exact constant name, such as BUS; any other text throws
                // IllegalArgumentException, which neither catch here handles.
                this.type = VehicleType.valueOf(json.getString("type"));
            }
            try {
                if (json.has("icon")) {
                    // Here the string must already be a full URL, as encode writes it with
                    // toString.
                    this.icon = new URL(json.getString("icon"));
                }

                if (json.has("local_icon")) {
                    this.localIcon = new URL(json.getString("local_icon"));
                }
            } catch (MalformedURLException exception) {
                exception.printStackTrace();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        this.decode(json);
    }

    @Override
    public void encode(JSONObject json) {
        try {
            if (this.name != null) json.put("name", this.name);
            // type is written by constant name, which decode reads back with valueOf.
            if (this.type != null) json.put("type", this.type.toString());
            if (this.icon != null) json.put("icon", this.icon.toString());
            if (this.localIcon != null) json.put("local_icon", this.localIcon.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // -1 stands for a null type because ordinals start at 0.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeSerializable(icon);
        dest.writeSerializable(localIcon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum VehicleType {
        SUBWAY,
        BUS,
        TRAIN,
        TRAM,
        FERRY,
        FUNICULAR,
        CAR,
        CABLECAR,
        GONDOLA,
        POINTS;

        /**
         * Only SUBWAY, BUS and TRAM have their own value; every other mode, including FERRY and
         * CAR, yields the single string train|rail, which names two modes.
         */
        public String stringForGoogleTransitMode() {
            switch (this) {
                case SUBWAY:
                    return "subway";
                case BUS:
                    return "bus";
                case TRAM:
                    return "tram";
                default:
                    return "train|rail";
            }
        }

        /**
         * Matching is exact and case-sensitive, so any name not listed, such as OTHER or
         * lower-case bus, maps to CAR. Several names collapse onto one constant, for example
         * TROLLEY_BUS becomes BUS and METRO_RAIL becomes TRAIN, so the source name is not kept.
         */
        public static VehicleType fromGoogleData(String data) {
            switch (data) {
                case "BUS":
                case "INTERCITY_BUS":
                case "SHARE_TAXI":
                case "TROLLEY_BUS":
                    return VehicleType.BUS;
                case "HIGH_SPEED_TRAIN":
                case "TRAIN":
                case "RAIL":
                case "METRO_RAIL":
                case "COMMUTER_RAIL":
                case "MONORAIL":
                case "HEAVY_RAIL":
                case "COMMUTER_TRAIN":
                    return VehicleType.TRAIN;
                case "SUBWAY":
                    return VehicleType.SUBWAY;
                case "TRAM":
                    return VehicleType.TRAM;
                case "FERRY":
                    return VehicleType.FERRY;
                case "FUNICULAR":
                    return VehicleType.FUNICULAR;
                case "CABLE_CAR":
                    return VehicleType.CABLECAR;
                case "GONDOLA_LIFT":
                    return VehicleType.GONDOLA;
                default:
                    return VehicleType.CAR;
            }
        }

        /**
         * POINTS and CAR both fall through to Car.
         */
        public String stringForBelnolorMeans() {
            switch (this) {
                case SUBWAY:
                    return "Subway";
                case BUS:
                    return "Bus";
                case TRAM:
                    return "Tram";
                case FERRY:
                    return "Ferry";
                case FUNICULAR:
                    return "Funicular";
                case CABLECAR:
                    return "Cablecar";
                case GONDOLA:
                    return "Gondola";
                case TRAIN:
                    return "Train";
                default:
                    return "Car";
            }
        }

        /**
         * CABLECAR, GONDOLA, POINTS and CAR have no string resource of their own and all show the
         * car text.
         */
        public String localizedString(Context context) {
            switch (this) {
                case SUBWAY:
                    return context.getString(R.string.subway);
                case BUS:
                    return context.getString(R.string.bus);
                case TRAM:
                    return context.getString(R.string.tram);
                case FERRY:
                    return context.getString(R.string.ferry);
                case FUNICULAR:
                    return context.getString(R.string.funicular);
                case TRAIN:
                    return context.getString(R.string.train);
                default:
                    return context.getString(R.string.car);
            }
        }
    }

    /**
     * Android uses this static creator to rebuild vehicles from parcels through the protected
     * constructor.
     */
    public static final Parcelable.Creator<RouteVehicle_DTO> CREATOR = new Parcelable.Creator<RouteVehicle_DTO>() {
        @Override
        public RouteVehicle_DTO createFromParcel(Parcel in) {
            return new RouteVehicle_DTO(in);
        }

        @Override
        public RouteVehicle_DTO[] newArray(int size) {
            return new RouteVehicle_DTO[size];
        }
    };

}

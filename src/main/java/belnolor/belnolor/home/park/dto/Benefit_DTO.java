/*
 * Holds a benefit id and duration, plus an optional table of preset minute options parsed from the
 * platform's predefinedList. PresetMinutes_DTO fills a map of MinutePreset entries keyed by the
 * JSON keys and returns them sorted by their order value. Only id and duration take part in encode
 * and in the Parcel. decode reuses the platform reader, so the presets come back only when the
 * JSON has a predefinedList.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Benefit_DTO extends Belnolor_DTO {

    private int id;
    private long duration;
    private PresetMinutes_DTO presetMinutes;

    public Benefit_DTO() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * id and duration are required; a missing one is only printed, and the presets are then not
     * read. Without predefinedList the current presetMinutes is kept, which is null on a new
     * object.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            id = object.getInt("id");
            duration = object.getLong("duration");
            // Inside the initializer, fromBelnolorPlatform is PresetMinutes_DTO's own. Its presets
            // map already exists, because PresetMinutes_DTO's field initializers run before the
            // anonymous subclass's initializer.
            if (object.has("predefinedList"))
                presetMinutes = new PresetMinutes_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("predefinedList"));
                }};
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes id and duration only. The output has no predefinedList key, so decoding it leaves
     * presetMinutes untouched.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            object.put("id", id);
            object.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject object) {
        fromBelnolorPlatform(object);
    }

    /**
     * The Parcel layout is id, then duration. The Parcel constructor and readFromParcel read in
     * that order, and presetMinutes is not carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(duration);
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        duration = in.readLong();
    }

    protected Benefit_DTO(Parcel in) {
        id = in.readInt();
        duration = in.readLong();
    }

    public static final Parcelable.Creator<Benefit_DTO> CREATOR = new Parcelable.Creator<Benefit_DTO>() {
        @Override
        public Benefit_DTO createFromParcel(Parcel in) {
            return new Benefit_DTO(in);
        }

        @Override
        public Benefit_DTO[] newArray(int size) {
            return new Benefit_DTO[size];
        }
    };

    public PresetMinutes_DTO getPresetMinutes() {
        return presetMinutes;
    }

    public void setPresetMinutes(PresetMinutes_DTO presetMinutes) {
        this.presetMinutes = presetMinutes;
    }

    /**
     * One preset option: minutes is the map key it came from, and order drives sorting.
     */
    public static class MinutePreset {
        private String minutes;
        private Double amount;
        private String feeTypeID;
        private String parkingMethodID;
        private String name;

        private int order;

        public MinutePreset(String minutes, Double amount, String feeTypeID, String parkingMethodID, String name,int order) {
            this.minutes = minutes;
            this.amount = amount;
            this.feeTypeID = feeTypeID;
            this.parkingMethodID = parkingMethodID;
            this.name = name;
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }

        public String getMinutes() {
            return minutes;
        }

        public Double getAmount() {
            return amount;
        }

        public String getFeeTypeID() {
            return feeTypeID;
        }

        public String getParkingMethodID() {
            return parkingMethodID;
        }
    }

    /**
     * A map of MinutePreset keyed by the minutes string. It extends Benefit_DTO, so it also has id
     * and duration and inherits the parent's encode and Parcel handling; only fromBelnolorPlatform
     * is its own.
     */
    public static class PresetMinutes_DTO extends Benefit_DTO {
        private Map<String, MinutePreset> presets = new HashMap<>();

        public PresetMinutes_DTO() {

        }

        /**
         * Keeps the given map itself, so a later fromBelnolorPlatform adds entries to the caller's
         * map.
         */
        public PresetMinutes_DTO(Map<String, MinutePreset> presets) {
            this.presets = presets;
        }

        /**
         * Adds one entry per key and never clears the map, so a second call keeps old keys and
         * replaces matching ones. A value may be an object with details or a plain number.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject object) {

            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String key = keys.next();

                JSONObject presetObject = object.optJSONObject(key);
                if(presetObject != null) {
                    // Missing fields get defaults: amount 0.0, empty strings from optString, and
                    // order Integer.MAX_VALUE, so such entries sort after any that have an order.
                    // Example: "60": {"amount": 2.5} gives minutes "60", amount 2.5 and order
                    // MAX_VALUE.
                    Double amount = presetObject.optDouble("amount", 0.0);
                    String feeTypeID = presetObject.optString("feeTypeID");
                    String parkingMethodID = presetObject.optString("parkingMethodID");
                    String name = presetObject.optString("name");
                    int order = presetObject.optInt("order",Integer.MAX_VALUE);
                    presets.put(key, new MinutePreset(key,amount, feeTypeID, parkingMethodID, name,order));
                } else {
                    // plain "minutes": amount entries, ordered by the minutes key
                    try {
                        String valor = object.get(key).toString();
                        // The key must be a decimal integer and the value numeric. For example,
                        // "30": 1.5 gives minutes "30", amount 1.5 and order 30. A key such as
                        // "abc" throws NumberFormatException out of this method.
                        presets.put(key, new MinutePreset(key,Double.parseDouble(valor), "","","",Integer.parseInt(key)));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

            }
        }

        public Map<String, MinutePreset> getPresets() {
            return presets;
        }

        public void setPresets(Map<String, MinutePreset> presets) {
            this.presets = presets;
        }

        /**
         * Returns a new list sorted ascending by order; ties keep the HashMap's iteration order,
         * which is unspecified.
         */
        public List<MinutePreset> getPresetsSortedByOrder(){
            return presets.values().stream()
                    .sorted(Comparator.comparingInt(MinutePreset::getOrder))
                    .collect(Collectors.toList());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

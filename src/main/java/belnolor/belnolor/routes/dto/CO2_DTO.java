/*
 * Holds CO2 figures, with emitted, avoided and meters as nullable Doubles and unit and kms as
 * strings; it reads them from platform JSON, writes them back under the same keys and carries them
 * across Android Parcels. A null field means its key was absent, and encode keeps that by writing
 * no key for it. decode delegates to fromBelnolorPlatform, so both read paths behave the same.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Class for CO2 DTO
 *
 */
public class CO2_DTO extends Belnolor_DTO implements Parcelable {
    private Double emitted;
    private Double avoided;
    private Double meters;
    private String unit;
    private String kms;

    public CO2_DTO(){}

    /**
     * getDouble accepts JSON numbers and numeric strings. A non-numeric value such as "abc"
     * throws, and the catch ends the read, so later keys like unit and kms stay unset.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            if (object.has("emitted")) this.emitted = object.getDouble("emitted");
            if (object.has("avoided")) this.avoided = object.getDouble("avoided");
            if (object.has("meters")) this.meters = object.getDouble("meters");
            if (object.has("unit")) this.unit = object.getString("unit");
            if (object.has("kms")) this.kms = object.getString("kms");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the readers, a failure here is rethrown unchecked. org.json's put rejects NaN and
     * infinite doubles, so after setEmitted(Double.NaN) encode throws a RuntimeException.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (emitted != null) object.put("emitted",emitted);
            if (avoided != null) object.put("avoided",avoided);
            if (meters != null) object.put("meters",meters);
            if (unit != null) object.put("unit",unit);
            if (kms != null) object.put("kms",kms);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void decode(JSONObject object) {
        this.fromBelnolorPlatform(object);
    }

    public Double getEmitted() {
        return emitted;
    }

    public void setEmitted(Double emitted) {
        this.emitted = emitted;
    }

    public Double getAvoided() {
        return avoided;
    }

    public void setAvoided(Double avoided) {
        this.avoided = avoided;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * writeValue keeps an unset emitted, avoided or meters as null. The order must match the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.emitted);
        dest.writeValue(this.avoided);
        dest.writeValue(this.meters);
        dest.writeString(this.unit);
        dest.writeString(this.kms);
    }

    /**
     * Fields are read in the same order writeToParcel writes them, so a double that was null
     * comes back null.
     */
    protected CO2_DTO(Parcel in) {
        this.emitted = (Double) in.readValue(Double.class.getClassLoader());
        this.avoided = (Double) in.readValue(Double.class.getClassLoader());
        this.meters = (Double) in.readValue(Double.class.getClassLoader());
        this.unit = in.readString();
        this.kms = in.readString();
    }

    public static final Creator<CO2_DTO> CREATOR = new Creator<CO2_DTO>() {
        @Override
        public CO2_DTO createFromParcel(Parcel in) {
            return new CO2_DTO(in);
        }

        @Override
        public CO2_DTO[] newArray(int size) {
            return new CO2_DTO[size];
        }
    };

    public Double getMeters() {
        return meters;
    }

    public void setMeters(Double meters) {
        this.meters = meters;
    }

    public String getKms() {
        return kms;
    }

    public void setKms(String kms) {
        this.kms = kms;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Carries three string IDs (variationID, valueID and an optional detailID) and converts them to
 * and from JSON and an Android Parcel. The local JSON uses the same keys as the platform form,
 * since decode only calls fromBelnolorPlatform. Equality and hashing look only at variationID and
 * valueID.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ProdSettings_DTO extends Belnolor_DTO {
    private String variationID;
    private String valueID;
    private String detailID;

    public ProdSettings_DTO(){};

    /**
     * Leaves detailID null, so encode omits that key until setDetailID gives it a value.
     */
    public ProdSettings_DTO(String variationID, String valueID){
        this.variationID = variationID;
        this.valueID = valueID;
    }

    /**
     * Reads only keys that are present. A JSONException is printed and stops reading at the
     * failing key, and fields set before it keep their new values.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try{
            if(object.has("variationID")){
                variationID = object.getString("variationID");
            }
            if(object.has("valueID")){
                valueID = object.getString("valueID");
            }
            if(object.has("detailID")){
                detailID = object.getString("detailID");
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Writes only non-null fields, so decode restores nulls for the keys that were left out.
     */
    @Override
    public void encode(JSONObject object) {
        try{
            if(variationID != null){
                object.put("variationID", variationID);
            }
            if(valueID != null){
                object.put("valueID", valueID);
            }
            if(detailID != null){
                object.put("detailID", detailID);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Two settings with the same variationID and valueID are equal even if their detailID values
     * differ, and Objects.equals treats two nulls as equal. The instanceof check also lets an
     * instance of a subclass compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof ProdSettings_DTO))
            return false;

        ProdSettings_DTO that = (ProdSettings_DTO)o;

        return Objects.equals(this.getVariationID(), that.getVariationID()) && Objects.equals(this.getValueID(), that.getValueID());
    }

    /**
     * Hashes the same two fields that equals compares, so equal settings always produce the same
     * hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getVariationID(), getValueID());
    }

    @Override
    public void decode(JSONObject object) {
        fromBelnolorPlatform(object);
    }

    public String getVariationID() {
        return variationID;
    }

    public void setVariationID(String variationID) {
        this.variationID = variationID;
    }

    public String getValueID() {
        return valueID;
    }

    public void setValueID(String valueID) {
        this.valueID = valueID;
    }

    public String getDetailID() {
        return detailID;
    }

    public void setDetailID(String detailID) {
        this.detailID = detailID;
    }

    /**
     * The order variationID, valueID, detailID must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(variationID);
        dest.writeString(valueID);
        dest.writeString(detailID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ProdSettings_DTO> CREATOR = new Parcelable.Creator<ProdSettings_DTO>() {
        @Override
        public ProdSettings_DTO createFromParcel(Parcel in) {
            return new ProdSettings_DTO(in);
        }

        @Override
        public ProdSettings_DTO[] newArray(int size) {
            return new ProdSettings_DTO[size];
        }
    };

    protected ProdSettings_DTO(Parcel in) {
        variationID = in.readString();
        valueID = in.readString();
        detailID = in.readString();
    }
}

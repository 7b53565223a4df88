/*
 * Holds one problem type that a user can report: an id, a display label and an optional flag
 * saying whether it has sub-types. It is filled from platform JSON and passed between Android
 * components as a Parcelable. The Boolean flag has three states, so it is parcelled as one byte.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class ReportProblemTypes_DTO extends Belnolor_DTO implements Parcelable {
    private String typeId;
    private String label;
    /**
     * Boxed so that null can mean the JSON did not include the flag.
     */
    private Boolean hasSubTypes;

    protected ReportProblemTypes_DTO(Parcel in) {
        typeId = in.readString();
        label = in.readString();
        byte tmpHasSubTypes = in.readByte();
        // Decodes the byte written by writeToParcel: 0 means null, 1 means true, and any other
        // value (2 is written) means false.
        hasSubTypes = tmpHasSubTypes == 0 ? null : tmpHasSubTypes == 1;
    }

    @Override
    public void encode(JSONObject obj) {

    }

    @Override
    public void decode(JSONObject obj) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ReportProblemTypes_DTO() {
    }

    public static final Creator<ReportProblemTypes_DTO> CREATOR = new Creator<ReportProblemTypes_DTO>() {
        @Override
        public ReportProblemTypes_DTO createFromParcel(Parcel in) {
            return new ReportProblemTypes_DTO(in);
        }

        @Override
        public ReportProblemTypes_DTO[] newArray(int size) {
            return new ReportProblemTypes_DTO[size];
        }
    };

    /**
     * Absent keys leave fields null. Every exception is caught and printed, so a bad value stops
     * parsing at that field.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject obj) {

        try {
            if (obj.has("typeId")){
                this.typeId = obj.getString("typeId");
            }
            if (obj.has("label")){
                this.label = obj.getString("label");
            }
            if (obj.has("hasSubTypes")){
                this.hasSubTypes = obj.getBoolean("hasSubTypes");
            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getHasSubTypes() {
        return hasSubTypes;
    }

    public void setHasSubTypes(Boolean hasSubTypes) {
        this.hasSubTypes = hasSubTypes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeId);
        dest.writeString(label);
        // Encodes null as 0, true as 1 and false as 2, matching the Parcel constructor.
        dest.writeByte((byte) (hasSubTypes == null ? 0 : hasSubTypes ? 1 : 2));
    }

}

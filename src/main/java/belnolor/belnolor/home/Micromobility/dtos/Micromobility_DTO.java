/*
 * Holds one micromobility location as read from the platform: coordinates, id, operator id, item
 * count and free dock count. fromBelnolorPlatform fills it from a JSON object, and it is
 * Parcelable for passing between Android components. An id of "" means no id was given, and a
 * numberOfFreeDocks of -1 means the count was not reported.
 */
package belnolor.belnolor.home.Micromobility.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Micromobility_DTO extends Belnolor_DTO implements Parcelable {

    private PickLatLng coordinates;
    private String id ;
    private String operatorId;
    private int numberOfItems;
    private int numberOfFreeDocks;


    public Micromobility_DTO(){
        this.id="";
        this.numberOfFreeDocks = -1;

    }

    /**
     * The defaults set first are overwritten by the reads that follow. The reads must follow
     * writeToParcel's order: coordinates, id, operatorId, numberOfItems, numberOfFreeDocks.
     */
    protected Micromobility_DTO(Parcel in) {
        this.id="";
        this.numberOfFreeDocks = -1;
        coordinates = in.readParcelable(PickLatLng.class.getClassLoader());
        id = in.readString();
        operatorId = in.readString();
        numberOfItems = in.readInt();
        numberOfFreeDocks = in.readInt();


    }

    /**
     * numberOfFreeDocks is set to the not-reported marker -1, since this constructor takes no dock
     * count.
     */
    public Micromobility_DTO(PickLatLng coordinates, String id, String operatorId, int numberOfItems ) {
        this.numberOfFreeDocks = -1;
        this.coordinates = coordinates;
        this.id = id;
        this.operatorId = operatorId;
        this.numberOfItems = numberOfItems;
    }

    /**
     * All steps share one try, so a failure early on, such as a "location" without "lat", skips
     * id, partner and the counts, leaving their earlier values.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject obj) {
        try {
            if (obj.has("location")){
                JSONObject loc = obj.getJSONObject("location");
                this.coordinates = new PickLatLng(loc.getDouble("lat"),  loc.getDouble("lng"));
            }
            if (obj.has("id")){
                if (obj.get("id") instanceof String){
                    this.id = obj.getString("id");
                }
            }
            if (obj.has("partner")){
                this.operatorId = obj.getString("partner");
            }
            if (obj.has("numberOfItems")){
                // Counts are taken only when org.json holds them as Integer. Any other value type,
                // such as 3.5, is skipped, leaving the previous value: 0 for numberOfItems and -1
                // for numberOfFreeDocks by default.
                if (obj.get("numberOfItems") instanceof Integer){
                    this.numberOfItems = obj.getInt("numberOfItems");
                }
            }

            if (obj.has("numberOfFreeDocks")){
                if (obj.get("numberOfFreeDocks") instanceof Integer){
                    this.numberOfFreeDocks = obj.getInt("numberOfFreeDocks");
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    /**
     * Field order here is the contract read by the Parcel constructor; change both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(coordinates, flags);
        dest.writeString(id);
        dest.writeString(operatorId);
        dest.writeInt(numberOfItems);
        dest.writeInt(numberOfFreeDocks);
    }

    public static final Creator<Micromobility_DTO> CREATOR = new Creator<Micromobility_DTO>() {
        @Override
        public Micromobility_DTO createFromParcel(Parcel in) {
            return new Micromobility_DTO(in);
        }

        @Override
        public Micromobility_DTO[] newArray(int size) {
            return new Micromobility_DTO[size];
        }
    };

    public PickLatLng getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(PickLatLng coordinates) {
        this.coordinates = coordinates;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public int getNumberOfFreeDocks() {
        return numberOfFreeDocks;
    }

    public void setNumberOfFreeDocks(int numberOfFreeDocks) {
        this.numberOfFreeDocks = numberOfFreeDocks;
    }
}

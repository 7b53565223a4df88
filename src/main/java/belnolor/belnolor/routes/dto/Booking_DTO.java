/*
 * Holds a booking's id, status and optional outgoing and return itineraries; it reads them from
 * platform JSON with snake_case keys, writes them back under the same keys and carries them across
 * Android Parcels. Each itinerary is built as an Itinerary_DTO from its nested JSON object. encode
 * nests whatever that itinerary's getJSONObject returns. Reads assign only the keys that are
 * present, and the Parcel constructor must read fields in the order writeToParcel writes them.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Booking_DTO extends Belnolor_DTO {
    private String id;
    private String status;
    private Itinerary_DTO outgoingItinerary;
    private Itinerary_DTO returnItinerary;

    public Booking_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        // A present itinerary key holding JSON null or a non-object value makes getJSONObject
        // throw, and the catch ends the read. So
        // {"id":"a","outgoing_itinerary":null,"return_itinerary":{}} sets id but leaves both
        // itineraries unchanged.
        try {
            if (object.has("id")) this.id = object.getString("id");
            if (object.has("status")) this.status = object.getString("status");
            if (object.has("outgoing_itinerary")) {
                // The initializer block runs the itinerary's own reader right after construction,
                // and its exception passes out of the new expression, so the field is not assigned
                // on failure.
                this.outgoingItinerary = new Itinerary_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("outgoing_itinerary"));
                }};
            }
            if (object.has("return_itinerary")) {
                this.returnItinerary = new Itinerary_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("return_itinerary"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only non-null fields are written, so a booking without a return itinerary produces no
     * "return_itinerary" key and decodes back with that field null.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (this.id != null) object.put("id", this.id);
            if (this.status != null) object.put("status", this.status);
            if (this.outgoingItinerary != null)
                object.put("outgoing_itinerary", this.outgoingItinerary.getJSONObject());
            if (this.returnItinerary != null)
                object.put("return_itinerary", this.returnItinerary.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to fromBelnolorPlatform, so both must change together to keep the two entry points
     * consistent.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            if (object.has("id")) this.id = object.getString("id");
            if (object.has("status")) this.status = object.getString("status");
            if (object.has("outgoing_itinerary")) {
                this.outgoingItinerary = new Itinerary_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("outgoing_itinerary"));
                }};
            }
            if (object.has("return_itinerary")) {
                this.returnItinerary = new Itinerary_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("return_itinerary"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Itinerary_DTO getOutgoingItinerary() {
        return outgoingItinerary;
    }

    public void setOutgoingItinerary(Itinerary_DTO outgoingItinerary) {
        this.outgoingItinerary = outgoingItinerary;
    }

    public Itinerary_DTO getReturnItinerary() {
        return returnItinerary;
    }

    public void setReturnItinerary(Itinerary_DTO returnItinerary) {
        this.returnItinerary = returnItinerary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(status);
        // writeParcelable writes a null marker for a missing itinerary, so a booking with only an
        // outgoing leg reads back with returnItinerary null.
        dest.writeParcelable(outgoingItinerary, flags);
        dest.writeParcelable(returnItinerary, flags);
    }

    public static final Parcelable.Creator<Booking_DTO> CREATOR = new Parcelable.Creator<Booking_DTO>() {
        @Override
        public Booking_DTO createFromParcel(Parcel in) {
            return new Booking_DTO(in);
        }

        @Override
        public Booking_DTO[] newArray(int size) {
            return new Booking_DTO[size];
        }
    };

    /**
     * Reads id, status, outgoing and then return, the order writeToParcel writes them.
     */
    protected Booking_DTO(Parcel in) {
        id = in.readString();
        status = in.readString();
        outgoingItinerary = in.readParcelable(Itinerary_DTO.class.getClassLoader());
        returnItinerary = in.readParcelable(Itinerary_DTO.class.getClassLoader());
    }
}

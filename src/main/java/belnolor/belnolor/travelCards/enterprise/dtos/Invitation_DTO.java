/*
 * Holds an invitation (id, title, body, company and sent date) and converts it between the
 * platform's JSON, an encoded JSON form and an Android Parcel. fromBelnolorPlatform and decode
 * read only the keys that are present and leave other fields as they were, while encode writes
 * only non-null fields. The sent date is delegated to a RouteDate_DTO, which is built through the
 * matching platform or decode reader. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package belnolor.belnolor.travelCards.enterprise.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Invitation_DTO extends Belnolor_DTO {

    private String inviteId;
    private String body;
    private String title;
    private String company;
    private RouteDate_DTO sentDate;

    public Invitation_DTO() {

    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {

        // A JSONException on any field is caught and printed, so parsing stops there. Fields after
        // the failing key keep their previous values, and no error reaches the caller.
        try {
            if(object.has("inviteId")) {
                this.inviteId = object.getString("inviteId");
            }
            if (object.has("body")) {
                this.body = object.getString("body");
            }
            if (object.has("title")) {
                this.title = object.getString("title");
            }
            if (object.has("company")) {
                this.company = object.getString("company");
            }
            if (object.has("sentDate")) {
                // Builds an anonymous RouteDate_DTO subclass whose instance initializer parses the
                // nested sentDate object as soon as it is constructed, using the captured method
                // parameter.
                this.sentDate = new RouteDate_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("sentDate"));
                }};
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject object) {

        try {
            // Null fields are omitted rather than written as JSON null, so a key missing on read
            // means the field was null when encoded.
            if(this.inviteId != null)
                object.put("inviteId",this.inviteId);

            if(this.body != null)
                object.put("body",this.body);

            if(this.title != null)
                object.put("title",this.title);

            if(this.company != null)
                object.put("company",this.company);

            if(this.sentDate != null)
                object.put("sentDate",this.sentDate.getJSONObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void decode(JSONObject object) {

        // Mirrors encode. sentDate uses decode here, not fromBelnolorPlatform, so it reads the
        // encoded form.
        try {
            if(object.has("inviteId"))
                this.inviteId = object.getString("inviteId");

            if (object.has("body"))
                this.body = object.getString("body");

            if (object.has("title"))
                this.title = object.getString("title");

            if (object.has("company"))
                this.company = object.getString("company");

            if (object.has("sentDate"))
                this.sentDate = new RouteDate_DTO() {{
                    decode(object.getJSONObject("sentDate"));
                }};
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getInviteId() {
        return inviteId;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public RouteDate_DTO getSentDate() {
        return sentDate;
    }

    public void setSentDate(RouteDate_DTO sentDate) {
        this.sentDate = sentDate;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order in the Parcel constructor, so a new field must be
     * added at the same position in both.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.inviteId);
        dest.writeString(this.body);
        dest.writeString(this.title);
        dest.writeString(this.company);
        dest.writeParcelable(this.sentDate, flags);

    }

    /**
     * Used by CREATOR to rebuild an invitation from a parcel. sentDate is read with
     * RouteDate_DTO's class loader.
     */
    protected Invitation_DTO(Parcel in) {
        this.inviteId = in.readString();
        this.body = in.readString();
        this.title = in.readString();
        this.company = in.readString();
        this.sentDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    public static final Parcelable.Creator<Invitation_DTO> CREATOR = new Parcelable.Creator<Invitation_DTO>() {
        public Invitation_DTO createFromParcel(Parcel source) {
            return new Invitation_DTO(source);
        } 
        public Invitation_DTO[] newArray(int size) {
            return new Invitation_DTO[size];
        }
    };

}

/*
 * Holds an activity's title, subtitle and list of body strings, read from and written to JSON and
 * passed between Android components as a Parcelable. decode delegates to fromBelnolorPlatform, so
 * both readers behave the same, and output from encode can be read back by either. encode leaves
 * out null fields, and reading leaves a field unchanged when its key is missing or invalid.
 */
package belnolor.belnolor.explore.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;
import belnolor.belnolor.utils.Utils;

public class ActivityDetails_DTO extends Belnolor_DTO {
    private String title;
    private String subtitle;
    private List<String> body;

    public ActivityDetails_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        // All fields share one try block, so a JSONException on one field skips every field after
        // it.
        try {
            // A value whose text is "null" counts as absent, and the field keeps its current
            // value.
            if (jsonObject.has("title") && !jsonObject.getString("title").equals("null"))
                title = jsonObject.getString("title");

            if (jsonObject.has("subtitle") && !jsonObject.getString("subtitle").equals("null"))
                subtitle = jsonObject.getString("subtitle");

            // body is replaced only when the value is a real JSON array; a string or null value
            // leaves it unchanged.
            if (jsonObject.has("body") && jsonObject.get("body") instanceof JSONArray)
                body = Utils.parseJSONArrayToStringList(jsonObject.getJSONArray("body"));

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void encode(JSONObject json) {
        try {
            if (title != null)
                json.put("title", title);

            if (subtitle != null)
                json.put("subtitle", subtitle);

            if (body != null)
                json.put("body", Utils.parseStringListToJSONArray(body));

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject json) {
        fromBelnolorPlatform(json);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<String> getBody() {
        return body;
    }

    public void setBody(List<String> body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or fields
        // would be read into the wrong members.
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeStringList(this.body);
    }

    protected ActivityDetails_DTO(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        // A null list written by writeStringList comes back as null.
        this.body = in.createStringArrayList();
    }

    /**
     * Parcelable requires this static creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ActivityDetails_DTO> CREATOR = new Parcelable.Creator<ActivityDetails_DTO>() {
        @Override
        public ActivityDetails_DTO createFromParcel(Parcel source) {
            return new ActivityDetails_DTO(source);
        }

        @Override
        public ActivityDetails_DTO[] newArray(int size) {
            return new ActivityDetails_DTO[size];
        }
    };
}

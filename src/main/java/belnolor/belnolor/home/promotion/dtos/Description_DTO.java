/*
 * Holds a title and a block of text and converts them to and from an Android Parcel and JSON
 * objects. writeToParcel and the Parcel constructor must use the same field order, title then
 * text. CREATOR lets Android rebuild instances, including those in the typed lists inside
 * OffersAndRewards_DTO. encode writes the same two keys that fromBelnolorPlatform reads, so
 * encoding and then parsing gives back both values when neither is null.
 */
package belnolor.belnolor.home.promotion.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Description_DTO extends Belnolor_DTO implements Parcelable {

    private String title;
    private String text;

    public Description_DTO() {

    }

    public Description_DTO(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor. If the two writes were swapped, the title
        // would be read back into text.
        parcel.writeString(title);
        parcel.writeString(text);
    }

    protected Description_DTO(Parcel parcel) {
        title = parcel.readString();
        text = parcel.readString();
    }

    /**
     * Android looks up this public static field to rebuild instances from a Parcel.
     * createTypedArrayList in OffersAndRewards_DTO uses it for each content entry.
     */
    public static final Creator<Description_DTO> CREATOR = new Creator<Description_DTO>() {
        @Override
        public Description_DTO createFromParcel(Parcel in) {
            return new Description_DTO(in);
        }

        @Override
        public Description_DTO[] newArray(int size) {
            return new Description_DTO[size];
        }
    };

    /**
     * Getter for title
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter for title
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter for text
     *
     * @return
     */
    public String getText() {
        return text;
    }

    /**
     * Setter for text
     *
     * @param text
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void fromBelnolorPlatform(JSONObject data) {
        try {
            if (data.has("title")) {
                this.title = data.getString("title");
            }
            if (data.has("text")) {
                this.text = data.getString("text");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        try {
            // In org.json, put with a null value removes the key, so a null title or text is left
            // out of the output instead of being written as null.
            jsonObject.put("title", title);
            jsonObject.put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject data) {
        // Unlike fromBelnolorPlatform, both keys are required here. A missing title aborts before
        // text is read, and the exception is only printed.
        try {
            this.title = data.getString("title");
            this.text = data.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

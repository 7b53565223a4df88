/*
 * Carries an operator's name and URL, which fromBelnolorPlatform fills from a JSON object. The
 * object is passed between Android components as a Parcelable. writeToParcel writes name then URL,
 * and the Parcel constructor reads them back in that same order. CREATOR is what the platform
 * calls to rebuild the object from a Parcel.
 */
package belnolor.belnolor.profile.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class Operator_DTO extends Belnolor_DTO implements Parcelable {
    private String name;
    private String URL;

    public Operator_DTO(String name, String URL) {
        this.name = name;
        this.URL = URL;
    }

    public Operator_DTO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in the Parcel constructor below; swapping either side swaps
        // name and URL on arrival.
        dest.writeString(this.name);
        dest.writeString(this.URL);
    }

    protected Operator_DTO(Parcel in) {
        this.name = in.readString();
        this.URL = in.readString();
    }

    public static final Parcelable.Creator<Operator_DTO> CREATOR = new Parcelable.Creator<Operator_DTO>() {
        @Override
        public Operator_DTO createFromParcel(Parcel source) {
            return new Operator_DTO(source);
        }

        @Override
        public Operator_DTO[] newArray(int size) {
            return new Operator_DTO[size];
        }
    };

    @Override
    public void encode(JSONObject json) {
    }

    @Override
    public void decode(JSONObject json) {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject json) {
        // Reads the lowercase key "url" into URL. A missing key leaves that field as it was. If
        // reading name throws, the url key is never read.
        try {
            if (json.has("name"))
                this.name = json.getString("name");
            if (json.has("url"))
                this.URL = json.getString("url");
        } catch (JSONException e) {
            // The exception is printed and swallowed, so the caller gets a partly filled object
            // with no error.
            e.printStackTrace();
        }
    }
}

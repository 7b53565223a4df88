/*
 * Holds one how-to-use entry: a text string with an optional display style. It can be filled from
 * platform JSON through fromBelnolorPlatform or passed between screens as a Parcelable.
 */
package belnolor.belnolor.home.Micromobility;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import belnolor.belnolor.routes.dto.Belnolor_DTO;

public class HowToUse_Dto extends Belnolor_DTO implements Parcelable {

    private Style style;
    private String text;

    public HowToUse_Dto(Style style, String text) {
        this.style = style;
        this.text = text;
    }

    /**
     * Must read fields in the same order writeToParcel writes them: style first, then text.
     */
    protected HowToUse_Dto(Parcel in) {
        // style is written as its name, null when absent
        String styleName = in.readString();
        this.style = styleName != null ? Style.valueOf(styleName) : null;
        this.text = in.readString();
    }

    public HowToUse_Dto() {

    }

    public static final Creator<HowToUse_Dto> CREATOR = new Creator<HowToUse_Dto>() {
        @Override
        public HowToUse_Dto createFromParcel(Parcel in) {
            return new HowToUse_Dto(in);
        }

        @Override
        public HowToUse_Dto[] newArray(int size) {
            return new HowToUse_Dto[size];
        }
    };

    @Override
    public void decode(JSONObject jsonObj) {

    }

    @Override
    public void encode(JSONObject json) {

    }

    /**
     * Both keys are optional. The style string is upper-cased before valueOf, so "bold" gives
     * BOLD; an unknown style throws, the exception is printed, and because style is parsed first
     * the text is then left unset.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {

        try {

            if (jsonObject.has("style")) {
                style = HowToUse_Dto.Style.valueOf(jsonObject.getString("style").toUpperCase());
            }

            if (jsonObject.has("text")) {
                text = jsonObject.getString("text");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The style is written by name so the parcel constructor can restore it with valueOf, and
        // null stays null.
        dest.writeString(style != null ? style.name() : null);
        dest.writeString(text);
    }

    public enum Style {
        SEMIBOLD,
        BOLD,
        REGULAR
    }
}

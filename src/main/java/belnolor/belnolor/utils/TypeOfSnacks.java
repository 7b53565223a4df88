/*
 * Describes how a snack-style message is styled: a colour type plus three flags, alert, title and
 * msg, which default to true unless the four-argument constructor sets them. It is Parcelable so
 * it can be passed in a Bundle or Intent. writeToParcel writes the colour's enum name and then the
 * three flags as bytes. The Parcel constructor and readFromParcel read them back in that same
 * order. TypeColor maps each colour type to colour resource ids for two styles and parses
 * lower-case type names into a type.
 */
package belnolor.belnolor.utils;

import android.os.Parcel;
import android.os.Parcelable;

import belnolor.belnolor.R;

public class TypeOfSnacks implements Parcelable{
    /**
     * Must be non-null before writing to a parcel, because its name() is written.
     */
    private TypeColor color;
    private boolean alert = true;
    private boolean title = true;
    private boolean msg = true;

    protected TypeOfSnacks(Parcel in) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name; the
        // read order must match writeToParcel.
        color = TypeColor.valueOf(in.readString());
        alert = in.readByte() != 0;
        title = in.readByte() != 0;
        msg = in.readByte() != 0;
    }

    public TypeOfSnacks(TypeColor color) {
        this.color = color;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: the colour name, then alert, title and msg, each
        // written as 1 or 0.
        dest.writeString(this.color.name());
        dest.writeByte((byte) (alert ? 1 : 0));
        dest.writeByte((byte) (title ? 1 : 0));
        dest.writeByte((byte) (msg ? 1 : 0));
    }

    /**
     * Refills an existing instance from a parcel, in the same order as the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        this.color = TypeColor.valueOf(in.readString());
        this.alert = in.readByte() != 0;
        this.title = in.readByte() != 0;
        this.msg = in.readByte() != 0;
    }
    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel, either one at a time
     * or as an array.
     */
    public static final Parcelable.Creator<TypeOfSnacks> CREATOR = new Creator<TypeOfSnacks>() {
        @Override
        public TypeOfSnacks createFromParcel(Parcel source) {
            return new TypeOfSnacks(source);
        }

        @Override
        public TypeOfSnacks[] newArray(int size) {
            return new TypeOfSnacks[size];
        }
    };

    public TypeOfSnacks(TypeColor color, boolean alert, boolean title, boolean msg) {
        this.color = color;
        this.alert = alert;
        this.title = title;
        this.msg = msg;
    }

    public TypeColor getColor() {
        return color;
    }

    public void setColor(TypeColor color) {
        this.color = color;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public boolean isMsg() {
        return msg;
    }

    public void setMsg(boolean msg) {
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Each method below returns an R.color resource id, not a resolved colour, so callers resolve
     * it through a Context.
     */
    public enum TypeColor{
        INFORMATIVE_PRIMARY,INFORMATIVE_SECONDARY,INFORMATIVE_CHECKOUT,WARNING,DANGER,SUCCESS;

        /**
         * Mostly light shades such as warning_50 or success_25. The toast variant below uses the
         * 500-level colours instead, with whiteColor for INFORMATIVE_SECONDARY.
         */
        public int returnColor(){
            if (this == INFORMATIVE_PRIMARY)
                return R.color.secondary_50;
            else if (this == INFORMATIVE_SECONDARY)
                return R.color.neutral_100;
            else if (this == INFORMATIVE_CHECKOUT)
                return R.color.basic_400;
            else if (this == WARNING)
                return R.color.warning_50;
            else if (this == DANGER)
                return R.color.danger_50;
            else if (this == SUCCESS)
                return R.color.success_25;
            else return 0;
        }

        public int returnColorToast(){
            if (this == INFORMATIVE_PRIMARY)
                return R.color.info_500_default;
            else if (this == INFORMATIVE_SECONDARY)
                return R.color.whiteColor;
            else if (this == INFORMATIVE_CHECKOUT)
                return R.color.info_500_default;
            else if (this == WARNING)
                return R.color.warning_500_default;
            else if (this == DANGER)
                return R.color.danger_500_default;
            else if (this == SUCCESS)
                return R.color.success_500_default;
            else return 0;
        }
        /**
         * Primary, warning, danger and success get their 600-level shade; INFORMATIVE_SECONDARY
         * gets neutral_800 and INFORMATIVE_CHECKOUT gets basic_700.
         */
        public int getTextColor(){
            if (this == INFORMATIVE_PRIMARY)
                return R.color.secondary_600;
            else if (this == INFORMATIVE_SECONDARY)
                return R.color.neutral_800;
            else if (this == INFORMATIVE_CHECKOUT)
                return R.color.basic_700;
            else if (this == WARNING)
                return R.color.warning_600;
            else if (this == DANGER)
                return R.color.danger_600;
            else if (this == SUCCESS)
                return R.color.success_600;
            else return 0;
        }
        /**
         * Every type gives text_color_alternative except INFORMATIVE_SECONDARY, which gets
         * text_color_hint; its toast colour from returnColorToast is whiteColor.
         */
        public int getTextColorToast(){
            if (this == INFORMATIVE_PRIMARY)
                return R.color.text_color_alternative;
            else if (this == INFORMATIVE_SECONDARY)
                return R.color.text_color_hint;
            else if (this == INFORMATIVE_CHECKOUT)
                return R.color.text_color_alternative;
            else if (this == WARNING)
                return R.color.text_color_alternative;
            else if (this == DANGER)
                return R.color.text_color_alternative;
            else if (this == SUCCESS)
                return R.color.text_color_alternative;
            else return 0;
        }
        /**
         * The match is case-sensitive. "informative" and any unknown string both give
         * INFORMATIVE_CHECKOUT, and no string yields INFORMATIVE_PRIMARY. A null type throws
         * NullPointerException, as any switch on a null String does.
         */
        public static TypeColor getTypeColor(String type){
            switch (type){
                case "informative_secondary":
                    return TypeColor.INFORMATIVE_SECONDARY;
                case "informative":
                    return TypeColor.INFORMATIVE_CHECKOUT;
                case "warning":
                    return TypeColor.WARNING;
                case "danger":
                    return TypeColor.DANGER;
                case "success":
                    return TypeColor.SUCCESS;
                default:
                    return TypeColor.INFORMATIVE_CHECKOUT;
            }
        }
    }
}

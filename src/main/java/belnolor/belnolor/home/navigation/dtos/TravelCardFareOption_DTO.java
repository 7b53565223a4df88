/*
 * Holds one action offered for a travel card, such as cancel/refund, recharge, save to card or
 * opening a QR code, along with flags for enabled, alert and clickable. The nested Option enum
 * builds the display resources from a Context: a label, an icon, a text color and a background
 * color, mostly picked by the enabled state. Equality and hashing look only at the option, so two
 * instances with the same option but different flags count as equal and collapse to one entry in a
 * set.
 */
package belnolor.belnolor.home.navigation.dtos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import belnolor.belnolor.R;

public class TravelCardFareOption_DTO {
    private Option option;
    private boolean enabled;
    /**
     * The two-argument constructor leaves alert false, and neither constructor sets clickable, so
     * clickable changes only through its setter.
     */
    private boolean alert = false;
    private boolean clickable = false;

    public TravelCardFareOption_DTO(Option option, boolean enabled) {
        this.option = option;
        this.enabled = enabled;
    }

    public TravelCardFareOption_DTO(Option option, boolean enabled, boolean alert) {
        this.option = option;
        this.enabled = enabled;
        this.alert = alert;
    }

    public Option getOption() {
        return option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TravelCardFareOption_DTO)) return false;
        TravelCardFareOption_DTO that = (TravelCardFareOption_DTO) obj;
        // Comparing ordinals is the same as comparing the enum constants; the enabled, alert and
        // clickable flags play no part.
        return getOption().ordinal() == that.getOption().ordinal();
    }

    @Override
    public int hashCode() {
        // Hashes only the option, which matches equals, so hash-based collections agree with it.
        return Objects.hash(getOption());
    }

    public enum Option {
        CANCEL_REFUND, RECHARGE, SAVE, OPEN_QR_CODE;

        /**
         * Each of the four constants has its own string resource case.
         */
        public String getStringForOption(Context context){
            String returnString = "";
            switch (this){
                case CANCEL_REFUND:
                    returnString = context.getString(R.string.cancel_refund);
                    break;
                case RECHARGE:
                    returnString = context.getString(R.string.recharge_fare);
                    break;
                case SAVE:
                    returnString = context.getString(R.string.save_to_card);
                    break;
                case OPEN_QR_CODE:
                    returnString = context.getString(R.string.open_qr_code);
                    break;
            }
            return returnString;
        }

        /**
         * OPEN_QR_CODE always gets the same icon whatever isEnabled is, while the other three
         * switch between a normal icon and a disabled one; the null default is never reached for
         * the four constants.
         */
        public Drawable getDrawable(Context context, boolean isEnabled){
            switch (this){
                case CANCEL_REFUND:
                    return ContextCompat.getDrawable(context, isEnabled ?
                            R.drawable.ic_cancel_refund_normal : R.drawable.ic_cancel_refund_disabled);
                case RECHARGE:
                    return ContextCompat.getDrawable(context, isEnabled ?
                            R.drawable.ic_recharge_fare_main : R.drawable.ic_recharge_fare_disabled);
                case SAVE:
                    return ContextCompat.getDrawable(context, isEnabled ?
                            R.drawable.ic_save_to_card_main : R.drawable.ic_save_to_card_disabled);
                case OPEN_QR_CODE:
                    return ContextCompat.getDrawable(context, R.drawable.ic_open_qr_option);
                default:
                    return null;
            }
        }

        /**
         * Every option uses the same pair of colors, so only the enabled state matters here.
         */
        public int getTextColor(Context context, boolean isEnabled){
            return ContextCompat.getColor(context, isEnabled ?
                    R.color.text_color_accent_link : R.color.basic_500);
        }

        /**
         * SAVE and OPEN_QR_CODE share one enabled color; every branch, the default included,
         * returns basic_300 when disabled.
         */
        public int getBackgroundColor(Context context, boolean isEnabled){
            switch (this){
                case CANCEL_REFUND:
                    return ContextCompat.getColor(context, isEnabled ?
                            R.color.basic_100 : R.color.basic_300);
                case RECHARGE:
                    return ContextCompat.getColor(context, isEnabled ?
                            R.color.info_500_default : R.color.basic_300);
                case SAVE:
                case OPEN_QR_CODE:
                    return ContextCompat.getColor(context, isEnabled ?
                            R.color.success_600_default : R.color.basic_300);
                default:
                    return ContextCompat.getColor(context, isEnabled ? R.color.basic_100 : R.color.basic_300);
            }
        }
    }
}

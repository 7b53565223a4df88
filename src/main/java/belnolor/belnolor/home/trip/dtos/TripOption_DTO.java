/*
 * Pairs a trip menu option with an integer notification count. Each option resolves its own label
 * and icon from the app resources through a Context. The enum does these lookups with a switch on
 * itself, so callers pass only a Context. The DTO just stores the two values behind getters and
 * setters.
 */
package belnolor.belnolor.home.trip.dtos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import belnolor.belnolor.R;

public class TripOption_DTO {


    public enum TripOption {
        ALERTS,
        TICKETS,
        COMMUNITY,
        SHARE_ARRIVAL,
        LOST_FOUND,
        PARKING;

        /**
         * Resolves the label through the given Context's string resources. Every current constant
         * has a case, so no constant reaches the empty-string default.
         */
        public String getStringForOption(Context mContext) {
            switch (this) {
                case ALERTS:
                    return mContext.getString(R.string.service_alerts);

                case TICKETS:
                    return mContext.getString(R.string.tickets);

                case COMMUNITY:
                    return mContext.getString(R.string.community);
                case LOST_FOUND:
                    return mContext.getString(R.string.lost_and_found);
                case SHARE_ARRIVAL:
                    return mContext.getString(R.string.share_arrival);
                case PARKING:
                    return mContext.getString(R.string.parking_trip_option);
                default:
                    return "";
            }

        }

        /**
         * Loads the icon via ContextCompat from a drawable or a mipmap resource, depending on the
         * option. No current constant reaches the null default, but a new constant added without a
         * case would return null.
         */
        public Drawable getDrawable(Context mContext) {
            switch (this) {
                case ALERTS:
                    return ContextCompat.getDrawable(mContext, R.drawable.ic_trip_alert);

                case TICKETS:
                    return ContextCompat.getDrawable(mContext, R.mipmap.icon_ticket_eva);

                case COMMUNITY:
                    return ContextCompat.getDrawable(mContext, R.mipmap.ic_community_eva);
                case SHARE_ARRIVAL:
                    return ContextCompat.getDrawable(mContext, R.mipmap.share_eta_eva);
                case LOST_FOUND:
                    return ContextCompat.getDrawable(mContext, R.mipmap.lost_found_menu);
                case PARKING:
                    return ContextCompat.getDrawable(mContext, R.drawable.ic_trip_park);
                default:
                    return null;
            }

        }

    }

    private TripOption option;

    /**
     * The count is set at construction and replaced only through setNotifications; nothing here
     * checks its range.
     */
    private int notifications;

    public TripOption_DTO(TripOption option, int notifications) {
        this.option = option;
        this.notifications = notifications;
    }

    public TripOption getOption() {
        return option;
    }

    public void setOption(TripOption option) {
        this.option = option;
    }

    public int getNotifications() {
        return notifications;
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
    }

}

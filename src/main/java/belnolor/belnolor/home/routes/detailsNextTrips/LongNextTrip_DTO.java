/*
 * Holds the display data for one row of the next-trips list: a styled schedule line, a secondary
 * line, an already formatted price, the realtime status, a time value and a selection flag. The
 * fragment builds these objects, and LongNextTripsAdapter reads them when binding rows. Only the
 * selection flag is changed after creation, when the user picks another trip.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.text.SpannableString;

import belnolor.belnolor.realtime.RealtimeStatus;

public class LongNextTrip_DTO {

    /**
     * Styled text, so parts of the schedule line can use their own text appearance and colour.
     */
    private SpannableString mainText;
    private String secText;
    /**
     * Already formatted for display; it is empty when the trip has no fare currency.
     */
    private String priceTV;
    private boolean selected;
    private RealtimeStatus realtimeStatus;
    /**
     * Seconds from creation to the realtime departure, or -1 when no realtime departure is known;
     * the adapter divides it by 60 to show minutes.
     */
    private long time;

    public LongNextTrip_DTO(SpannableString mainText, String secText, String price,
                            boolean selected, RealtimeStatus realtimeStatus, long time) {
        this.mainText = mainText;
        this.secText = secText;
        this.priceTV = price;
        this.selected = selected;
        this.realtimeStatus = realtimeStatus;
        this.time = time;
    }

    public SpannableString getMainText() {
        return mainText;
    }

    public void setMainText(SpannableString mainText) {
        this.mainText = mainText;
    }

    public String getSecText() {
        return secText;
    }

    public void setSecText(String secText) {
        this.secText = secText;
    }

    public String getPriceTV() {
        return priceTV;
    }

    public void setPriceTV(String priceTV) {
        this.priceTV = priceTV;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RealtimeStatus getRealtimeStatus() {
        return realtimeStatus;
    }

    public void setRealtimeStatus(RealtimeStatus realtimeStatus) {
        this.realtimeStatus = realtimeStatus;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}

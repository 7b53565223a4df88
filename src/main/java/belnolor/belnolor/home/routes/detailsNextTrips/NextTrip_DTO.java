/*
 * Holds the display values for one row of the next-trips list: line name, headsign, colours,
 * departure time, realtime status and two flags. The bottom-sheet dialog and fragment build one of
 * these for each transit detail of a leg, always with currentTrip false, and later call
 * setCurrentTrip on at most one row. NextTripsAdapter reads the values back through the getters
 * while binding a row.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.routes.dto.RouteDate_DTO;

public class NextTrip_DTO {

    private String lineName;
    private String headway;
    /**
     * NextTripsAdapter treats -1 specially: it paints the line name black and ignores textColor.
     */
    private int lineColor;
    private int textColor;
    private RouteDate_DTO departureDate;
    /**
     * Computed by RealtimeUtils from the departure time. The adapter switches on this value, so it
     * must not be null when the row is bound.
     */
    private RealtimeStatus realtimeStatus;
    /**
     * Set true only on the first row whose status is not one of the three DEPARTED states. The
     * adapter draws that row's time in the larger headline style.
     */
    private boolean currentTrip;
    private boolean isRealtime; //Si el vehículo esta en tiempo real o no

    /**
     * The builders pass the trip's headsign as headway.
     */
    public NextTrip_DTO(String lineName, String headway, int lineColor, int textColor, RouteDate_DTO departureDate, RealtimeStatus realtimeStatus, boolean currentTrip, boolean isRealtime) {
        this.lineName = lineName;
        this.headway = headway;
        this.lineColor = lineColor;
        this.departureDate = departureDate;
        this.textColor = textColor;
        this.realtimeStatus = realtimeStatus;
        this.currentTrip = currentTrip;
        this.isRealtime = isRealtime;
    }


    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getHeadway() {
        return headway;
    }

    public void setHeadway(String headway) {
        this.headway = headway;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public RouteDate_DTO getDepartureDate() {
        return departureDate;
    }

    public void setDepartureDate(RouteDate_DTO departureDate) {
        this.departureDate = departureDate;
    }

    public RealtimeStatus getRealtimeStatus() {
        return realtimeStatus;
    }

    public void setRealtimeStatus(RealtimeStatus realtimeStatus) {
        this.realtimeStatus = realtimeStatus;
    }

    public boolean isCurrentTrip() {
        return currentTrip;
    }

    public void setCurrentTrip(boolean currentTrip) {
        this.currentTrip = currentTrip;
    }

    public boolean isRealtime() {
        return isRealtime;
    }

    public void setRealtime(boolean realtime) {
        isRealtime = realtime;
    }
}

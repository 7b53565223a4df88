/*
 * Holds two lists for a map info window: schedule date strings and realtime statuses.
 */
package belnolor.belnolor.home.routes.dtos;

import java.util.ArrayList;

import belnolor.belnolor.realtime.RealtimeStatus;

public class InfoWindowData_DTO {

    private ArrayList<String> schedulesDate;
    private ArrayList<RealtimeStatus> schedulesStatus;

    /**
     * Stores the lists it is given without copying, so later changes the caller makes to them show
     * up here too.
     */
    public InfoWindowData_DTO(ArrayList<String> schedulesDate, ArrayList<RealtimeStatus> schedulesStatus) {
        this.schedulesDate = schedulesDate;
        this.schedulesStatus = schedulesStatus;
    }

    public ArrayList<String> getSchedulesDate() {
        return schedulesDate;
    }

    public void setSchedulesDate(ArrayList<String> schedulesDate) {
        this.schedulesDate = schedulesDate;
    }

    public ArrayList<RealtimeStatus> getSchedulesStatus() {
        return schedulesStatus;
    }

    public void setSchedulesStatus(ArrayList<RealtimeStatus> schedulesStatus) {
        this.schedulesStatus = schedulesStatus;
    }
}

/*
 * Describes one row of a scheduled trip's timeline: whether it is a departure, arrival, transfer
 * or connection, its time and stop name as display strings, and the bus, seats, line colour and
 * intermediate stops tied to it. All values come in through the single constructor and are read
 * back through getters. Nothing is computed here.
 */
package belnolor.belnolor.travels.dto;

import java.util.List;

import belnolor.belnolor.dto.Stop_DTO;

public class ScheduledTripDetails_DTO {

    /**
     * Kind of row. The class accepts any combination of this value with the other fields and never
     * checks one against the other.
     */
    public enum Type {
        TRANSFER, DEPARTURE, ARRIVAL, CONNECTION
    }

    private Type type;
    private String time;
    private String stopName;
    private String transfer;
    /**
     * Stored as a plain int and returned unchanged; the class neither resolves nor validates it.
     */
    private int lineColor;
    private String bus;
    private String seats;
    /**
     * The list passed in is stored as the same reference, so later changes the caller makes to it
     * show up here.
     */
    private List<Stop_DTO> stops;


    public ScheduledTripDetails_DTO(Type type, String time, String stopName, String transfer, int lineColor, String bus, String seats, List<Stop_DTO> stops) {
        this.type = type;
        this.time = time;
        this.stopName = stopName;
        this.transfer = transfer;
        this.lineColor = lineColor;
        this.bus = bus;
        this.seats = seats;
        this.stops = stops;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getTransfer() {
        return transfer;
    }

    public void setTransfer(String transfer) {
        this.transfer = transfer;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public String getBus() {
        return bus;
    }

    public void setBus(String bus) {
        this.bus = bus;
    }

    public String getSeats() {
        return seats;
    }

    public void setSeats(String seats) {
        this.seats = seats;
    }

    public List<Stop_DTO> getStops() {
        return stops;
    }

    public void setStops(List<Stop_DTO> stops) {
        this.stops = stops;
    }
}

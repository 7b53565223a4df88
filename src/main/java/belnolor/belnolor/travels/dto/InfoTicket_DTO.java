/*
 * Holds a ticket's bus number, its main seat label and any further seat labels; all three are set
 * by the constructor and can be changed through plain setters.
 */
package belnolor.belnolor.travels.dto;

import java.util.ArrayList;

public class InfoTicket_DTO {

    private int busNumber;
    private String seat;
    /**
     * The empty-list initializer is replaced by whatever the constructor receives, so passing null
     * leaves this field null.
     */
    private ArrayList<String> extraSeats = new ArrayList<>();

    public InfoTicket_DTO(int busNumber, String seat, ArrayList<String> extraSeats) {
        this.busNumber = busNumber;
        this.seat = seat;
        this.extraSeats = extraSeats;
    }

    public int getBusNumber() {
        return busNumber;
    }

    public void setBusNumber(int busNumber) {
        this.busNumber = busNumber;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public ArrayList<String> getExtraSeats() {
        return extraSeats;
    }

    public void setExtraSeats(ArrayList<String> extraSeats) {
        this.extraSeats = extraSeats;
    }
}

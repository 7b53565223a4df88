/*
 * Holds one row of a trip-details list: its kind from Type, a stop name, connection text, a line
 * colour and a circular flag, all readable and replaceable through getters and setters.
 */
package belnolor.belnolor.explore.dtos;

public class TripDetailsDTO {


    /**
     * Kinds of row; this class attaches no behaviour to them.
     */
    public enum Type {
        SEPARATOR,
        DEPARTURE,
        ARRIVAL,
        CONNECTION
    }

    private Type type;
    private String stopName;
    private String connection;
    private int lineColor;
    /**
     * The four-argument constructor leaves this false; only the five-argument constructor or
     * setCircular changes it.
     */
    private boolean circular = false;

    public TripDetailsDTO(Type type, String stopName, String connection, int lineColor) {
        this.type = type;
        this.stopName = stopName;
        this.connection = connection;
        this.lineColor = lineColor;
    }

    /**
     * Same as the four-argument constructor, but also sets circular.
     */
    public TripDetailsDTO(Type type, String stopName, String connection, int lineColor, boolean circular) {
        this.type = type;
        this.stopName = stopName;
        this.connection = connection;
        this.lineColor = lineColor;
        this.circular = circular;
    }


    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

}

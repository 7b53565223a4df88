/*
 * Records the moment a station was left together with an index. Both are set by the constructor
 * and can be replaced through setters.
 */
package belnolor.belnolor.trip;

import java.util.Date;

public class LeftStationTimestamp_DTO {

    private int leftStationTimestampIndex;

    private Date leftStationTimestamp;

    /**
     * Takes the date first and the index second, the reverse of the field order.
     */
    public LeftStationTimestamp_DTO(Date leftStationTimestamp, int leftStationTimestampIndex) {
        this.leftStationTimestampIndex = leftStationTimestampIndex;
        this.leftStationTimestamp = leftStationTimestamp;
    }

    public int getLeftStationTimestampIndex() {
        return leftStationTimestampIndex;
    }

    public void setLeftStationTimestampIndex(int leftStationTimestampIndex) {
        this.leftStationTimestampIndex = leftStationTimestampIndex;
    }

    public Date getLeftStationTimestamp() {
        return leftStationTimestamp;
    }

    public void setLeftStationTimestamp(Date leftStationTimestamp) {
        this.leftStationTimestamp = leftStationTimestamp;
    }
}

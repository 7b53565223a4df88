/*
 * Pairs a count of cleared gates with an index, both plain ints set by the constructor. The index
 * accessors are named getGetGatesClearedForLegIndex and setGetGatesClearedForLegIndex, so callers
 * must use those exact names.
 */
package belnolor.belnolor.trip;

public class GatesClearedForLeg_DTO {

    private int gatesClearedForLegCount;
    private int gatesClearedForLegIndex;

    public GatesClearedForLeg_DTO(int gatesClearedForLegCount, int gatesClearedForLegIndex) {
        this.gatesClearedForLegCount = gatesClearedForLegCount;
        this.gatesClearedForLegIndex = gatesClearedForLegIndex;
    }

    public int getGatesClearedForLegCount() {
        return gatesClearedForLegCount;
    }

    public void setGatesClearedForLegCount(int gatesClearedForLegCount) {
        this.gatesClearedForLegCount = gatesClearedForLegCount;
    }

    public int getGetGatesClearedForLegIndex() {
        return gatesClearedForLegIndex;
    }

    public void setGetGatesClearedForLegIndex(int getGatesClearedForLegIndex) {
        this.gatesClearedForLegIndex = getGatesClearedForLegIndex;
    }
}

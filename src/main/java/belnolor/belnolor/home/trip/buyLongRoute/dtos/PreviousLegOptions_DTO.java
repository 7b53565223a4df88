/*
 * Snapshot of what one passenger picked on one leg: the leg and passenger indices, the fare option
 * as both an id and an index, the chosen luggage items and the extras. The constructor sets all
 * six fields and the setters overwrite them one at a time. The class has no validation or
 * serialization.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import java.util.List;

import belnolor.belnolor.routes.dto.Extra_DTO;

public class PreviousLegOptions_DTO {
    private int legIndex;
    /**
     * The class does not check that fareOptionId and fareOptionIndex refer to the same option.
     * Callers must keep the two consistent when changing either one.
     */
    private int fareOptionId;
    private int fareOptionIndex;
    private int passengerIndex;
    /**
     * Both lists are stored as the references passed in, not copies, so later changes made by the
     * caller to those lists show through here.
     */
    private List<Extra_DTO.Item> luggageOptions;
    private List<Extra_DTO> extras;

    public PreviousLegOptions_DTO(int legIndex,
                                  int fareOptionId,
                                  int fareOptionIndex,
                                  int passengerIndex,
                                  List<Extra_DTO.Item> luggageOptions,
                                  List<Extra_DTO> extras){
        this.legIndex = legIndex;
        this.fareOptionId = fareOptionId;
        this.fareOptionIndex = fareOptionIndex;
        this.passengerIndex = passengerIndex;
        this.luggageOptions = luggageOptions;
        this.extras = extras;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public void setLegIndex(int legIndex) {
        this.legIndex = legIndex;
    }

    public int getFareOptionId() {
        return fareOptionId;
    }

    public void setFareOptionId(int fareOptionId) {
        this.fareOptionId = fareOptionId;
    }

    public int getFareOptionIndex() {
        return fareOptionIndex;
    }

    public void setFareOptionIndex(int fareOptionIndex) {
        this.fareOptionIndex = fareOptionIndex;
    }

    public int getPassengerIndex() {
        return passengerIndex;
    }

    public void setPassengerIndex(int passengerIndex) {
        this.passengerIndex = passengerIndex;
    }

    public List<Extra_DTO.Item> getLuggageOptions() {
        return luggageOptions;
    }

    public void setLuggageOptions(List<Extra_DTO.Item> luggageOptions) {
        this.luggageOptions = luggageOptions;
    }

    public List<Extra_DTO> getExtras() {
        return extras;
    }

    public void setExtras(List<Extra_DTO> extras) {
        this.extras = extras;
    }
}

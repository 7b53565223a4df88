/*
 * Tracks how many seats an option has and how many are taken, and answers two availability checks.
 * A totalSeats of -1 counts as unlimited, since both checks return true for it. getJSONObject and
 * decode round-trip the two counts through the keys "totalSeats" and "seatsUsed".
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionAvailability_DTO {
    private int totalSeats;
    private int seatsUsed;

    /**
     * Starts with unlimited seats: totalSeats -1 makes isAvailable and isAvailableForAllPassengers
     * return true whatever seatsUsed holds.
     */
    public OptionAvailability_DTO() {
        this.totalSeats = -1;
        this.seatsUsed = 0;
    }


    public OptionAvailability_DTO(int totalSeats, int seatsUsed) {
        this.totalSeats = totalSeats;
        this.seatsUsed = seatsUsed;
    }

    public int getTotalSeats() {
        return totalSeats;
    }

    public void setTotalSeats(int totalSeats) {
        this.totalSeats = totalSeats;
    }

    public int getSeatsUsed() {
        return seatsUsed;
    }

    public void setSeatsUsed(int seatsUsed) {
        this.seatsUsed = seatsUsed;
    }

    /**
     * True while at least one seat is free. For example, total 10 with used 10 gives false, and
     * used 9 gives true.
     */
    public boolean isAvailable(){
        return this.totalSeats == -1 || this.totalSeats > this.seatsUsed;
    }

    /**
     * Compares totalSeats with the passenger count and ignores seatsUsed. For example, total 5,
     * used 4 and 3 passengers gives true even though only one seat is left.
     */
    public boolean isAvailableForAllPassengers(int numberOfPassengers){
        return this.totalSeats == -1 || this.totalSeats >= numberOfPassengers;
    }

    public JSONObject getJSONObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("totalSeats", totalSeats);
            jsonObject.put("seatsUsed", seatsUsed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * When a key is missing, getInt throws and the exception is caught. Fields already assigned
     * keep their new values and the rest keep their old ones; a failure on totalSeats means
     * seatsUsed is never read.
     */
    public void decode(JSONObject jsonObject){
        try {
            this.totalSeats = jsonObject.getInt("totalSeats");
            this.seatsUsed = jsonObject.getInt("seatsUsed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Groups a fare option with a passenger count and a minimum value in a plain mutable holder.
 * Neither the constructor nor setPassengers compares passengers with minValue, so callers must
 * keep the count at or above the minimum themselves.
 */
package belnolor.belnolor.explore.dtos;

public class OptionsPassengersDTO {
    private ActivityFareOptions_DTO fare;
    private int passengers;
    private int minValue;

    public OptionsPassengersDTO(ActivityFareOptions_DTO fare, int passengers, int minValue) {
        this.fare = fare;
        this.passengers = passengers;
        this.minValue = minValue;
    }

    public ActivityFareOptions_DTO getFare() {
        return fare;
    }

    public void setFare(ActivityFareOptions_DTO fare) {
        this.fare = fare;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
}

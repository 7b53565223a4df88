/*
 * Models one fare option as it appears for a leg in the purchase flow. It wraps an Option_DTO with
 * three UI flags (enabled, checked, focus) and a passenger count, plus a sameForAll/valueForAll
 * pair that the constructor does not take. The class only holds state through getters and setters
 * and has no logic.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

import belnolor.belnolor.routes.dto.Option_DTO;

public class FareOption_DTO {
    private boolean enabled;
    private boolean checked;
    private boolean focus;
    private Option_DTO fareOptions;
    private int passengers;
    /**
     * Starts true for every new instance because the constructor does not set it; only
     * setSameForAll changes it.
     */
    private boolean sameForAll = true;
    /**
     * Starts at -1 and the constructor never sets it. No method here reads or interprets the
     * value, so its meaning belongs to the callers.
     */
    private double valueForAll = -1;

    public FareOption_DTO(boolean enabled, boolean checked, boolean focus,
                          Option_DTO fareOptions, int passengers) {
        this.enabled = enabled;
        this.checked = checked;
        this.focus = focus;
        this.fareOptions = fareOptions;
        this.passengers = passengers;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Option_DTO getFareOptions() {
        return fareOptions;
    }

    public void setFareOptions(Option_DTO fareOptions) {
        this.fareOptions = fareOptions;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public boolean isSameForAll() {
        return sameForAll;
    }

    public void setSameForAll(boolean sameForAll) {
        this.sameForAll = sameForAll;
    }

    public double getValueForAll() {
        return valueForAll;
    }

    public void setValueForAll(double valueForAll) {
        this.valueForAll = valueForAll;
    }
}

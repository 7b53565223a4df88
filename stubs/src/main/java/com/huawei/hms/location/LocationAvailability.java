// Stand-in for Huawei Location Kit's com.huawei.hms.location.LocationAvailability (not served).
package com.huawei.hms.location;

public class LocationAvailability {
    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}

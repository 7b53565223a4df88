// Stand-in for Huawei Location Kit's com.huawei.hms.location.LocationResult (not served).
package com.huawei.hms.location;

import android.location.Location;

import java.util.List;

/**
 * Lacks the getLastLocation of Huawei's class.
 */
public class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}

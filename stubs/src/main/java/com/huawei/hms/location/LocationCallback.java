// Stand-in for Huawei Location Kit's com.huawei.hms.location.LocationCallback (not served).
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}

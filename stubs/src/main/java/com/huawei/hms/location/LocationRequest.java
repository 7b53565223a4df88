// Stand-in for Huawei Location Kit's com.huawei.hms.location.LocationRequest (not served).
package com.huawei.hms.location;

/**
 * Keeps the values set but, unlike Huawei's class, has no getters for them.
 */
public class LocationRequest {
    private long interval;
    private long fastestInterval;
    private int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}

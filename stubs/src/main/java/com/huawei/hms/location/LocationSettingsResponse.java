// Stand-in for Huawei Location Kit's com.huawei.hms.location.LocationSettingsResponse (not served).
package com.huawei.hms.location;

public class LocationSettingsResponse {
    private LocationSettingsResponse() {
    }
}

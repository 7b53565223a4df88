// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.VisibleRegion (not served).
package com.huawei.hms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

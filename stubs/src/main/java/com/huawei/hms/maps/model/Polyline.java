// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.Polyline (not served): a line put on a HuaweiMap.
package com.huawei.hms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private float zIndex, width;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
    }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void setWidth(float width) { this.width = width; }
    public void remove() { removed = true; }
}

// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.Polygon (not served): an area put on a HuaweiMap.
package com.huawei.hms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private boolean removed;

    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<>(options.points);
    }

    public void remove() { removed = true; }
}

// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.PolygonOptions (not served).
package com.huawei.hms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only setters are here; Map Kit's PolygonOptions also has getters such as getPoints.
 */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int fillColor, strokeColor;
    float strokeWidth;
    boolean clickable;

    public PolygonOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { strokeWidth = width; return this; }
    public PolygonOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
}

// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.PolylineOptions (not served).
package com.huawei.hms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only setters are here; Map Kit's PolylineOptions also has getters such as getPoints and
 * getWidth.
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    List<PatternItem> pattern;
    int color;
    float width;
    boolean clickable;

    public PolylineOptions add(LatLng... points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) this.points.add(p); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public PolylineOptions pattern(List<PatternItem> pattern) { this.pattern = pattern; return this; }
}

/*
 * Unlike the Maps SDK's Polygon, which forwards to the rendered map, this one keeps its state in
 * fields that init fills from the PolygonOptions. getPoints and setPoints copy the list. remove
 * sets a flag, which isRemoved reports, and passes the polygon to its map.
 */
package belnolor.belnolor.testing.gms;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(value = Polygon.class, isInAndroidSdk = false)
public class ShadowPolygon {
    @RealObject private Polygon real;
    private ShadowGoogleMap map;
    private String id;
    private List<LatLng> points = new ArrayList<>();
    private int fillColor, strokeColor;
    private float strokeWidth, zIndex;
    private boolean visible = true, clickable, removed;
    private Object tag;

    void init(ShadowGoogleMap map, String id, PolygonOptions o) {
        this.map = map;
        this.id = id;
        points = new ArrayList<>(o.getPoints());
        fillColor = o.getFillColor();
        strokeColor = o.getStrokeColor();
        strokeWidth = o.getStrokeWidth();
        zIndex = o.getZIndex();
        visible = o.isVisible();
        clickable = o.isClickable();
    }

    @Implementation public String getId() { return id; }
    @Implementation public List<LatLng> getPoints() { return new ArrayList<>(points); }
    @Implementation public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); }
    @Implementation public int getFillColor() { return fillColor; }
    @Implementation public void setFillColor(int c) { fillColor = c; }
    @Implementation public int getStrokeColor() { return strokeColor; }
    @Implementation public void setStrokeColor(int c) { strokeColor = c; }
    @Implementation public float getStrokeWidth() { return strokeWidth; }
    @Implementation public void setStrokeWidth(float w) { strokeWidth = w; }
    @Implementation public float getZIndex() { return zIndex; }
    @Implementation public void setZIndex(float z) { zIndex = z; }
    @Implementation public boolean isVisible() { return visible; }
    @Implementation public void setVisible(boolean v) { visible = v; }
    @Implementation public boolean isClickable() { return clickable; }
    @Implementation public void setClickable(boolean c) { clickable = c; }
    @Implementation public Object getTag() { return tag; }
    @Implementation public void setTag(Object t) { tag = t; }
    @Implementation public void remove() { removed = true; if (map != null) map.remove(real); }
    @Implementation public boolean equals(Object other) { return real == other; }
    @Implementation public int hashCode() { return System.identityHashCode(real); }

    public boolean isRemoved() { return removed; }
}

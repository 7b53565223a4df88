// Stand-in for Huawei Map Kit's com.huawei.hms.maps.model.Marker (not served): a marker put on a HuaweiMap.
package com.huawei.hms.maps.model;

public final class Marker {
    private LatLng position;
    private String title, snippet;
    private float rotation, alpha = 1f;
    private boolean visible = true, infoWindowShown, removed;
    private Object tag;

    /**
     * Takes only position, rotation and title, and drops icon, anchor, flat and zIndex.
     */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.rotation = options.rotation;
        this.title = options.title;
    }

    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public void setTitle(String title) { this.title = title; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public void showInfoWindow() { infoWindowShown = true; }
    public void hideInfoWindow() { infoWindowShown = false; }
    /**
     * Only sets a flag, and HuaweiMap still keeps the marker.
     */
    public void remove() { removed = true; }
}

// Stand-in for Huawei Map Kit's com.huawei.hms.maps.UiSettings (not served): the map's controls, kept as set.
package com.huawei.hms.maps;

/**
 * Stores each flag without Huawei's is...Enabled getters, and no control is shown.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled, compassEnabled, myLocationButtonEnabled, zoomControlsEnabled, allGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}

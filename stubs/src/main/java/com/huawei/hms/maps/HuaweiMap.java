// Stand-in for Huawei Map Kit's com.huawei.hms.maps.HuaweiMap (not served). Without HMS Core no map is made
// (SupportMapFragment never calls back), so nothing here is drawn: the map only keeps what is put on it.
package com.huawei.hms.maps;

import android.view.View;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.MapStyleOptions;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;
import com.huawei.hms.maps.model.Polygon;
import com.huawei.hms.maps.model.PolygonOptions;
import com.huawei.hms.maps.model.Polyline;
import com.huawei.hms.maps.model.PolylineOptions;
import com.huawei.hms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and added shapes in fields but draws nothing, and the listeners set here are
 * only stored, never called.
 */
public final class HuaweiMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        void onCameraMoveStarted(int reason);
    }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Object[] listeners = new Object[12];

    private HuaweiMap() {
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { listeners[0] = adapter; }
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { listeners[1] = callback; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { listeners[2] = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { listeners[3] = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { listeners[4] = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { listeners[5] = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { listeners[6] = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { listeners[7] = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { listeners[8] = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { listeners[9] = listener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { listeners[10] = listener; }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.from(camera);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Moves at once and calls onFinish before returning, whereas Huawei's map animates over
     * durationMs and calls back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    /**
     * Ignores its arguments here, as setMyLocationEnabled and setLatLngBoundsForCameraTarget also
     * do, unlike the real map.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
    }

    /**
     * Always true here, whereas Huawei's map returns false for a style it cannot parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /** There is no screen: the visible region is the camera target alone. */
    public Projection getProjection() {
        return new Projection(new VisibleRegion(new LatLngBounds(camera.target, camera.target)));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        shapes.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        shapes.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        shapes.add(polygon);
        return polygon;
    }

    public void clear() {
        shapes.clear();
    }
}

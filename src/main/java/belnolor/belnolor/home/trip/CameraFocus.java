/*
 * Holds a map camera target for a trip: a focus type, a zoom level and the bounding box of one or
 * more decoded route polylines. The constructors build the same bounds twice, once with the Google
 * Maps types and once with the HMS maps types, so either map implementation can read a ready box
 * through its own getter. When the polyline argument is null both boxes stay null. The setters
 * change zoom, type or one box afterwards without updating the other box.
 */
package belnolor.belnolor.home.trip;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.Polyline;

public class CameraFocus {

    /**
     * The type is only stored and returned here; callers decide how each value moves the camera.
     */
    public static enum CameraFocusType {
        USER_LOCATION_ZOOM,
        LEGLINE
    }

    // map zoom level
    private float zoom;

    // bounds of the decoded polyline coordinates
    private LatLngBounds legLine;
    private com.huawei.hms.maps.model.LatLngBounds legLineHuawei;


    private CameraFocusType type;

    /** Segmento di linea */
    public CameraFocus(CameraFocusType type, float zoom, Polyline polyline) {

        this.type = type;
        this.zoom = zoom;

        // build bounds
        if (polyline != null) {
            // The polyline must decode to at least one point, because the Google builder's build()
            // rejects a box with no included points.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (PickLatLng latLng : polyline.getDecodedPolyline()) {
                builder.include(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
            }
            this.legLine = builder.build();

            // The HMS builder is fed the same points in a separate pass, giving an equal box in
            // that SDK's types.
            com.huawei.hms.maps.model.LatLngBounds.Builder builderHuawei =
            new com.huawei.hms.maps.model.LatLngBounds.Builder();
            for (PickLatLng latLng
            : polyline.getDecodedPolyline()) {
                builderHuawei.include(
                        new com.huawei.hms.maps.model.LatLng(
                                latLng.getLatitude(), latLng.getLongitude()));
            }
            this.legLineHuawei = builderHuawei.build();
        }
    }

    // Tutta la tratta
    public CameraFocus(CameraFocusType type, float zoom, List<Polyline> polylines, boolean tutteLineeCamera) {
        this.type = type;
        this.zoom = zoom;

        // build bounds
        if (polylines != null) {

            // All non-null polylines are merged into one box covering the whole trip; null entries
            // are skipped. A list holding only nulls or empty lines leaves the Google builder
            // without points, which build() rejects.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            com.huawei.hms.maps.model.LatLngBounds.Builder builderHuawei =
            new com.huawei.hms.maps.model.LatLngBounds.Builder();

            for (Polyline line : polylines) {

                if (line == null) {
                    continue;
                }
                for (PickLatLng latLng : line.getDecodedPolyline()) {
                    builder.include(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
                }
                for (PickLatLng latLng : line.getDecodedPolyline()) {
                    builderHuawei.include(
                            new com.huawei.hms.maps.model.LatLng(
                                    latLng.getLatitude(), latLng.getLongitude()));
                }
            }
            this.legLine = builder.build();
            this.legLineHuawei = builderHuawei.build();
        }
    }

    public float getZoom() { return zoom; }
    public void setZoom(float zoom) { this.zoom = zoom; }

    public LatLngBounds getLegLine() { return this.legLine; }

    public void setLegLine(LatLngBounds legLine) { this.legLine = legLine; }

    public com.huawei.hms.maps.model.LatLngBounds getLegLineHuawei() {
        return this.legLineHuawei;
    }

    public void setLegLineHuawei(com.huawei.hms.maps.model.LatLngBounds legLine) { this.legLineHuawei = legLine; }


    public CameraFocusType getType() {
        return type;
    }

    public void setType(CameraFocusType type) {
        this.type = type;
    }

}

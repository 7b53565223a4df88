package belnolor.belnolor.testing.gms;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The map's projection without a renderer: the visible region is worked out from the camera for a
 * phone-sized map of 411 x 731 dp (256 dp per world tile at zoom 0), without tilt or bearing.
 */
@Implements(value = Projection.class, isInAndroidSdk = false)
public class ShadowProjection {
    static final double WIDTH_DP = 411, HEIGHT_DP = 731;
    private ShadowGoogleMap map;

    void init(ShadowGoogleMap map) { this.map = map; }

    @Implementation
    public VisibleRegion getVisibleRegion() {
        CameraPosition c = map.getCameraPosition();
        double scale = 360.0 / 256.0 / Math.pow(2, c.zoom);
        double halfLng = Math.min(180, WIDTH_DP * scale / 2);
        double halfLat = Math.min(85, HEIGHT_DP * scale / 2 * Math.cos(Math.toRadians(c.target.latitude)));
        double south = Math.max(-85, c.target.latitude - halfLat), north = Math.min(85, c.target.latitude + halfLat);
        LatLng nearLeft = new LatLng(south, c.target.longitude - halfLng), nearRight = new LatLng(south, c.target.longitude + halfLng);
        LatLng farLeft = new LatLng(north, c.target.longitude - halfLng), farRight = new LatLng(north, c.target.longitude + halfLng);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}

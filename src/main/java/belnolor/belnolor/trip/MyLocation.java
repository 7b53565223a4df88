package belnolor.belnolor.trip;

import android.location.Location;
import android.util.Log;

import java.util.Calendar;

import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * Android Location that also carries a Google Place id, place type and heading, with spherical and
 * planar geometry helpers on latitude and longitude.
 */
public class MyLocation extends Location {

    //static variables for functions that use these conversions repeatedly
    private static double kDegreesToRadians = 0.0174532925199432957692222;
    private static double kRadiansToDegrees = 57.2957795130823208767981548;
    private static double earthRadius = 6371.01; //Earth radius in Km

    private String googlePlaceId;
    /**
     * Heading and placeType stay -1 until they are set.
     */
    private float heading = -1;
    private int placeType = -1;
    /**
     * Only the Location fields are copied; googlePlaceId, heading and placeType start at their
     * defaults.
     */
    public MyLocation(Location location) {
        super(location);
    }

    public MyLocation(Location location, String googlePlaceId, int placeType){
        super(location);
        this.googlePlaceId = googlePlaceId;
        this.placeType = placeType;
    }

    /**
     * The string is the Location provider name.
     */
    public MyLocation(String location) {
        super(location);
    }

    public PickLatLng getCoordinates() {
        return new PickLatLng(this.getLatitude(),this.getLongitude());
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    public int getPlaceType() {
        return placeType;
    }

    public void setPlaceType(int placeType) {
        this.placeType = placeType;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    /**
     * Calculates a pseudo-location at a specified distance (in meters) of the current location
     * pointing towards the given destination.
     * @param distance the distance in meters
     * @param destination the destination location to calculate direction from
     * @return a pseudo-location object
     */
    public MyLocation newLocationAtDistance(double distance, final MyLocation destination) {
        // Destination-point formula on a sphere of radius earthRadius, with the bearing taken from
        // this location towards destination.
        double radLat = this.getLatitude() * kDegreesToRadians;
        double radLon = this.getLongitude() * kDegreesToRadians;
        double radDir = this.directionToLocation(destination) * kDegreesToRadians;

        // angular distance on the Earth's surface
        double angularDist = distance / 1000 / earthRadius;

        // Distance in metres becomes radians of arc: 1000 m is 1 / 6371.01 ≈ 0.000157 rad. The
        // formulas work in colatitude, 90° minus latitude, so 40°N is 50°.
        double colat = Math.PI / 2 - radLat;

        // colatitude of the new point (spherical law of cosines)
        double colat2 = Math.acos(Math.cos(angularDist) * Math.cos(colat)
                + Math.sin(colat) * Math.sin(angularDist) * Math.cos(radDir));

        // longitude difference (spherical law of sines)
        double dLon = Math.asin(Math.sin(angularDist) * Math.sin(radDir) / Math.sin(colat2));

        // asin returns only -90° to 90°, so the longitude offset stays within that range.
        final double lon2_f = (dLon + radLon) * kRadiansToDegrees;

        final double altitude2 = this.getAltitude() + (destination.getAltitude() - this.getAltitude()) * distance / this.distanceTo(destination);

        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(this.getTime());
        now.add(Calendar.SECOND, (int) (getSpeed() > 0 ? distance / getSpeed() : 0));

        // Colatitude is turned back into latitude.
        final double lat2_f = (Math.PI / 2 - colat2) * kRadiansToDegrees;

        // The copy is an anonymous subclass of MyLocation whose initializer block overwrites
        // position, altitude and time.
        return new MyLocation(this) {{
            this.setLatitude(lat2_f);
            this.setLongitude(lon2_f);
            this.setAltitude(altitude2);
            this.getVerticalAccuracyMeters();
            this.getSpeed();
            this.setTime(now.getTimeInMillis());
        }
        };
    }

    /**
     * Returns a copy of this location whose time is advanced according to the distance;
     * the position itself is left unchanged.
     */
    public MyLocation newLocationAtDistance(double distance, double bearing) {
        double radLat = this.getLatitude() * kDegreesToRadians;
        this.getLongitude();
        double radDir = bearing * kDegreesToRadians;

        double angularDist = distance / 1000 / earthRadius;

        double colat = Math.PI / 2 - radLat;

        double colat2 = Math.acos(Math.cos(angularDist) * Math.cos(colat)
                + Math.sin(colat) * Math.sin(angularDist) * Math.cos(radDir));

        Math.asin(Math.sin(angularDist) * Math.sin(radDir) / Math.sin(colat2));

        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(this.getTime());
        now.add(Calendar.SECOND, (int) (getSpeed() > 0 ? distance / getSpeed() : 0));

        return new MyLocation(this) {{
            this.setTime(now.getTimeInMillis());
        }

        };
    }

    public double directionToLocation(MyLocation location){
        return directionFromCoordinate(new PickLatLng(this.getLatitude(),this.getLongitude()),
                new PickLatLng(location.getLatitude(),location.getLongitude()));
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north, in [0, 360). fLat and tLat
     * hold longitudes and fLng and tLng hold latitudes. Due east along the equator gives 90.
     */
    public static double directionFromCoordinate(PickLatLng fromLoc, PickLatLng toLoc) {
        double fLat = kDegreesToRadians * fromLoc.getLongitude();
        double tLat = kDegreesToRadians * toLoc.getLongitude();
        double fLng = kDegreesToRadians * fromLoc.getLatitude();
        double tLng = kDegreesToRadians * toLoc.getLatitude();
        // atan2 yields -180 to 180 degrees; -90 becomes 270 after the normalisation below.
        double degree = kRadiansToDegrees * Math.atan2(Math.sin(tLat-fLat) * Math.cos(tLng),
                Math.cos(fLng) * Math.sin(tLng) - Math.sin(fLng) * Math.cos(tLng) * Math.cos(tLat-fLat));

        // normalize the bearing to [0, 360)
        final double finalDegree = (degree + 360) % 360;
        return finalDegree > 360 ? finalDegree - 360 : finalDegree;
    }

    /**
     * Returns the projection of this location on the @param a and @param b line segment
     * @param a start pick lat lng
     * @param b end pick lat lng
     * @return MyLocation
     */
    public MyLocation projectToSegment(final PickLatLng a, final PickLatLng b) {
        // Planar projection that treats latitude and longitude as x and y. Returns null when the
        // projected point lies outside the segment's bounding box, or when a or b is null.
        try {
            // u is the position along a→b: 0 at a, 1 at b. If a equals b the denominator is 0, u
            // becomes NaN, the range check fails and null is returned.
            double u = ((this.getLatitude() - a.getLatitude()) * (b.getLatitude() - a.getLatitude()) +
                    (this.getLongitude() - a.getLongitude()) * (b.getLongitude() - a.getLongitude())) /
                    (Math.pow(b.getLatitude() - a.getLatitude(),2) + Math.pow(b.getLongitude() - a.getLongitude(),2));
            // u is read inside the anonymous MyLocation object, so it has to be final
            final double finalU = u;

            // Only latitude and longitude are set on the projection.
            MyLocation projectionLocation = new MyLocation("") {{
                setLatitude(a.getLatitude() + finalU * (b.getLatitude() - a.getLatitude()));
                setLongitude(a.getLongitude() + finalU * (b.getLongitude() - a.getLongitude()));
            }};

            // Bounding-box test, equivalent to 0 ≤ u ≤ 1 up to rounding.
            if((Math.min(a.getLatitude(),b.getLatitude()) <= projectionLocation.getLatitude() &&
                    projectionLocation.getLatitude() <= Math.max(a.getLatitude(),b.getLatitude())) &&
                (Math.min(a.getLongitude(),b.getLongitude()) <= projectionLocation.getLongitude() &&
                        projectionLocation.getLongitude() <= Math.max(a.getLongitude(),b.getLongitude()))   ) {

                return projectionLocation;
            }

        } catch (Exception e) {
            Log.d("CATCH ERROR","projectToSegment: a null? " + (a==null) + " b null? " + (b==null));
        }
        return null;
    }

    /**
     * Whether this location actually belongs in the segment between points a and b
     * @param a the first point of the segment
     * @param b the second and last point of the segment
     * @return if the location belongs in the segment
     */
    public boolean belongsInSegment(PickLatLng a, PickLatLng b){
        // Also planar: exact collinearity via the cross product, then a range check along the
        // segment.
        double dxl = this.getLatitude() - a.getLatitude();
        double dyl = this.getLongitude() - a.getLongitude();
        double dxc = b.getLatitude() - a.getLatitude();
        double dyc = b.getLongitude() - a.getLongitude();

        double cross = dxl * dyc - dyl * dxc;
        // Exact comparison, so any nonzero cross product, however small, gives false.
        if (cross != 0) {
            return false;
        }

        // The range is checked on the axis with the larger extent, so a segment parallel to one
        // axis is still tested along its length.
        if (Math.abs(dxc) >= Math.abs(dyc)) {
            if(dxc > 0){
                return a.getLatitude() <= this.getLatitude() && this.getLatitude() <= b.getLatitude();
            } else {
                return b.getLatitude() <= this.getLatitude() && this.getLatitude() <= a.getLatitude();
            }
        } else {
            if (dyc > 0) {
                return a.getLongitude() <= this.getLongitude() && this.getLongitude() <= b.getLongitude();
            } else {
                return b.getLongitude() <= this.getLongitude() && this.getLongitude() <= a.getLongitude();
            }
        }
    }
}

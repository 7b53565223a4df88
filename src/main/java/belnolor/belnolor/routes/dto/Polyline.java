package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.pickPlaces.PickLatLng;

/**
 * Polyline to encapsulate polyline related information
 */
public class Polyline implements Parcelable {

    /**
     * Encoded text of polyline
     */
    private String encodedText;

    /**
     * Decoded polyline
     */
    private List<PickLatLng> decodedPolyline;

    /**
     * Constructor
     */
    public Polyline() {
        // empty
    }

    /**
     * Constructor with encoded text of polyline
     *
     * @param encodedText encoded text of polyline
     */
    public Polyline(String encodedText) {
        this.encodedText = encodedText;
        this.decodedPolyline = decodePoly(encodedText);
    }

    /**
     * Constructor with decoded list of polyline points
     *
     * @param decodedPolyline list of polyline points
     */
    public Polyline(List<PickLatLng> decodedPolyline) {
        // Both constructors keep the encoded text and the point list in step. The plain setters
        // below update only one of the two.
        this.decodedPolyline = decodedPolyline;
        this.encodedText = encodePoly(decodedPolyline);
    }

    /**
     * Sets decoded polyline list of points and respective encoded text
     *
     * @param decodedPolyline polyline decoded which will be encoded
     */
    public void encode(List<PickLatLng> decodedPolyline) {
        this.decodedPolyline = decodedPolyline;
        this.encodedText = encodePoly(decodedPolyline);
    }

    /**
     * Sets encoded text of polyline and list of polyline points
     *
     * @param encodedText encoded text of polyline which will be decoded
     */
    public void decode(String encodedText) {
        this.encodedText = encodedText;
        this.decodedPolyline = decodePoly(encodedText);
    }

    /**
     * Gets encoded text of polyline
     *
     * @return encoded text of polyline
     */
    public String getEncodedText() {
        return encodedText;
    }

    /**
     * Sets encoded text of polyline
     *
     * @param encodedText encoded text of polyline
     */
    public void setEncodedText(String encodedText) {
        // Changes only the text. The point list is not recomputed, so use decode() to keep both in
        // step.
        this.encodedText = encodedText;
    }

    /**
     * Gets decoded polyline (points)
     *
     * @return decoded polyline (list of points)
     */
    public List<PickLatLng> getDecodedPolyline() {
        return decodedPolyline;
    }

    /**
     * Sets decoded polyline
     *
     * @param decodedText decoded polyline (points)
     */
    public void setDecodedPolyline(List<PickLatLng> decodedText) {
        this.decodedPolyline = decodedText;
    }

    /**
     * Method that decodes a encoded polyline and returns a decoded polyline
     *
     * @param encoded encoded polyline text
     * @return decoded polyline
     */
    private List<PickLatLng> decodePoly(String encoded) {

        List<PickLatLng> poly = new ArrayList<>();
        // encoded must not be null. A truncated string throws StringIndexOutOfBoundsException
        // partway through.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            // Each character minus 63 gives a 5-bit chunk, least significant chunk first. Bit 0x20
            // means another chunk follows.
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign. For example, result 3 gives ~1 = -2, and result 4 gives
            // 2.
            int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            // Values are deltas from the previous point, so they are summed to get absolute
            // coordinates.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            lng += dlng;
            // Coordinates are stored times 1e5. For example, 3850000 becomes 38.5.
            PickLatLng p = new PickLatLng((((double) lat / 1E5)),(((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * Method that encodes a decoded polyline and returns a encoded polyline text
     *
     * @param decodedPolyline decoded polyline
     * @return encoded polyline text
     */
    public static String encodePoly(List<PickLatLng> decodedPolyline) {

        StringBuilder encodedPolyline = new StringBuilder();

        long lastLat = 0;
        long lastLong = 0;

        for (PickLatLng pickCoordinates : decodedPolyline) {

            // Rounding to five decimals means an encode then decode can differ from the input by
            // up to 0.000005.
            long lat = Math.round(pickCoordinates.getLatitude() * 1e5);
            long lng = Math.round(pickCoordinates.getLongitude() * 1e5);

            // Deltas are taken from the previous rounded value, so rounding error does not build
            // up along the line.
            long dLat = lat - lastLat;
            long dLng = lng - lastLong;

            encodeList(dLat, encodedPolyline);
            encodeList(dLng, encodedPolyline);

            lastLat = lat;
            lastLong = lng;
        }

        return encodedPolyline.toString();
    }

    /**
     * Method that encodes a single coordinate delta and appends it to the encoded polyline text
     *
     * @param v               coordinate delta to encode
     * @param encodedPolyline string builder which will hold the encoded text of polyline
     */
    private static void encodeList(long v, StringBuilder encodedPolyline) {

        // Shifts the sign into the low bit, the inverse of the decoder. For example, 2 becomes 4
        // and -2 becomes ~(-4) = 3.
        v = v < 0 ? ~(v << 1) : v << 1;

        while (v >= 0x20) {
            // For example, v = 100 emits (4 | 32) + 63 = 99 ('c'), then v = 3 emits 3 + 63 = 66
            // ('B'), giving "cB".
            char character = (char) ((0x20 | (v & 0x1f)) + 63);
            int[] codePoint = new int[]{character};
            String s = new String(codePoint, 0, codePoint.length);
            encodedPolyline.append(s);
            v >>= 5;
        }

        char character = (char) (v + 63);
        int[] codePoint = new int[]{character};
        String s = new String(codePoint, 0, codePoint.length);
        encodedPolyline.append(s);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Both forms are parcelled, so nothing is re-decoded on read. Order must match the Parcel
        // constructor.
        dest.writeString(encodedText);
        dest.writeTypedList(decodedPolyline);
    }

    protected Polyline(Parcel in) {

        encodedText = in.readString();
        decodedPolyline = in.createTypedArrayList(PickLatLng.CREATOR);
    }

    public static final Parcelable.Creator<Polyline> CREATOR = new Parcelable.Creator<Polyline>() {
        @Override
        public Polyline createFromParcel(Parcel source) {
            return new Polyline(source);
        }

        @Override
        public Polyline[] newArray(int size) {
            return new Polyline[size];
        }
    };
}

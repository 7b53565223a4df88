/*
 * Holds one saved trip and moves it between three forms: platform JSON read by
 * fromBelnolorPlatform, the app's own JSON written by encode and read back by decode, and an
 * Android Parcel. The nested departure time, CO2 figures, shapes and legs are handed to their own
 * DTOs. Each nested part is parsed with the same method as the parent call, so one call never
 * mixes platform and stored JSON. Both JSON readers fill only the fields whose keys are present
 * and stop at the first JSONException, keeping the fields already set. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route saved by the user, read from two JSON shapes: fromBelnolorPlatform takes platform
 * responses and decode takes what encode wrote.
 */
public class SavedRoute_DTO extends Belnolor_DTO {
    /**
     * -1 marks an unset trip id, and encode omits the key while the field holds it, so an id of -1
     * never reaches the JSON.
     */
    private int userTripId = -1;
    private String tripFrom;
    private String tripTo;
    /**
     * -1 marks an unset price and encode skips it the same way; both readers leave it at -1 when
     * the key is absent.
     */
    private double price = -1;
    private String currency;
    private RouteDate_DTO departureTime;
    /**
     * Stays null until a reader sees a usedModes key or setUsedModes is called; encode writes the
     * key only when the list is non-null.
     */
    private List<RouteVehicle_DTO.VehicleType> usedModes;
    private List<SavedShape_DTO> shapes;
    private CO2_DTO co2;
    private String creditName;
    /**
     * Starts as an empty list rather than null, so encode writes an empty legs array even when no
     * reader saw a legs key.
     */
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private JSONObject savedRouteObject;

    public SavedRoute_DTO() {
    }


    public CO2_DTO getCo2() {
        return co2;
    }

    public void setCo2(CO2_DTO co2) {
        this.co2 = co2;
    }

    /**
     * Fills fields from a platform response key by key. Absent keys leave the current value
     * untouched, so calling it on an already filled object merges rather than resets. The nested
     * objects are built by double-brace initialisers, and a JSONException thrown inside one
     * escapes into this method's catch.
     */
    @Override
    public void fromBelnolorPlatform(final JSONObject savedRouteObject) {
        try {
            if (savedRouteObject.has("tripId")) {
                userTripId = savedRouteObject.getInt("tripId");
            }
            if (savedRouteObject.has("tripFrom")) {
                tripFrom = savedRouteObject.getString("tripFrom");
            }
            if (savedRouteObject.has("tripTo")) {
                tripTo = savedRouteObject.getString("tripTo");
            }
            if (savedRouteObject.has("price")) {
                price = savedRouteObject.getDouble("price");
            }
            if (savedRouteObject.has("currency")) {
                currency = savedRouteObject.getString("currency");
            }
            if (savedRouteObject.has("departureTime")) {
                // Builds an anonymous RouteDate_DTO subclass whose initialiser parses the nested
                // object, so the runtime class of the result is not RouteDate_DTO itself.
                departureTime = new RouteDate_DTO() {{
                    fromBelnolorPlatform(savedRouteObject.getJSONObject("departureTime"));
                }};
            }
            if (savedRouteObject.has("co2")) {
                co2 = new CO2_DTO() {{
                    fromBelnolorPlatform(savedRouteObject.getJSONObject("co2"));
                }};
            }

            if (savedRouteObject.has("usedModes")) {
                usedModes = new ArrayList<>();
                final JSONArray array = savedRouteObject.getJSONArray("usedModes");
                for (int i = 0; i < array.length(); ++i) {
                    // Mode names are uppercased before lookup, and a name that fromGoogleData
                    // cannot match adds TRAIN in its place, so this list never holds null.
                    // Duplicates are kept in input order.
                    usedModes.add(RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i).toUpperCase()) == null ? RouteVehicle_DTO.VehicleType.TRAIN : RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i).toUpperCase()));
                }
            }
            if (savedRouteObject.has("shapes")) {
                final JSONArray shapesArray = savedRouteObject.getJSONArray("shapes");
                shapes = new ArrayList<>();
                for (int i = 0; i < shapesArray.length(); ++i) {
                    // The loop index is copied to a final local because the anonymous initialiser
                    // can only capture effectively final variables.
                    final int finalI = i;
                    shapes.add(new SavedShape_DTO() {{
                        fromBelnolorPlatform(shapesArray.getJSONObject(finalI));
                    }});
                }
            }

            // The instanceof check skips creditName when it is JSONObject.NULL or a number, which
            // getString would otherwise turn into text; the field then keeps its previous value.
            if (savedRouteObject.has("creditName") && savedRouteObject.get("creditName") instanceof String) {
                creditName = savedRouteObject.getString("creditName");
            }

            if (savedRouteObject.has("legs")) {
                // A present legs key replaces the whole list, dropping any legs already held; each
                // element is parsed on the platform path by a fresh RouteLeg_DTO.
                legs = new ArrayList<>();
                final JSONArray legsArray = savedRouteObject.getJSONArray("legs");
                for (int i = 0; i < legsArray.length(); ++i) {
                    RouteLeg_DTO legObject = new RouteLeg_DTO();
                    legObject.fromBelnolorPlatform(legsArray.getJSONObject(i));
                    legs.add(legObject);
                }
            }
        } catch (JSONException e) {
            // Parsing stops here on the first JSONException, leaving the object partly filled, and
            // no error reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Reads JSON written by encode. Unlike fromBelnolorPlatform, it does not uppercase modes or
     * fall back to TRAIN, and it accepts any creditName value that getString can turn into text.
     */
    @Override
    public void decode(final JSONObject savedRouteObject) {
        try {
            if (savedRouteObject.has("tripId")) {
                userTripId = savedRouteObject.getInt("tripId");
            }
            if (savedRouteObject.has("tripFrom")) {
                tripFrom = savedRouteObject.getString("tripFrom");
            }
            if (savedRouteObject.has("tripTo")) {
                tripTo = savedRouteObject.getString("tripTo");
            }
            if (savedRouteObject.has("price")) {
                price = savedRouteObject.getDouble("price");
            }
            if (savedRouteObject.has("currency")) {
                currency = savedRouteObject.getString("currency");
            }
            // Nested parts use decode rather than fromBelnolorPlatform, matching the stored form
            // that encode produced.
            if (savedRouteObject.has("departureTime")) {
                departureTime = new RouteDate_DTO() {{
                    decode(savedRouteObject.getJSONObject("departureTime"));
                }};
            }

            if (savedRouteObject.has("co2")) {
                co2 = new CO2_DTO() {{
                    decode(savedRouteObject.getJSONObject("co2"));
                }};
            }

            if (savedRouteObject.has("usedModes")) {
                usedModes = new ArrayList<>();
                final JSONArray array = savedRouteObject.getJSONArray("usedModes");
                for (int i = 0; i < array.length(); ++i) {
                    // Strings that map to the same VehicleType are added once, so the list keeps
                    // first-occurrence order with no repeats; a null lookup result is likewise
                    // added at most once.
                    if (!usedModes.contains(RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i)))) {
                        usedModes.add(RouteVehicle_DTO.VehicleType.fromGoogleData(array.getString(i)));
                    }
                }
            }
            if (savedRouteObject.has("shapes")) {
                final JSONArray shapesArray = savedRouteObject.getJSONArray("shapes");
                shapes = new ArrayList<>();
                for (int i = 0; i < shapesArray.length(); ++i) {
                    final int finalI = i;
                    shapes.add(new SavedShape_DTO() {{
                        decode(shapesArray.getJSONObject(finalI));
                    }});
                }
            }

            if (savedRouteObject.has("creditName")) {
                creditName = savedRouteObject.getString("creditName");
            }

            // As on the platform path, a present legs key replaces the list, while an absent one
            // keeps the current legs.
            if (savedRouteObject.has("legs")) {
                legs = new ArrayList<>();
                final JSONArray legsArray = savedRouteObject.getJSONArray("legs");
                for (int i = 0; i < legsArray.length(); ++i) {
                    RouteLeg_DTO legObject = new RouteLeg_DTO();
                    legObject.decode(legsArray.getJSONObject(i));
                    legs.add(legObject);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each field only when it differs from its unset marker (-1 or null), so decode later
     * restores just the fields that were set. Nested parts are written through each DTO's
     * getJSONObject, and an exception stops writing with the earlier keys already in the object.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            if (userTripId != -1)
                object.put("tripId", userTripId);
            if (tripFrom != null)
                object.put("tripFrom", tripFrom);
            if (tripTo != null)
                object.put("tripTo", tripTo);
            if (price != -1)
                object.put("price", price);
            if (currency != null)
                object.put("currency", currency);
            if (departureTime != null)
                object.put("departureTime", departureTime.getJSONObject());

            if (co2 != null)
                object.put("co2", co2.getJSONObject());

            if (usedModes != null) {
                final JSONArray array = new JSONArray();
                for (RouteVehicle_DTO.VehicleType mode : usedModes) {
                    // Written as the enum's toString, which decode passes to fromGoogleData
                    // without uppercasing.
                    array.put(mode.toString());
                }
                object.put("usedModes", array);
            }

            if (shapes != null) {
                final JSONArray shapesArray = new JSONArray();
                for (SavedShape_DTO shape : shapes) {
                    shapesArray.put(shape.getJSONObject());
                }
                object.put("shapes", shapesArray);
            }

            if (creditName != null) {
                object.put("creditName", creditName);
            }
            // legs is non-null unless setLegs(null) was called, so this usually writes an array,
            // possibly an empty one.
            if (legs != null) {
                final JSONArray legsArray = new JSONArray();
                for (RouteLeg_DTO leg : legs) {
                    legsArray.put(leg.getJSONObject());
                }
                object.put("legs", legsArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserTripId() {
        return userTripId;
    }

    public void setUserTripId(int userTripId) {
        this.userTripId = userTripId;
    }

    public String getTripFrom() {
        return tripFrom;
    }

    public void setTripFrom(String tripFrom) {
        this.tripFrom = tripFrom;
    }

    public String getTripTo() {
        return tripTo;
    }

    public void setTripTo(String tripTo) {
        this.tripTo = tripTo;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public RouteDate_DTO getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(RouteDate_DTO departureTime) {
        this.departureTime = departureTime;
    }

    public List<RouteVehicle_DTO.VehicleType> getUsedModes() {
        return usedModes;
    }

    public void setUsedModes(List<RouteVehicle_DTO.VehicleType> usedModes) {
        this.usedModes = usedModes;
    }

    public List<SavedShape_DTO> getShapes() {
        return shapes;
    }

    public void setShapes(List<SavedShape_DTO> shapes) {
        this.shapes = shapes;
    }

    public String getCreditName() {
        return creditName;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public List<RouteLeg_DTO> getLegs() {
        return legs;
    }

    public void setLegs(List<RouteLeg_DTO> legs) {
        this.legs = legs;
    }

    /**
     * Reads in the same order writeToParcel writes, so a change to one must be matched in the
     * other or every later field is read from the wrong bytes. usedModes and legs always start as
     * new lists that readList fills, so they are never null after unparcelling.
     */
    protected SavedRoute_DTO(Parcel in) {
        userTripId = in.readInt();
        tripFrom = in.readString();
        tripTo = in.readString();
        price = in.readDouble();
        currency = in.readString();
        departureTime = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        co2 = in.readParcelable(CO2_DTO.class.getClassLoader());
        usedModes = new ArrayList<>();
        in.readList(usedModes, RouteVehicle_DTO.VehicleType.class.getClassLoader());
        // Shapes are rebuilt with SavedShape_DTO.CREATOR to match writeTypedList, which writes no
        // class name per element.
        shapes = in.createTypedArrayList(SavedShape_DTO.CREATOR);
        creditName = in.readString();
        legs = new ArrayList<>();
        in.readList(legs, RouteLeg_DTO.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userTripId);
        dest.writeString(tripFrom);
        dest.writeString(tripTo);
        dest.writeDouble(price);
        dest.writeString(currency);
        dest.writeParcelable(departureTime, flags);
        dest.writeParcelable(co2, flags);
        dest.writeList(usedModes);
        dest.writeTypedList(shapes);
        dest.writeString(creditName);
        dest.writeList(legs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Factory Android uses to rebuild routes, delegating to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<SavedRoute_DTO> CREATOR = new Parcelable.Creator<SavedRoute_DTO>() {
        @Override
        public SavedRoute_DTO createFromParcel(Parcel in) {
            return new SavedRoute_DTO(in);
        }

        @Override
        public SavedRoute_DTO[] newArray(int size) {
            return new SavedRoute_DTO[size];
        }
    };
}

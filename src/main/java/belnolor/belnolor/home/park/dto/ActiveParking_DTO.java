/*
 * Carries one active parking (id, provider, street, vehicle, zone, price, payment method, start
 * and end dates, limit) and moves it between the platform JSON, a local JSON and a Parcel.
 * fromBelnolorPlatform and decode build the nested Vehicle_DTO, Zone_DTO and RouteDate_DTO objects
 * through double-brace subclasses, while encode writes them back with getJSONObject. The two JSON
 * readers handle failure differently: the platform reader prints the exception and keeps what it
 * has read so far, while decode wraps it in a RuntimeException. The Parcel constructor and
 * readFromParcel must read fields in the exact order writeToParcel writes them.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;
import belnolor.belnolor.travelCards.dal.dto.Zone_DTO;

/**
 * An active parking with three encodings whose key names differ. The platform JSON read by
 * fromBelnolorPlatform uses parkingID, streetID, amount, startingDate and endingDate. The local
 * JSON of encode/decode uses parkingId, streetId, price, startDate and endDate. The third encoding
 * is a Parcel. Give each reader only its own format.
 */
public class ActiveParking_DTO extends Belnolor_DTO {

    private String parkingId;
    /**
     * fromBelnolorPlatform leaves this at 0 when the platform JSON has no limit key; decode
     * requires the key.
     */
    private long limit;
    private String providerID;
    private int streetId;
    private Vehicle_DTO vehicle;
    private Zone_DTO zone;
    private double price;
    /**
     * The default of 1 stays when the platform JSON has no paymentMethod; decode requires the key
     * and overwrites it.
     */
    private int paymentMethod = 1;
    private RouteDate_DTO startDate;
    private RouteDate_DTO endDate;

    public ActiveParking_DTO() {

    }

    public ActiveParking_DTO(String parkingId, String providerID, int streetId, Vehicle_DTO vehicle, Zone_DTO zone, double price, int paymentMethod, RouteDate_DTO startDate, RouteDate_DTO endDate, long limit) {
        this.parkingId = parkingId;
        this.providerID = providerID;
        this.streetId = streetId;
        this.vehicle = vehicle;
        this.zone = zone;
        this.price = price;
        this.paymentMethod = paymentMethod;
        this.startDate = startDate;
        this.endDate = endDate;
        this.limit = limit;
    }

    /**
     * Reads keys in source order and stops at the first missing required one. The JSONException is
     * only printed, so fields read before it take new values and the rest keep their old ones.
     * Example: a platform object without amount still updates id, provider, street, vehicle, zone
     * and limit, but price, paymentMethod and both dates stay as they were.
     */
    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            parkingId = object.getString("parkingID");
            providerID = object.getString("providerID");
            streetId = object.getInt("streetID");
            // The vehicle is built from top-level keys, and a missing vehicleName gives an empty
            // name rather than null. Without licensePlate the vehicle keeps its previous value.
            if (object.has("licensePlate"))
                vehicle = new Vehicle_DTO(object.getString("licensePlate"), object.has("vehicleName") ? object.getString("vehicleName"):"");
            // Only the zone name is read from the platform object.
            if (object.has("zoneName"))
                zone = new Zone_DTO(object.getString("zoneName"));
            if (object.has("limit"))
                limit = object.getLong("limit");

            // amount is required, so a missing amount ends the read here.
            price = object.getDouble("amount");
            if (object.has("paymentMethod"))
                paymentMethod = object.getInt("paymentMethod");
            // Inside this initializer fromBelnolorPlatform resolves to the inherited RouteDate_DTO
            // method, not this class's. A missing startingDate throws out of the initializer into
            // the catch below.
            startDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("startingDate"));
            }};

            endDate = new RouteDate_DTO() {{
                fromBelnolorPlatform(object.getJSONObject("endingDate"));
            }};



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the local keys that decode reads back. startDate and endDate must be set, because
     * both are turned into JSON unconditionally; vehicle and zone are skipped when null. A
     * JSONException is only printed, so keys after the failing put are absent. For example, a NaN
     * price throws in put, and then paymentMethod and both dates are not written.
     */
    @Override
    public void encode(JSONObject object) {
        try {
            object.put("parkingId", parkingId);
            object.put("limit", limit);
            object.put("providerID", providerID);
            object.put("streetId", streetId);
            if (vehicle != null)
                object.put("vehicle", vehicle.getJSONObject());
            if (zone != null)
                object.put("zone", zone.getJSONObject());
            object.put("price", price);
            object.put("paymentMethod", paymentMethod);
            object.put("startDate", startDate.getJSONObject());
            object.put("endDate", endDate.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses encode. Every key except vehicle and zone is required, and a missing one surfaces
     * as a RuntimeException instead of being printed, so the caller sees the failure.
     */
    @Override
    public void decode(JSONObject object) {
        try {
            parkingId = object.getString("parkingId");
            limit = object.getLong("limit");
            providerID = object.getString("providerID");
            streetId = object.getInt("streetId");
            // Inside the initializer, decode is Vehicle_DTO's own, which reads licensePlate and
            // name.
            if (object.has("vehicle"))
                vehicle = new Vehicle_DTO() {{
                    decode(object.getJSONObject("vehicle"));
                }};

            // encode() leaves the zone out when there is none
            if (object.has("zone"))
                zone = new Zone_DTO() {{
                    decode(object.getJSONObject("zone"));
                }};

            price = object.getDouble("price");
            paymentMethod = object.getInt("paymentMethod");
            startDate = new RouteDate_DTO() {{
                decode(object.getJSONObject("startDate"));
            }};

            endDate = new RouteDate_DTO() {{
                decode(object.getJSONObject("endDate"));
            }};

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getParkingId() {
        return parkingId;
    }

    public void setParkingId(String parkingId) {
        this.parkingId = parkingId;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public Vehicle_DTO getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle_DTO vehicle) {
        this.vehicle = vehicle;
    }

    public Zone_DTO getZone() {
        return zone;
    }

    public void setZone(Zone_DTO zone) {
        this.zone = zone;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public RouteDate_DTO getStartDate() {
        return startDate;
    }

    public void setStartDate(RouteDate_DTO startDate) {
        this.startDate = startDate;
    }

    public RouteDate_DTO getEndDate() {
        return endDate;
    }

    public void setEndDate(RouteDate_DTO endDate) {
        this.endDate = endDate;
    }

    /**
     * Reads in writeToParcel's exact order. Changing the order in writeToParcel, this constructor
     * or readFromParcel without the other two shifts every later field.
     */
    protected ActiveParking_DTO(Parcel in) {
        parkingId = in.readString();
        limit = in.readLong();
        providerID = in.readString();
        streetId = in.readInt();
        // A null vehicle or zone written by writeParcelable comes back here as null.
        vehicle = in.readParcelable(Vehicle_DTO.class.getClassLoader());
        zone = in.readParcelable(Zone_DTO.class.getClassLoader());
        price = in.readDouble();
        paymentMethod = in.readInt();
        startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines the Parcel layout that the constructor and readFromParcel read
     * back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(parkingId);
        dest.writeLong(limit);
        dest.writeString(providerID);
        dest.writeInt(streetId);
        dest.writeParcelable(vehicle, flags);
        dest.writeParcelable(zone, flags);
        dest.writeDouble(price);
        dest.writeInt(paymentMethod);
        dest.writeParcelable(startDate, flags);
        dest.writeParcelable(endDate, flags);
    }

    /**
     * Refills this existing object from a Parcel, in the same order as the protected constructor.
     */
    public void readFromParcel(Parcel in) {
        parkingId = in.readString();
        limit = in.readLong();
        providerID = in.readString();
        streetId = in.readInt();
        vehicle = in.readParcelable(Vehicle_DTO.class.getClassLoader());
        zone = in.readParcelable(Zone_DTO.class.getClassLoader());
        price = in.readDouble();
        paymentMethod = in.readInt();
        startDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        endDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
    }

    /**
     * Used by the Parcel framework to rebuild instances through the protected constructor;
     * newArray only allocates.
     */
    public static final Parcelable.Creator<ActiveParking_DTO> CREATOR = new Parcelable.Creator<ActiveParking_DTO>() {
        @Override
        public ActiveParking_DTO createFromParcel(Parcel in) {
            return new ActiveParking_DTO(in);
        }

        @Override
        public ActiveParking_DTO[] newArray(int size) {
            return new ActiveParking_DTO[size];
        }
    };

    public String getProviderID() {
        return providerID;
    }

    public void setProviderID(String providerID) {
        this.providerID = providerID;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * A licence plate with an optional name. Its encode writes the same keys that its
     * fromBelnolorPlatform reads, which is why decode can simply delegate to it.
     */
    public static class Vehicle_DTO extends Belnolor_DTO {
        private String licensePlate;

        private String name;

        public Vehicle_DTO() {

        }
        public Vehicle_DTO(String patente, String name) {
            this.licensePlate = patente;
            this.name = name;
        }

        /**
         * licensePlate is required, and a missing one is only printed. name is read only when
         * present; otherwise it keeps its previous value.
         */
        @Override
        public void fromBelnolorPlatform(JSONObject object) {
            try {
                licensePlate = object.getString("licensePlate");
                if (object.has("name"))
                    name = object.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject object) {
            try {
                object.put("licensePlate", licensePlate);
                // A null name is left out, and decoding that result then leaves name unchanged.
                if (name != null)
                object.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject object) {
            fromBelnolorPlatform(object);
        }

        public String getLicensePlate() {
            return licensePlate;
        }

        public void setLicensePlate(String licensePlate) {
            this.licensePlate = licensePlate;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the plate, then the name; the Parcel constructor and readFromParcel read in this
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(licensePlate);
            dest.writeString(name);
        }

        public void readFromParcel(Parcel in) {
            licensePlate = in.readString();
            name = in.readString();
        }

        protected Vehicle_DTO(Parcel in) {
            licensePlate = in.readString();
            name = in.readString();
        }

        public static final Parcelable.Creator<Vehicle_DTO> CREATOR = new Parcelable.Creator<Vehicle_DTO>() {
            @Override
            public Vehicle_DTO createFromParcel(Parcel in) {
                return new Vehicle_DTO(in);
            }

            @Override
            public Vehicle_DTO[] newArray(int size) {
                return new Vehicle_DTO[size];
            }
        };
    }
}

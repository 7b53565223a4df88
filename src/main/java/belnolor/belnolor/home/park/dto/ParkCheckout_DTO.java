/*
 * Carries the data a parking checkout needs (street fee, description, vehicle, duration, name,
 * price, tax details, booking timeout, card token and a timestamp) and moves it between Android
 * components as a Parcelable. The public constructor sets everything except taxDetails and
 * cardToken, which come in through their setters. writeToParcel, the Parcel constructor and
 * readFromParcel must share one field order, because a Parcel is read back strictly by position.
 */
package belnolor.belnolor.home.park.dto;

import android.os.Parcel;
import android.os.Parcelable;

import belnolor.belnolor.home.park.Booking_Timeout_DTO;
import belnolor.belnolor.home.park.TaxDetails_DTO;

public class ParkCheckout_DTO implements Parcelable {
    /**
     * Android calls this to rebuild instances from a Parcel: createFromParcel goes through the
     * protected Parcel constructor, and newArray only allocates an array whose entries are null.
     */
    public static final Creator<ParkCheckout_DTO> CREATOR = new Creator<ParkCheckout_DTO>() {
        @Override
        public ParkCheckout_DTO createFromParcel(Parcel in) {
            return new ParkCheckout_DTO(in);
        }

        @Override
        public ParkCheckout_DTO[] newArray(int size) {
            return new ParkCheckout_DTO[size];
        }
    };
    private StreetFee_DTO streetFee;
    private String parkDescription;
    private ActiveParking_DTO.Vehicle_DTO vehicle;
    private String duration;
    private String name;
    private String cardToken;

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    private double price;
    private TaxDetails_DTO taxDetails;
    private Booking_Timeout_DTO booking_timeout;
    private long timeNow;

    /**
     * taxDetails and cardToken stay null here, so callers must set them afterwards if the checkout
     * needs them.
     */
    public ParkCheckout_DTO(StreetFee_DTO streetFee_dto, String parkDescription, ActiveParking_DTO.Vehicle_DTO vehicle, String duration, double price, Booking_Timeout_DTO booking_timeout, long timeNow, String name) {
        this.streetFee = streetFee_dto;
        this.parkDescription = parkDescription;
        this.vehicle = vehicle;
        this.duration = duration;
        this.price = price;
        this.booking_timeout = booking_timeout;
        this.timeNow = timeNow;
        this.name = name;
    }

    public StreetFee_DTO getStreetFee() {
        return streetFee;
    }

    public void setStreetFee(StreetFee_DTO streetFee) {
        this.streetFee = streetFee;
    }

    public String getParkDescription() {
        return parkDescription;
    }

    public void setParkDescription(String parkDescription) {
        this.parkDescription = parkDescription;
    }

    public ActiveParking_DTO.Vehicle_DTO getVehicle() {
        return vehicle;
    }

    public void setVehicle(ActiveParking_DTO.Vehicle_DTO vehicle) {
        this.vehicle = vehicle;
    }

    public String getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        // 0 declares that the flattened data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format: streetFee, parkDescription, vehicle, taxDetails,
        // booking_timeout, duration, name, price, cardToken, timeNow. Both readers must match it
        // field for field, and a new field must go in at the same position in all three places.
        // writeParcelable stores the class name before the contents, so a null nested object is
        // written and read back as null.
        dest.writeParcelable(streetFee, flags);
        dest.writeString(parkDescription);
        dest.writeParcelable(vehicle, flags);
        dest.writeParcelable(taxDetails, flags);
        dest.writeParcelable(booking_timeout, flags);
        dest.writeString(duration);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeString(cardToken);
        dest.writeLong(timeNow);
    }

    /**
     * Refills an existing instance in the same order the Parcel constructor reads, so any change
     * to one must be copied to the other.
     */
    public void readFromParcel(Parcel in) {
        // Each nested object is read with its own class's loader, so the class name that
        // writeParcelable stored can be resolved.
        this.streetFee = in.readParcelable(StreetFee_DTO.class.getClassLoader());
        this.parkDescription = in.readString();
        this.vehicle = in.readParcelable(ActiveParking_DTO.Vehicle_DTO.class.getClassLoader());
        this.taxDetails = in.readParcelable(TaxDetails_DTO.class.getClassLoader());
        this.booking_timeout = in.readParcelable(Booking_Timeout_DTO.class.getClassLoader());
        this.duration = in.readString();
        this.name = in.readString();
        this.price = in.readDouble();
        this.cardToken = in.readString();
        this.timeNow = in.readLong();
    }

    /**
     * Used by CREATOR. It reads fields in exactly the order writeToParcel wrote them, and a
     * mismatch would shift every later value.
     */
    protected ParkCheckout_DTO(Parcel in) {
        this.streetFee = in.readParcelable(StreetFee_DTO.class.getClassLoader());
        this.parkDescription = in.readString();
        this.vehicle = in.readParcelable(ActiveParking_DTO.Vehicle_DTO.class.getClassLoader());
        this.taxDetails = in.readParcelable(TaxDetails_DTO.class.getClassLoader());
        this.booking_timeout = in.readParcelable(Booking_Timeout_DTO.class.getClassLoader());
        this.duration = in.readString();
        this.name = in.readString();
        this.price = in.readDouble();
        this.cardToken = in.readString();
        this.timeNow = in.readLong();
    }

    public TaxDetails_DTO getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(TaxDetails_DTO taxDetails) {
        this.taxDetails = taxDetails;
    }

    public Booking_Timeout_DTO getBooking_timeout() {
        return booking_timeout;
    }

    public void setBooking_timeout(Booking_Timeout_DTO booking_timeout) {
        this.booking_timeout = booking_timeout;
    }

    public long getTimeNow() {
        return timeNow;
    }

    public void setTimeNow(long timeNow) {
        this.timeNow = timeNow;
    }
}

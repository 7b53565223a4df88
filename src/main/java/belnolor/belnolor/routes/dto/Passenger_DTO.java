/*
 * Holds a passenger's name, age and fare, filled from the platform's JSON (fromBelnolorPlatform)
 * or from this app's own JSON (decode), and written out through encode or a Parcel. Both readers
 * take the same keys but pass the nested "fare" object to the matching Fare_DTO reader, so the
 * fare is read in the format it was written in.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A passenger of a booking itinerary: name, age and the fare chosen for them.
 */
public class Passenger_DTO extends Belnolor_DTO {
    private String name;
    private int age;
    private Fare_DTO fare;

    public Passenger_DTO() {
    }

    @Override
    public void fromBelnolorPlatform(JSONObject object) {
        try {
            if (object.has("name")) this.name = object.getString("name");
            if (object.has("age")) this.age = object.getInt("age");
            if (object.has("fare")) {
                // The fare is an anonymous Fare_DTO whose initializer reads the nested object; a
                // JSONException thrown there reaches the catch below, leaving the fare as it was.
                this.fare = new Fare_DTO() {{
                    fromBelnolorPlatform(object.getJSONObject("fare"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject object) {
        try {
            if (this.name != null) object.put("name", this.name);
            // Age is always written, so an age that was never set goes out as 0.
            object.put("age", this.age);
            if (this.fare != null) object.put("fare", this.fare.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject object) {
        try {
            if (object.has("name")) this.name = object.getString("name");
            if (object.has("age")) this.age = object.getInt("age");
            if (object.has("fare")) {
                this.fare = new Fare_DTO() {{
                    // Same nested build as fromBelnolorPlatform, but with Fare_DTO's own decode,
                    // for JSON that encode produced.
                    decode(object.getJSONObject("fare"));
                }};
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public Fare_DTO getFare() {
        return fare;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(age);
        // The order name, age, fare must match the Parcel constructor.
        dest.writeParcelable(fare, flags);
    }

    public static final Parcelable.Creator<Passenger_DTO> CREATOR = new Parcelable.Creator<Passenger_DTO>() {
        @Override
        public Passenger_DTO createFromParcel(Parcel in) {
            return new Passenger_DTO(in);
        }

        @Override
        public Passenger_DTO[] newArray(int size) {
            return new Passenger_DTO[size];
        }
    };

    protected Passenger_DTO(Parcel in) {
        name = in.readString();
        age = in.readInt();
        // Read with Fare_DTO's class loader, which the Parcel needs to recreate the fare written
        // by writeParcelable.
        fare = in.readParcelable(Fare_DTO.class.getClassLoader());
    }
}

/*
 * Carries an itinerary's origin, destination and passenger list, and converts it to and from JSON
 * and Android Parcels. fromBelnolorPlatform and decode read the same three keys and differ only in
 * which Passenger_DTO method parses each passenger entry. encode writes back only the fields that
 * are set. The Parcel constructor and writeToParcel must handle from, to and passengers in the
 * same order, or values shift into the wrong fields.
 */
package belnolor.belnolor.routes.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Itinerary_DTO extends Belnolor_DTO {

    // itinerary object: from and to, and passenger information

    private String from;
    private String to;
    /**
     * Starts empty so encode can call size() and both parsers can append without creating a list
     * first.
     */
    private List<Passenger_DTO> passengers = new ArrayList<>();

    protected Itinerary_DTO(Parcel in) {
        from = in.readString();
        to = in.readString();
        // Replaces the initialized list with one rebuilt through Passenger_DTO.CREATOR.
        passengers = in.createTypedArrayList(Passenger_DTO.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Itinerary_DTO> CREATOR = new Parcelable.Creator<Itinerary_DTO>() {
        @Override
        public Itinerary_DTO createFromParcel(Parcel in) {
            return new Itinerary_DTO(in);
        }

        @Override
        public Itinerary_DTO[] newArray(int size) {
            return new Itinerary_DTO[size];
        }
    };


    public Itinerary_DTO() {
        super();
    }

    @Override
    public void fromBelnolorPlatform(JSONObject itineraryJson) {
        // A JSONException, such as a passengers value that is not an array, is printed and stops
        // parsing at that point; fields already read keep their values.
        try {
            if (itineraryJson.has("from")) {
                this.from = itineraryJson.getString("from");
            }
            if (itineraryJson.has("to")) {
                this.to = itineraryJson.getString("to");
            }
            if (itineraryJson.has("passengers")) {
                final JSONArray passengersJsonArray = itineraryJson.getJSONArray("passengers");
                // Entries are appended to the current list, so calling this twice on one object
                // keeps both sets of passengers.
                for (int i = 0; i < passengersJsonArray.length(); i++) {
                    final int index = i;
                    // Each passenger is an anonymous Passenger_DTO subclass whose instance
                    // initializer parses entry index; index is a final copy of i so the
                    // initializer can capture it.
                    this.passengers.add(new Passenger_DTO() {{
                        fromBelnolorPlatform(passengersJsonArray.getJSONObject(index));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject itineraryJson) {
        try {

            if (from != null) {
                itineraryJson.put("from", from);
            }
            if (to != null) {
                itineraryJson.put("to", to);
            }
            // An empty list omits the passengers key entirely, and the parsers then leave their
            // own list untouched.
            if (passengers.size() > 0) {
                JSONArray passengerJsons = new JSONArray();
                for (Passenger_DTO passenger : passengers) {
                    passengerJsons.put(passenger.getJSONObject());
                }
                itineraryJson.put("passengers", passengerJsons);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void decode(JSONObject itineraryJson) {
        try {
            if (itineraryJson.has("from")) {
                this.from = itineraryJson.getString("from");
            }
            if (itineraryJson.has("to")) {
                this.to = itineraryJson.getString("to");
            }
            if (itineraryJson.has("passengers")) {
                final JSONArray passengersJsonArray = itineraryJson.getJSONArray("passengers");
                for (int i = 0; i < passengersJsonArray.length(); i++) {
                    final int index = i;
                    this.passengers.add(new Passenger_DTO() {{
                        decode(passengersJsonArray.getJSONObject(index));
                    }});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public List<Passenger_DTO> getPassengers() {
        return passengers;
    }

    public void setPassengers(List<Passenger_DTO> passengers) {
        this.passengers = passengers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(to);
        dest.writeTypedList(passengers);
    }
}
